package de.galvirix.featurenotes.android.feedback

import android.net.Uri
import android.util.Base64
import android.webkit.MimeTypeMap

import java.io.File
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Locale

import org.json.JSONObject

class Attachment {
    lateinit var filename: String
    lateinit var contentType: String
    lateinit var data: ByteArray

    // JSON of the request body for the direct upload endpoint, created lazily
    // on first access; it includes an MD5 checksum of the data.
    val directUpload: String by lazy {
        val body = JSONObject().apply {
            put("filename", filename)
            put("data", String(data, Charset.forName("UTF-8")))
            // byte_size counts bytes, not characters, so it matches what the checksum covers.
            put("byte_size", data.count())
            put("content_type", contentType)
            put("checksum", Base64.encodeToString(data.md5(), Base64.NO_WRAP))
        }

        // The fields are nested under a "blob" key, giving
        // {"blob":{"filename":...,"checksum":...}}.
        JSONObject().apply { put("blob", body) }.toString()
    }

    constructor(filename: String, contentType: String? = null, data: ByteArray) {
        this.filename = filename
        this.contentType = contentType ?: filename.getMimeType()
        this.data = data
    }

    constructor(filename: String, contentType: String? = null, data: String) {
        this.filename = filename
        this.contentType = contentType ?: filename.getMimeType()
        this.data = data.toByteArray()
    }

    constructor(filename: Uri) {
        // The last path segment becomes the filename; a Uri without a path or last segment throws
        // NullPointerException here or on the next lines.
        this.filename = filename.lastPathSegment!!
        this.contentType = this.filename.getMimeType()
        this.data = File(filename.path!!).readBytes()
    }
}

@Suppress("SameParameterValue")
private fun String.getMimeType(fallback: String = "*/*"): String {
    // The extension is taken from the end of the string, as for a URL.
    val ext = MimeTypeMap.getFileExtensionFromUrl(this)
    return if (ext != null) MimeTypeMap.getSingleton().getMimeTypeFromExtension(
        ext.lowercase(
            Locale.getDefault()
        )
    ) ?: fallback else fallback
}

// MD5 digest of the bytes, sent as the checksum of a direct upload.
@Suppress("EXPERIMENTAL_API_USAGE")
internal fun ByteArray.md5(): ByteArray =
    MessageDigest.getInstance("MD5").digest(this)

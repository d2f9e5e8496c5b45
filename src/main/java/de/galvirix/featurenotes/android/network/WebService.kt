/*
 * Sends one HTTP request and returns its status code and body. Constructor values are the
 * defaults, and each call to execute can override any of them. The connection is wrapped for
 * Firebase performance monitoring and is OAuth-signed when both the token and the secret are
 * given.
 */
package de.galvirix.featurenotes.android.network

import android.util.Log
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import oauth.signpost.basic.DefaultOAuthConsumer
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

/**
 * Network service: Perform request with Result
 */
class WebService(
    private var url: String? = null,
    private var requestBody: ByteArray? = null,
    private val appToken: String? = null,
    private val appSecret: String? = null,
    private val method: String = "POST",
    private val headers: HashMap<String, String> = hashMapOf("Accept" to "application/json", "Content-Type" to "application/json")
) {

    /**
     * A body is read only for 2xx codes, so any other code carries an empty body.
     */
    data class Response(val responseCode: Int, val body: String) {
        /**
         * The range is inclusive, so 204 counts as successful and 304 does not.
         */
        val isSuccessful: Boolean
            get() = responseCode in 200..299
    }

    fun execute(
        url: String? = this.url,
        requestBody: ByteArray? = this.requestBody,
        method: String = this.method,
        headers: HashMap<String, String> = this.headers,
        appToken: String? = this.appToken,
        appSecret: String? = this.appSecret
    ): Response {
        Log.d("featurenotestest", "Making request...:")
        Log.d("featurenotestest", "url: " + url)
        // requestBody must not be null here, because the !! throws before the url check below.
        Log.d("featurenotestest", "requestBody: " + String(requestBody!!, Charset.forName("UTF-8")))
        Log.d("featurenotestest", "method: " + method)
        Log.d("featurenotestest", "headers: " + headers)


        // A null url gives a 400 without any network call.
        if (url == null) return Response(
            400,
            ""
        )

        with(FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection) {
            requestMethod = method
            headers.forEach { key, value -> setRequestProperty(key, value) }
            doOutput = true

            // Signing must come before the body is written, since opening the output stream
            // connects and fixes the headers.
            if (appToken != null && appSecret != null) {
                val consumer = DefaultOAuthConsumer(appToken, appSecret)
                consumer.sign(this)
            }

            // An empty body skips the write.
            if (!requestBody.none()) {
                DataOutputStream(outputStream).apply {
                    write(requestBody)
                    flush()
                }
            }

            connect()
            Log.d("featurenotestest", "responseCode: " + responseCode)
            with(responseCode) {
                if (this in 200..299) {
                    // The body is read as UTF-8 text.
                    return Response(responseCode, inputStream.bufferedReader().readText())
                        .apply { inputStream.close() }
                } else {
                    return Response(responseCode, "")
                }
            }
        }
    }
}

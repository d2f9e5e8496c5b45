/*
 * Sends feedback in two phases. First, each attachment is registered at the direct_uploads
 * endpoint, its bytes are PUT to the URL the response names, and its signed id is collected. Then
 * one feedback request carrying those ids is posted. Attachment uploads run on pool threads while
 * send waits up to ten seconds; the feedback request runs on its own thread, and send returns
 * without waiting for it. One WebService built for the direct upload URL serves every call, with
 * other URLs passed per call.
 */
package de.galvirix.featurenotes.android.feedback

import android.content.Context
import android.util.Log

import de.galvirix.featurenotes.android.network.WebService
import de.galvirix.featurenotes.android.utilities.FEEDBACK_MAX_MESSAGE_LENGTH
import de.galvirix.featurenotes.android.utilities.JsonUtils

import java.util.HashMap
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class FeedbackManager {
    private val TAG = "FeedbackManager"

    fun send(
        context: Context,
        appToken: String,
        appSecret: String,
        title: String,
        message: String,
        submittedBy: String,
        attachments: ArrayList<Attachment> = arrayListOf()
    ) {
        // finalMessage may be shortened, while message keeps the full text for the attachment.
        var finalMessage = message
        // If the feedback is longer than 1,000 characters, truncate it
        // and add the full message as an attachment.
        if (finalMessage.length > FEEDBACK_MAX_MESSAGE_LENGTH) {
            Log.i(TAG, "Message too long. Truncating and adding as an attachment.")
            finalMessage = finalMessage.substring(0, FEEDBACK_MAX_MESSAGE_LENGTH)
            val messageAttachment = Attachment(
                filename = "full_message.txt",
                contentType = "text/plain",
                data = message
            )
            // This appends to the caller's list, so a list reused after send still contains the
            // extra attachment.
            attachments.add(messageAttachment)
        }

        // Web service for the direct upload endpoint.
        val uploader = WebService(
            System.getProperty("featurenotes.api.url", "https://my.featurenotes.com/api/") + "direct_uploads",
            appToken = appToken,
            appSecret = appSecret
        )

        // If there are attachments, upload them, at most one request at a time.
        val semaphore = Semaphore(1)
        // Worker threads add to this list, so every access is synchronized on it.
        val attachmentIds = ArrayList<String>()
        if (attachments.isNotEmpty()) {
            // The cached pool starts a thread per waiting task, but the single-permit semaphore
            // lets only one upload run at a time. The permit is not fair, so ids need not follow
            // the list order.
            val executor = Executors.newCachedThreadPool()
            attachments.forEach { attachment ->
                executor.execute {
                    // The permit is acquired before try, so finally releases only a permit this
                    // task holds.
                    semaphore.acquire()
                    try {

                    // Get direct upload data for the current attachment.
                    val uploadResponse = uploader.execute(
                        requestBody = attachment.directUpload.toByteArray()
                    )
                    if (uploadResponse.isSuccessful) {
                        // Store the attachment id ("signed_id")
                        val responseJson = JSONObject(uploadResponse.body)
                        // The expected response shape is
                        // {"direct_upload":{"url":...,"headers":{...}},"signed_id":...}. A missing
                        // key throws JSONException, which ends this task after finally releases
                        // the permit.
                        val uploadJson = responseJson.getJSONObject("direct_upload")
                        val uploadUrl = uploadJson.getString("url")
                        val uploadHeaders = uploadJson.getJSONObject("headers")
                            .let { json ->
                                val map = HashMap<String, String>()
                                json.keys().forEach {
                                    // Each header value is cast to String, so a non-string value
                                    // throws ClassCastException.
                                    map[it] = json[it] as String
                                }
                                map
                            }
                        val attachmentSignedId = responseJson.getString("signed_id")
                        // The id is stored before the data upload, so it is sent with the feedback
                        // even when the PUT below fails.
                        synchronized(attachmentIds) { attachmentIds.add(attachmentSignedId) }

                        // Upload the attachment data to the returned URL.
                        val s3Response = uploader.execute(
                            uploadUrl,
                            attachment.data,
                            "PUT",
                            uploadHeaders,
                            null,
                            null
                        )

                        if (!s3Response.isSuccessful) {
                            Log.w(TAG, "Failed to upload attachment: $attachment")
                        }

                    } else {
                        Log.w(TAG, "Failed to upload attachment info: $attachment")
                    }
                    } finally {
                    semaphore.release()
                    }
                }
            }

            executor.shutdown()
            // Waits at most ten seconds. An upload still running after that continues in the
            // background, and an id it adds later is missing from the copy taken below.
            executor.awaitTermination(10, TimeUnit.SECONDS)
        }

        // At this point, all attachments should have been uploaded
        // and it's now time to submit the actual feedback.
        val collectedIds = synchronized(attachmentIds) { ArrayList(attachmentIds) }
        // The feedback request runs on its own thread, so the network call never happens on the
        // caller's thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val body =
                JsonUtils.createFeedbackBody(context, title, finalMessage, submittedBy, collectedIds).toByteArray()
            val feedbackResponse = uploader.execute(
                System.getProperty("featurenotes.api.url", "https://my.featurenotes.com/api/") + "feedback",
                body
            )

            if (!feedbackResponse.isSuccessful) {
                Log.w(TAG, "Failed to send feedback: $title")
            }
        }

        // shutdown does not cancel the submitted task, which still runs after send returns.
        executor.shutdown()
    }
}

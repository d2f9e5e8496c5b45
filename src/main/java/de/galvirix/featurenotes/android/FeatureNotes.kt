/*
 * Static entry points for showing feature notes and sending feedback. They hand each call to the
 * shared NoteManager instance or to a new FeedbackManager, so callers never create this class.
 */
package de.galvirix.featurenotes.android

import android.content.Context
import android.net.Uri

import androidx.fragment.app.FragmentActivity

import de.galvirix.featurenotes.android.feedback.Attachment
import de.galvirix.featurenotes.android.feedback.FeedbackManager
import de.galvirix.featurenotes.android.note.NoteManager

class FeatureNotes {
    companion object {
        fun showFeatureNote(
            activity: FragmentActivity,
            appToken: String,
            appSecret: String
        ) {
            NoteManager.getInstance().show(activity, appToken, appSecret)
        }

        fun sendFeedback(
            context: Context,
            appToken: String,
            appSecret: String,
            title: String,
            message: String,
            submittedBy: String,
            attachments: ArrayList<Attachment> = arrayListOf<Attachment>()
        ) {
            // A new FeedbackManager is made per call. The default attachments list is a fresh list
            // each time, and send may append to it.
            FeedbackManager().send(
                context = context,
                appToken = appToken,
                appSecret = appSecret,
                title = title,
                message = message,
                submittedBy = submittedBy,
                attachments = attachments
            )
        }

        fun getAttachmentsFromUris(attachments: ArrayList<Uri>): List<Attachment> {
            // Each Uri goes through Attachment's Uri constructor, which reads the whole file at
            // the Uri's path into memory during this call.
            return attachments.map { Attachment(it) }
        }

        fun reset() {
            // Counterpart of the getInstance call used by showFeatureNote.
            NoteManager.resetInstance()
        }
    }
}

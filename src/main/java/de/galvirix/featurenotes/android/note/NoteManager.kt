package de.galvirix.featurenotes.android.note

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import de.galvirix.featurenotes.android.network.WebService
import de.galvirix.featurenotes.android.note.data.FeatureNoteModel
import de.galvirix.featurenotes.android.note.data.NoteRepository
import de.galvirix.featurenotes.android.note.views.NoteFactory
import de.galvirix.featurenotes.android.note.views.dialog.FeatureNote
import de.galvirix.featurenotes.android.utilities.JsonUtils
import de.galvirix.featurenotes.android.utilities.Preferences

/**
 * Feature note manager class that interfaces between the feature note fragment and the fetched data from the repository.
 */
class NoteManager private constructor() {
    private var noteRepository: NoteRepository? = null

    lateinit var webService: WebService

    var featureNote: FeatureNote? = null

    private var isShowing = false
    private var showWhenLockedDown = true

    // Checks in with the service and shows the feature note when needed
    fun show(
        activity: FragmentActivity,
        appToken: String,
        appSecret: String
    ) {
        // Only this class sets isShowing, and only to true. After one note is shown, show() does
        // nothing until resetInstance() replaces the manager.
        if (!isShowing) {
            val url = System.getProperty("featurenotes.checkin.url", "https://checkin.example/api/checkin/") + appToken
            val requestBody = JsonUtils.getAppInfoFromContext(activity).toByteArray()
            webService = WebService(url, requestBody, appToken, appSecret, "PUT")

            noteRepository = NoteRepository()
            noteRepository!!.fetchNote( object: NoteRepository.DataListener {
                override fun dataChanged(featureNoteModel: FeatureNoteModel) {
                    createFeatureNote(activity, featureNoteModel)

                    // Do not show the note when it is empty or the version number of the node is equal to the one stored locally
                    if (!isShowing && shouldShow(activity, featureNoteModel)) {
                        // DialogFragment sets its own cancelable flag on the dialog, so it gets the note's rule
                        NoteFragment().apply { isCancelable = !featureNoteModel.lockdown.active || featureNoteModel.lockdown.type == "soft" }.show(activity.supportFragmentManager, "note")
                        isShowing = true
                    }
                }
            } )
        }
    }

    // Builds the note on the activity; it is let go when the activity is destroyed for good.
    private fun createFeatureNote(activity: FragmentActivity, featureNoteModel: FeatureNoteModel) {
        featureNote = NoteFactory.create(activity, featureNoteModel.presentation)
        val createdNote = featureNote
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && !activity.isChangingConfigurations && featureNote === createdNote) featureNote = null
        })
        featureNote!!.configure(featureNoteModel)
    }

    // Called when the note fragment is recreated with a new activity, e.g. on rotation: the note
    // is built again on it. Null when there is no note data, as after a process restore.
    fun recreateFeatureNote(activity: FragmentActivity): FeatureNote? {
        createFeatureNote(activity, noteRepository?.featureNoteModel ?: return null)
        return featureNote
    }

    // Called when the configuration has changed e.g. dark mode on/off
    fun reconfigureFeatureNote() {
        if (featureNote != null) {
            featureNote!!.configure(noteRepository?.featureNoteModel)
        }
    }

    // Called after reconfigure and when the note fragment starts
    fun refreshFeatureNote() {
        if (noteRepository != null) {
            noteRepository!!.fetchNote(object : NoteRepository.DataListener {
                override fun dataChanged(featureNoteModel: FeatureNoteModel) {
                    if (featureNote != null) {
                        featureNote!!.configure(featureNoteModel)
                    }
                }
            })
        }
    }

    /**
     * A lockdown with a title or notes always shows, but only once per manager. It ignores and
     * does not store the version. Otherwise, an active lockdown without content, a stored version
     * equal to the model's, or empty notes suppress it. Example: stored "2" and model "3" with
     * notes shows the note and stores "3", so it won't show again.
     */
    private fun shouldShow(context: Context, featureNoteModel: FeatureNoteModel): Boolean {
        val storedVersion = Preferences.getStringPreference(context, "versionPref")
        // Make sure that the feature note shows up in case of lock down and in case it is empty
        if (featureNoteModel.lockdown.active && showWhenLockedDown && (featureNoteModel.lockdown.notes.isNotEmpty() || featureNoteModel.lockdown.title.isNotEmpty())) {
            showWhenLockedDown = false
            return true
        }
        // Do not show the node in case of no lock down and equal versions stored locally and no feature note exists
        else if (((storedVersion != null) && storedVersion == featureNoteModel.version) || (featureNoteModel.lockdown.active) || (featureNoteModel.notes.isEmpty())) {
            return false
        }
        Preferences.setStringPreference(context, "versionPref", featureNoteModel.version)
        return true
    }

    /**
     * The holder permits null so resetInstance() can drop the manager. getInstance() then builds a
     * fresh one with cleared flags.
     */
    private class NoteManagerHolder {
        companion object {
            private var instance: NoteManager? = NoteManager()

            fun getInstance(): NoteManager? {
                return instance
            }

            fun setInstance(noteManager: NoteManager?) {
                instance = noteManager
            }
        }
    }

    companion object {
        fun getInstance(): NoteManager {
            if (NoteManagerHolder.getInstance() == null) {
                NoteManagerHolder.setInstance(NoteManager())
            }
            return NoteManagerHolder.getInstance()!!
        }

        fun resetInstance() {
            NoteManagerHolder.setInstance(null)
        }
    }
}

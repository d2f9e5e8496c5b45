package de.galvirix.featurenotes.android.note

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * The fragment that is displayed in case of showing the feature note dialog
 *
 */
class NoteFragment : DialogFragment() {
    /**
     * While the dialog is visible, a configuration change such as dark mode re-applies the current
     * model and then fetches fresh data.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (dialog!!.isShowing) {
            NoteManager.getInstance().reconfigureFeatureNote()
            NoteManager.getInstance().refreshFeatureNote()
        }
    }

    /**
     * A fragment recreated with its activity gets the note built again on the new activity. After
     * a process restore there is no note to show, so the fragment goes away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null && NoteManager.getInstance().recreateFeatureNote(requireActivity()) == null) {
            showsDialog = false
            dismiss()
        }
    }

    /**
     * The dialog is the FeatureNote built by NoteManager. show() sets it before creating this
     * fragment, and onCreate after a recreation.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return NoteManager.getInstance().featureNote!!
    }

    /**
     * Each start re-fetches the note so the visible content stays current.
     */
    override fun onStart() {
        super.onStart()
        NoteManager.getInstance().refreshFeatureNote()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        activity?.supportFragmentManager?.beginTransaction()?.remove(this)
    }
}

package de.galvirix.featurenotes.android.note.views.dialog

import android.app.Dialog
import android.content.Context

import de.galvirix.featurenotes.android.note.data.FeatureNoteModel

/**
 * The dialog a presentation style shows. NoteManager configures it with each fetched model.
 */
abstract class FeatureNote(context: Context) : Dialog(context) {
    abstract fun configure(featureNoteModel: FeatureNoteModel?)
}

package de.galvirix.featurenotes.android.note.views.dialog

import android.app.Dialog
import android.content.Context

import de.galvirix.featurenotes.android.note.data.FeatureNoteModel

/**
 * The dialog a presentation style shows. NoteManager configures it with each fetched model.
 * The alert overlay gives it a phone dialog's minimum width, which the layouts' columns fill.
 */
abstract class FeatureNote(context: Context) : Dialog(context, android.R.style.ThemeOverlay_Material_Dialog_Alert) {
    abstract fun configure(featureNoteModel: FeatureNoteModel?)
}

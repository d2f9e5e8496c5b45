/*
 * Builds the FeatureNote dialog for a presentation string; every value, "modal" or any other,
 * yields a ModalNote for the given context.
 */
package de.galvirix.featurenotes.android.note.views

import android.content.Context

import de.galvirix.featurenotes.android.note.views.dialog.FeatureNote
import de.galvirix.featurenotes.android.note.views.dialog.ModalNote

object NoteFactory {
    @JvmStatic
    fun create(context: Context, presentation: String): FeatureNote {
        return if (presentation == "modal") {
            ModalNote(context)
        } else {
            ModalNote(context)
        }
    }
}

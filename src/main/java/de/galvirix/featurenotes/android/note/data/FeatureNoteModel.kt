package de.galvirix.featurenotes.android.note.data

/**
 * What a check-in returns. With no arguments: no version, no notes, no lockdown.
 */
data class FeatureNoteModel(
    var version: String = "",
    var presentation: String = "",
    var notes: List<Note> = ArrayList(),
    var theme: Theme = Theme(),
    var lockdown: Lockdown = Lockdown()
)

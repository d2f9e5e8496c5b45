package de.galvirix.featurenotes.android.note.data

/**
 * With no arguments: an inactive "soft" lockdown. A "hard" one cannot be dismissed.
 */
data class Lockdown(
    var active: Boolean = false,
    var type: String = "soft",
    var title: String = "",
    var latestVersion: String = "",
    var actionUrl: String = "",
    var actionTitle: String = "",
    var dismissTitle: String = "",
    var notes: List<Note> = ArrayList()
)

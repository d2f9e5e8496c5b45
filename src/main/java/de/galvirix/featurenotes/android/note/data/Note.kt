package de.galvirix.featurenotes.android.note.data

/**
 * One entry of the dialog. An empty imageUrl means no image is loaded.
 */
data class Note(
    var id: String = "",
    var title: String = "",
    var subtitle: String = "",
    var imageUrl: String = "",
    var content: String = "",
    var language: String = ""
)

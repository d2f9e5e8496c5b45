/*
 * Color settings for a note dialog, held as color strings, black-on-white by default.
 */
package de.galvirix.featurenotes.android.note.data

data class Theme(
    var textColor: String = "#000000",
    var backgroundColor: String = "#FFFFFF",
    var backgroundGradient: Gradient = Gradient()
)

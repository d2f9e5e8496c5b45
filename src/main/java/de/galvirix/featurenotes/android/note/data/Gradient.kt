package de.galvirix.featurenotes.android.note.data

/**
 * The dialog window's background: two full "#RRGGBB" colours, top to bottom.
 */
data class Gradient(
    var colors: List<String> = listOf("#094ba3", "#47aaf0"),
    var startPoint: List<Double> = listOf(0.0, 0.0),
    var endPoint: List<Double> = listOf(1.0, 1.0)
)

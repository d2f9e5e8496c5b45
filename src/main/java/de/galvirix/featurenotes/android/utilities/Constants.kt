/*
 * Holds shared constants; APP_PREFS names the SharedPreferences file that Preferences reads and
 * writes.
 */
package de.galvirix.featurenotes.android.utilities

const val API_BASE_URL = "https://my.notes-service.example/api/"
const val FEEDBACK_MAX_MESSAGE_LENGTH = 1000
const val APP_PREFS = "feature_notes_prefs"
const val VERSION_PREF = "versionPref"
const val NOTE_FRAGMENT_TAG = "note"

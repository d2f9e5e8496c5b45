/*
 * Builds JSON request bodies and parses a notes response into a FeatureNoteModel. Both body
 * builders gather the same app metadata under "app_info": label, package name, version name and
 * code, SDK level and system locale languages. createFeedbackBody also adds the user's feedback
 * under "feedback". Parsing is lenient for scalar fields, which fall back to defaults, but it
 * needs the theme, gradient and lockdown objects and throws JSONException when any of them is
 * absent.
 */
package de.galvirix.featurenotes.android.utilities

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.util.Log
import androidx.core.os.ConfigurationCompat
import de.galvirix.featurenotes.android.note.data.FeatureNoteModel
import de.galvirix.featurenotes.android.note.data.Gradient
import de.galvirix.featurenotes.android.note.data.Lockdown
import de.galvirix.featurenotes.android.note.data.Note
import de.galvirix.featurenotes.android.note.data.Theme
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JsonUtils {

    /**
     * Produces {"feedback":{"title","message","submitted_by","files"},"app_info":{...}}, and
     * throws NameNotFoundException if getPackageInfo cannot find the package.
     */
    @Throws(JSONException::class, PackageManager.NameNotFoundException::class)
    fun createFeedbackBody(
        context: Context,
        title: String,
        message: String,
        submittedBy: String,
        attachments: ArrayList<String>
    ): String {
        val feedback = JSONObject()
        feedback.put("title", title)
        feedback.put("message", message)
        feedback.put("submitted_by", submittedBy)
        // The "files" key is left out entirely when there are no attachments, rather than sent as
        // an empty array.
        if (!attachments.isNullOrEmpty()) {
            val attachmentsJSONArray = JSONArray()
            for (url in attachments) {
                attachmentsJSONArray.put(url)
            }

            feedback.put("files", attachmentsJSONArray)
        }

        val appInfo = JSONObject()
        appInfo.put("name", context.applicationInfo.loadLabel(context.packageManager)
                .toString())
        appInfo.put("bundleIdentifier", context.packageName)
        appInfo.put("version", context.packageManager.getPackageInfo(context.packageName, 0).versionName)
        // versionCode and SDK_INT are sent as strings, so a version code of 42 becomes "42".
        appInfo.put("build", context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString())
        appInfo.put("sdkVersion", Build.VERSION.SDK_INT.toString())
        // Languages come from the system configuration, not the app's resources, and null entries
        // are skipped; for example, locales en-US and de-DE give ["en","de"].
        val locales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
        val languages = JSONArray()
        for (i in 0 until locales.size()) {
            val locale = locales.get(i)
            if (locale != null) {
                languages.put(locale.getLanguage())
            }
        }
        appInfo.put("preferredLanguages", languages)

        val body = JSONObject()
        body.put("feedback", feedback)
        body.put("app_info", appInfo)

        return body.toString()
    }

    /**
     * Builds the same app_info object as createFeedbackBody, wrapped alone as {"app_info":{...}},
     * so the two must be changed together when fields change.
     */
    @Throws(JSONException::class, PackageManager.NameNotFoundException::class)
    fun getAppInfoFromContext(context: Context): String {
        val locales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
        val languages = JSONArray()
        for (i in 0 until locales.size()) {
            val locale = locales.get(i)
            if (locale != null) {
                languages.put(locale.getLanguage())
            }
        }

        val appInfo = JSONObject()
        appInfo.put("name", context.getApplicationInfo().loadLabel(context.getPackageManager())
                .toString())
        appInfo.put("bundleIdentifier", context.getPackageName())
        appInfo.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName)
        appInfo.put("build", context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString())
        appInfo.put("sdkVersion", Build.VERSION.SDK_INT.toString())
        appInfo.put("preferredLanguages", languages)

        val body = JSONObject()
        body.put("app_info", appInfo)

        return body.toString()
    }

    @Throws(JSONException::class)
    fun parseNoteDataToModel(data: String): FeatureNoteModel {
        Log.d("featurenotestest", "response: $data")
        // Throws JSONException if data is not a JSON object.
        val jsonData = JSONObject(data)

        val model = FeatureNoteModel()
        model.version = jsonData.optString("version", "")
        model.presentation = jsonData.optString("presentation_style", "")
        // A missing or non-array top-level "notes" yields an empty list through getNotes.
        model.notes = getNotes(jsonData)

        // getJSONObject, unlike optString, throws when "theme", its "background_gradient" or any
        // of the three gradient arrays is missing, so those keys are mandatory.
        val jsonTheme = jsonData.getJSONObject("theme")
        val theme = Theme()
        theme.textColor = jsonTheme.optString("text_color", "#000000")
        theme.backgroundColor = jsonTheme.optString("background_color", "#FFFFFF")
        val jsonGradient = jsonTheme.getJSONObject("background_gradient")
        val gradient = Gradient()
        val jsonColors = jsonGradient.getJSONArray("colors")
        val jsonStartPoint = jsonGradient.getJSONArray("startPoint")
        val jsonEndPoint = jsonGradient.getJSONArray("endPoint")
        // Only the first two entries of each array are read, and missing ones take the defaults;
        // for example, colors ["#ff0000"] gives ["#ff0000","#47aaf0"].
        gradient.colors = listOf(
            jsonColors.optString(0, "#094ba3"),
            jsonColors.optString(1, "#47aaf0")
        )
        // When entries are missing, the start point defaults to (0,0) and the end point to (1,1).
        gradient.startPoint = listOf(
            jsonStartPoint.optDouble(0, 0.0),
            jsonStartPoint.optDouble(1, 0.0)
        )
        gradient.endPoint = listOf(
            jsonEndPoint.optDouble(0, 1.0),
            jsonEndPoint.optDouble(1, 1.0)
        )
        theme.backgroundGradient = gradient
        model.theme = theme

        // "lockdown" is also mandatory; an absent "type" falls back to "soft" and an absent
        // "active" to false.
        val jsonLockdown = jsonData.getJSONObject("lockdown")
        val lockdown = Lockdown()
        lockdown.active = jsonLockdown.optBoolean("active", false)
        lockdown.type = jsonLockdown.optString("type", "soft")
        lockdown.title = jsonLockdown.optString("title", "")
        lockdown.latestVersion = jsonLockdown.optString("latest_version", "")
        lockdown.actionUrl = jsonLockdown.optString("action_url", "")
        lockdown.actionTitle = jsonLockdown.optString("action_title", "")
        lockdown.dismissTitle = jsonLockdown.optString("dismiss_title", "")
        // Lockdown carries its own notes list, parsed by the same getNotes as the top level.
        lockdown.notes = getNotes(jsonLockdown)
        model.lockdown = lockdown

        return model
    }

    /**
     * Returns a fresh empty list when "notes" is absent or not an array, because the catch
     * swallows that exception; an element that is not an object still throws JSONException from
     * getJSONObject.
     */
    @Throws(JSONException::class)
    private fun getNotes(jsonObject: JSONObject): List<Note> {
        val jsonNotes = try {
            jsonObject.getJSONArray("notes")
        } catch (ignore: Exception) {
            return ArrayList()
        }

        val notes: MutableList<Note> = ArrayList(jsonNotes.length())
        for (j in 0 until jsonNotes.length()) {
            val jsonNote = jsonNotes.getJSONObject(j)

            val note = Note()
            // Every string field defaults to empty, so a note object with no keys yields a Note of
            // blanks; the JSON key "image" maps to imageUrl.
            note.id = jsonNote.optString("id", "")
            note.title = jsonNote.optString("title", "")
            note.subtitle = jsonNote.optString("subtitle", "")
            note.imageUrl = jsonNote.optString("image", "")
            note.content = jsonNote.optString("content", "")
            note.language = jsonNote.optString("language", "")

            notes.add(note)
        }

        return notes
    }
}

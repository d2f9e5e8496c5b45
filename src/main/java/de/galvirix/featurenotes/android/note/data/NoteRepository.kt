package de.galvirix.featurenotes.android.note.data

import android.os.Handler
import android.os.Looper
import android.util.Log

import de.galvirix.featurenotes.android.network.WebService
import de.galvirix.featurenotes.android.note.NoteManager
import de.galvirix.featurenotes.android.utilities.JsonUtils

import java.util.concurrent.Executors

/**
 * A simple repository to access the server and cache the result locally
 */
class NoteRepository {
    /**
     * Tag for all warnings logged by this repository.
     */
    private val TAG = "NoteRepository"
    var featureNoteModel: FeatureNoteModel? = null

    interface DataListener {
        fun dataChanged(featureNoteModel: FeatureNoteModel)
    }

    //Fetches the update info from the server
    fun fetchNote(dataListener: DataListener) {
        // Each call gets its own single-thread executor, so the network request and JSON parsing
        // never run on the main thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val response: WebService.Response
            response = try {
                NoteManager.getInstance().webService.execute()
            } catch (e: Exception) {
                Log.w(TAG, "Cannot fetch info from server. Message: " + e.message)
                // Any exception from the request ends this fetch after a warning, and the listener
                // is not called.
                return@execute
            }
            if (response.isSuccessful) {
                val featureNoteModel: FeatureNoteModel = JsonUtils.parseNoteDataToModel(response.body)
                // Compared with equals, so the listener fires only when the fetched model differs
                // from the cached one.
                // The cached model is compared, assigned and the listener notified on the main thread,
                // so the callback may touch views.
                Handler(Looper.getMainLooper()).post {
                    if (this.featureNoteModel != featureNoteModel) {
                        this.featureNoteModel = featureNoteModel
                        dataListener.dataChanged(featureNoteModel)
                    }
                }
            } else {
                Log.w(TAG, "Cannot fetch info from server.")
            }
        }
        executor.shutdown()
    }
}

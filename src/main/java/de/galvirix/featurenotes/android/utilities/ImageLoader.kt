/*
 * Fetches an image URL on a background executor, decodes it to a bitmap and posts the result to
 * the ImageView through a main-looper handler. With the default single-thread executor, loads run
 * one at a time in the order they were requested.
 */
package de.galvirix.featurenotes.android.utilities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ImageLoader(
        private val executor: ExecutorService = Executors.newSingleThreadExecutor(),
        // to post on the main thread:
        private val handler: Handler = Handler(Looper.getMainLooper())
) {
    private val TAG = "ImageLoader"
    fun load(url: String, imageView: ImageView) {
        executor.execute {
            // image url to bitmap
            var image: Bitmap?
            try {
                // The connection is wrapped by Firebase Performance so the request is measured,
                // and use closes the stream even if decoding throws.
                val `in` = (FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as URLConnection).getInputStream()
                image = `in`.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Log.w(TAG, "Unable to load image from url: $url")
                return@execute
            }
            // decodeStream returns null for data it cannot decode, and then the view is left
            // unchanged.
            if (image != null) {
                handler.post { imageView.setImageBitmap(image) }
            }
        }
    }
}

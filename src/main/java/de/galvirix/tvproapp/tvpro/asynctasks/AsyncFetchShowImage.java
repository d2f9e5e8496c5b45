/*
 * Downloads a bitmap for an ImageView held through a weak reference and shows it only if
 * MultiMediaUtil still links that view to this task. A reused view that now belongs to a newer
 * task keeps that task's image.
 */
package de.galvirix.tvproapp.tvpro.asynctasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;
import de.galvirix.tvproapp.tvpro.multimedia.TVProImage;

import java.lang.ref.WeakReference;

public class AsyncFetchShowImage extends AsyncTask<String, Void, Bitmap> {

	private WeakReference<ImageView> imageViewReference;

	public String imageURL;

	public AsyncFetchShowImage(ImageView imageView) {
		imageViewReference = new WeakReference<ImageView>(imageView);
	}

	@Override
	protected Bitmap doInBackground(String... params) {

		imageURL = params[0];

		// If the view has already been collected, nothing is downloaded and null is returned.
		if (imageViewReference != null && imageViewReference.get() != null) {
			return new TVProImage(imageURL).getBitmap(imageViewReference.get().getContext(),
					false, 0, 0).first;
		}

		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A cancelled task discards its bitmap so the view is left unchanged.
		if (isCancelled()) {
			bitmap = null;
		}

		if (imageViewReference != null && bitmap != null) {
			ImageView imageView = imageViewReference.get();

			AsyncFetchShowImage bitmapDownloaderTask = MultiMediaUtil
					.getBitmapDownloaderTask(imageView);
			// Change bitmap only if this process is still associated with it
			if (this == bitmapDownloaderTask) {
				// The resource is cleared and the padding zeroed before the bitmap is set.
				imageView.setImageResource(0);
				imageView.setImageBitmap(bitmap);
				imageView.setPadding(0, 0, 0, 0);
				imageView.refreshDrawableState();
			}

			// The reference is cleared only when a bitmap arrived.
			imageViewReference = null;
		}
		System.gc();
	}
}

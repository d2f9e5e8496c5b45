/*
 * Fetches a bitmap through TVProImage on the AsyncTask worker thread, then puts it into the
 * ImageView with center-crop scaling. A null URL skips the fetch, and the view is left untouched
 * when the bitmap, view or activity is null. isFinished becomes true once onPostExecute runs,
 * whether or not an image was shown.
 */
package de.galvirix.tvproapp.tvpro.multimedia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.core.util.Pair;

/**
 * Loads an image in the background and shows it in the given ImageView
 */
public class ImageAsync extends AsyncTask<Void, Void, Bitmap> {

    private String URL;
    private Activity activity;
    private ImageView imageview;
    private boolean isFinished;

    /**
     * Constructor to set the url, imageview and activity
     *
     * @param imageURL  :the Url of the image
     * @param imageView
     */
    public ImageAsync(String imageURL, ImageView imageView, Activity context) {
        URL = imageURL;
        imageview = imageView;
        activity = context;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        if (URL != null) {
            // Only the bitmap is used here; the boolean in result.second is ignored, and no target
            // size is passed (0, 0).
            Pair<Bitmap, Boolean> result = (new TVProImage(URL)).getBitmap(activity, false, 0, 0);
            return result.first;
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(final Bitmap result) {
        if (result != null && imageview != null && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageview.setImageDrawable(new BitmapDrawable(activity.getResources(), result));
                    }
                });


        }
        isFinished = true;
    }

    public boolean isFinished() {
        return isFinished;
    }
}

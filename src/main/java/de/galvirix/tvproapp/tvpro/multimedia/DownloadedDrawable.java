package de.galvirix.tvproapp.tvpro.multimedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;

import de.galvirix.tvproapp.tvpro.asynctasks.AsyncFetchShowImage;

import java.lang.ref.WeakReference;

/**
 * Drawable that keeps a weak reference to the task downloading its image
 */
public final class DownloadedDrawable extends BitmapDrawable {
    /**
     * Weak, so this drawable does not keep its download task alive. The reference reads null once
     * the task is collected.
     */
    private final WeakReference<AsyncFetchShowImage> bitmapDownloaderTaskReference;

    /**
     * @param bitmapDownloaderTask : Task for Downloading the Image
     * @param context       : Context of the Activity that uses it
     */
    public DownloadedDrawable(AsyncFetchShowImage bitmapDownloaderTask, Context context) {
        super(context.getResources());
        bitmapDownloaderTaskReference = new WeakReference<>(bitmapDownloaderTask);
    }

    /**
     * @param bitmapDownloaderTask : Task for Downloading the Image
     * @param context       : Context of the Activity that uses it
     * @param bitmapDrawable : Image Bitmap
     */
    public DownloadedDrawable(AsyncFetchShowImage bitmapDownloaderTask, Context context, Bitmap bitmapDrawable) {
        super (context.getResources(), bitmapDrawable);
        bitmapDownloaderTaskReference = new WeakReference<>(bitmapDownloaderTask);
    }

    /**
     * @return : returns the assosiated task
     */
    public AsyncFetchShowImage getBitmapDownloaderTask() {
        // May be null once the task has been garbage collected, so callers must check.
        return bitmapDownloaderTaskReference.get();
    }

    @Override
    public int getGravity() {
        // Always centered, whatever gravity was set on the drawable.
        return Gravity.CENTER;
    }
}

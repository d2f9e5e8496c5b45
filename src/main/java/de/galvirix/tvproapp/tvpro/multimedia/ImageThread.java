/*
 * Runnable that loads an image through TVProImage on whichever thread runs it, then posts the view
 * update to the UI thread of the context. That context must be an Activity for the cast to
 * succeed. On the UI thread it sets the bitmap, lets the optional MagazineView refresh its
 * progress drawable, and tints the optional details bar with the image's centre pixel. When
 * TVProMainActivity.isSafe is false, no image is loaded and the shared image memory cache is
 * cleared instead.
 */
package de.galvirix.tvproapp.tvpro.multimedia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.util.Pair;

import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.magazine.MagazineView;

/**
 * Loads an image and shows it in the given ImageView, optionally tinting a details bar
 */
public class ImageThread implements Runnable {

    private Context context;
    private MagazineView magview;
    private String URL;
    private ImageView imageview;
    private View detailsBar;

    /**
     * Constructor to set the url, imageview, context, magazine view and details bar
     *
     * @param imageURL  : the Url of the image
     * @param imageView: Image View of the header
     */
    public ImageThread(String imageURL, ImageView imageView, Context ctx, MagazineView m, View detailsBar) {
        URL = imageURL;
        imageview = imageView;
        context = ctx;
        magview = m;
        this.detailsBar = detailsBar;
    }

    @Override
    public void run() {
        if (TVProMainActivity.isSafe) {
            Pair<Bitmap, Boolean> result = (new TVProImage(URL)).getBitmap(context,
                    false, 0, 0);

            final Bitmap tmp = result.first;
            if (tmp != null && imageview != null && context != null) {
                Runnable resultsUpdater = new Runnable() {
                    public void run() {
                        if (context != null) {
                            imageview.setImageDrawable(new BitmapDrawable(context.getResources(), tmp));
                            if(magview != null)
                            	magview.refreshProgressDrawable();
                             if(detailsBar != null){
                            	// The tint comes from the centre pixel; for a 200×100 bitmap that
                            	// is (100, 50), and its own alpha is dropped in favour of 30.
                            	int color = tmp.getPixel(tmp.getWidth()/2, tmp.getHeight()/2);
								int redColorValue = Color.red(color);
								int blueColorValue = Color.blue(color);
								int greenColorValue = Color.green(color);
								// alpha of 30 out of 255
								int alpha = 30;
								// Color.argb takes alpha, red, green, blue in that order, so 30
								// out of 255 gives about 12% opacity over the bar.
								detailsBar.setBackgroundColor(Color.argb(alpha, redColorValue, greenColorValue, blueColorValue));
								
                            }
                        }
                    }
                };
                if (context != null && imageview != null) {
                    ((Activity) context).runOnUiThread(resultsUpdater);
                }
            }
        } else {
            TVProImage.getImageCache(context).clearMem(); // clear the memory
        }
    }
}

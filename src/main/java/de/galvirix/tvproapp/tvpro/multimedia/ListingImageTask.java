/*
 * Loads a listing row's thumbnail from viewHolder.imageURL and places it into one of the holder's
 * image views on the UI thread. The size comes from the list_row_image dimensions, with 200 px
 * used when a value is zero, and is passed to TVProImage.getBitmap with true as the second
 * argument. The target view is the visible banner, then overridden by the alternate or the visible
 * main view. When result.second is false the image is swapped in behind a short fade; otherwise it
 * is set directly. When TVProMainActivity.isSafe is false, the shared memory cache is cleared
 * instead.
 */
package de.galvirix.tvproapp.tvpro.multimedia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.core.util.Pair;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.adapters.TVProListingsAdapter;
import de.galvirix.tvproapp.tvpro.adapters.TVProStickyListAdapterBase;

/**
 * This Runnable is used to fetch images for the listings asynchronously based on the url provided
 */
public class ListingImageTask implements Runnable {

    private Activity context;
    private Bitmap bitmap;
    private boolean preferAlternateView;
    private TVProStickyListAdapterBase.TVProViewHolder viewHolder;

    /**
     * preferAlternateView selects imageViewAlternate when the holder has one. vh supplies the image url and target
     * views.
     */
    public ListingImageTask(Activity ctx, boolean preferAlternateView, TVProStickyListAdapterBase.TVProViewHolder vh) {
        context = ctx;
        this.preferAlternateView = preferAlternateView;
        viewHolder = vh;
    }

    @Override
    public void run() {

        // Both values stay 0 if context is null; getDimension returns pixels as a float that the
        // cast truncates, so 120.6 becomes 120.
        int width = 0, height = 0;

        if (context != null) {
            width = (int) context.getResources().getDimension(R.dimen.list_row_image_width);
            height = (int) context.getResources().getDimension(R.dimen.list_row_image_height);
            // A zero result, including one truncated from below 1 px, falls back to 200 px.
            if (width == 0) {
                width = 200;
            }
            if (height == 0) {
                height = 200;
            }
        }

        if (TVProMainActivity.isSafe) {
            //send the width and height of largely required imageview
            Pair<Bitmap, Boolean> result = (new TVProImage(viewHolder.imageURL)).getBitmap(context, true, width, height);
            bitmap = result.first;

            context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (bitmap != null && viewHolder != null && context != null) {
                        ImageView TVProListViewImageView = null;
                        // The banner is only a fallback. It is overwritten below by the alternate
                        // view (when preferAlternateView is set) or by the visible imageView.
                        if (viewHolder instanceof TVProListingsAdapter.ListingsViewHolder &&
                                ((TVProListingsAdapter.ListingsViewHolder) viewHolder).bannerImage != null &&
                                ((TVProListingsAdapter.ListingsViewHolder) viewHolder).bannerImage.getVisibility() == View.VISIBLE) {
                            TVProListViewImageView = ((TVProListingsAdapter.ListingsViewHolder) viewHolder).bannerImage;
                        }

                        // preferAlternateView wins whenever imageViewAlternate exists, even if
                        // that view is hidden. Otherwise a visible imageView replaces the banner,
                        // and a hidden one leaves the banner or null.
                        if (preferAlternateView && viewHolder.imageViewAlternate != null) {
                            TVProListViewImageView = viewHolder.imageViewAlternate;
                        } else if (viewHolder.imageView != null && viewHolder.imageView.getVisibility() == View.VISIBLE) {
                            TVProListViewImageView = viewHolder.imageView;
                        }

                        if (TVProListViewImageView != null) {
                            boolean isCached = result.second;
                            // For a fresh load the view fades to transparent over 100 ms, the
                            // drawable is swapped when that ends, and it fades back in over
                            // another 100 ms, 200 ms in total.
                            if (isCached == false) {
                                // lAnimFadeOut runs alpha from 0 to 1 and lAnimFadeIn from 1 to 0;
                                // the 1-to-0 animation plays first.
                                Animation lAnimFadeOut = new AlphaAnimation(0f, 1f);
                                Animation lAnimFadeIn = new AlphaAnimation(1f, 0f);
                                lAnimFadeOut.setDuration(100);
                                lAnimFadeIn.setDuration(100);
                                final ImageView finalImageView = TVProListViewImageView;

                                lAnimFadeIn.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // Swapping only once the first animation ends keeps the
                                        // old image on screen until it has faded away.
                                        finalImageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                                        finalImageView.setPadding(0, 0, 0, 0);
                                        // MATRIX draws the bitmap through the view's image matrix
                                        // instead of fitting it to the bounds, and padding is
                                        // cleared so the view's full area is used.
                                        finalImageView.setScaleType(ImageView.ScaleType.MATRIX);
                                        finalImageView.startAnimation(lAnimFadeOut);
                                    }
                                });
                                TVProListViewImageView.startAnimation(lAnimFadeIn);
                            } else {
                                TVProListViewImageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                                TVProListViewImageView.setPadding(0, 0, 0, 0);
                                TVProListViewImageView.setScaleType(ImageView.ScaleType.MATRIX);
                            }
                        }
                    }
                }
            });
        } else {
            TVProImage.getImageCache(context).clearMem(); // clear the memory
        }
    }
}

/*
 * Builds the rating block of a show's detail or magazine view: one table row of rating cells, each
 * with a category title and up to three star images. configureRatingGrid clears the given
 * TableLayout, removes duplicate ratings, and creates one cell per rating through
 * createRatingView. createRatingView asks createRatings for each star image, sized by tablet flag,
 * screen density and magazine mode. A shared instance comes from getInstance; the class keeps no
 * fields, so every call works only on the views it is given.
 */
package de.galvirix.tvproapp.tvpro.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.model.Rating;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class that does some preparation for ratings views.
 */
public class RatingsViewHelper
{

    /**
     * Holder class: INSTANCE is created the first time getInstance touches it, through the JVM's
     * class initialization.
     */
    private static class RatingsViewHelperHolder
    {
        public static final RatingsViewHelper INSTANCE = new RatingsViewHelper();
    }

    public static RatingsViewHelper getInstance()
    {
        return RatingsViewHelperHolder.INSTANCE;
    }

    /**
     * Helper method to set up the rating grid.
     *
     * @param activity   the calling activity, a valid context
     * @param tvshowbase the show to get the grid for
     * @param rows       the grid component
     * @param magazine   true, if it is a magazine
     */
    public void configureRatingGrid(FragmentActivity activity, TVShowBase tvshowbase,
            TableLayout rows, boolean magazine)
    {
        // A null activity leaves the table untouched.
        if( activity != null )
        {
            final Typeface guardianTypeface = TypefaceUtil.getInstance(activity).getGuardianTypeface();
            // Cleared first, so calling this again for the same table rebuilds the row instead of
            // appending a second one.
            rows.removeAllViews();
            final CopyOnWriteArrayList<Rating> ratings = TVProFragmentsUtil
                    .removeRatingDuplicates(tvshowbase.getRatings(), activity);
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // a single row holding up to 6 ratings
            final TableRow tableRow = (TableRow) layoutInflater.inflate(
                    R.layout.details_rating_row_layout, null);
            // Counts every rating processed, including ones skipped in magazine mode, so a skipped
            // rating still uses up one of the six slots. In magazine mode with a server ID 1
            // rating first, at most five cells are shown.
            int count = 0;
            for( Rating rating : ratings )
            {
                count++;
                View child = createRatingView(rating, activity, layoutInflater, magazine, guardianTypeface, count);
                if( child == null )
                {
                    continue;
                }
                // Keeps only the first six ratings, and in magazine mode leaves out ratings with
                // server ID 1. Cells for later ratings are still built, then dropped.
                if( (count <= 6) && ((!magazine || (!(rating.getServerID() == 1))) && (!magazine || (rating.getServerID() != 1)) ) )
                {
                    tableRow.addView(child);
                }
            }
            rows.addView(tableRow);
        }
    }

    /**
     * Helper method to create the stars depending on the starcount and density of the screen
     *
     * @param ctxt  the acitivity context
     * @param orange true, if the star should be orange, false if it should be gray
     * @param magazine true, if it is for a magazine
     * @return the image view of the star
     */
    private ImageView createRatings(Activity ctxt, boolean orange, boolean magazine)
    {
        ImageView ratings = new ImageView(ctxt);

        final DisplayMetrics displayMetrics = ctxt.getResources().getDisplayMetrics();
        // Converts the density scale into dots per inch. A factor of 2.0 gives 320, which is above
        // 240, so a phone star is 12 units (10 in magazine mode); 1.5 gives exactly 240 and takes
        // the smaller 7 or 8 unit branch.
        final int density = (int) (displayMetrics.density * 160);

        LinearLayout.LayoutParams layoutparams;

        // Tablets ignore density: 16 units with 2 unit side margins, or 10 units without margins
        // in magazine mode.
        if (TVProMiscUtil.isTablet(ctxt))
        {
            if( magazine )
            {
                layoutparams = new LinearLayout.LayoutParams(
                        TVProMiscUtil.getAsDIP(10, ctxt),
                        TVProMiscUtil.getAsDIP(10, ctxt));
            }
            else
            {
                layoutparams = new LinearLayout.LayoutParams(TVProMiscUtil.getAsDIP(16, ctxt), TVProMiscUtil.getAsDIP(16, ctxt));
                layoutparams.setMargins(TVProMiscUtil.getAsDIP(2, ctxt), 0, TVProMiscUtil.getAsDIP(2, ctxt), 0);
            }
        }
        else
        {
            if( density > 240 )
            {
                if( magazine )
                {
                    layoutparams = new LinearLayout.LayoutParams(
                            TVProMiscUtil.getAsDIP(10, ctxt),
                            TVProMiscUtil.getAsDIP(10, ctxt));
                }
                else
                {
                    layoutparams = new LinearLayout.LayoutParams(
                            TVProMiscUtil.getAsDIP(12, ctxt),
                            TVProMiscUtil.getAsDIP(12, ctxt));
                }
            }
            else
            {

                if( magazine )
                {
                    layoutparams = new LinearLayout.LayoutParams(
                            TVProMiscUtil.getAsDIP(8, ctxt),
                            TVProMiscUtil.getAsDIP(8, ctxt));
                }
                else
                {
                    layoutparams = new LinearLayout.LayoutParams(
                            TVProMiscUtil.getAsDIP(7, ctxt),
                            TVProMiscUtil.getAsDIP(7, ctxt));
                }
            }
            // Phones always get 1 unit side margins, whatever the size.
            layoutparams.setMargins(TVProMiscUtil.getAsDIP(1, ctxt), 0, TVProMiscUtil.getAsDIP(1, ctxt), 0);
        }
        if( orange )
        {
            ratings.setImageDrawable(ctxt.getResources().getDrawable(R.drawable.rating_enable));
        }
        else
        {
            ratings.setImageDrawable(ctxt.getResources().getDrawable(R.drawable.rating_disable));
        }
        ratings.setLayoutParams(layoutparams);
        return ratings;
    }

    private View createRatingView(Rating rating, Activity activity, LayoutInflater layoutInflater, boolean magazine, Typeface guardianTypeface, int count)
    {

        View child;

        if( magazine )
        {
            child = layoutInflater.inflate(R.layout.magazine_content_ratings, null);
        }
        else
        {
            child = layoutInflater.inflate(R.layout.details_content_ratings, null);
            // Only the sixth cell of a non-magazine row gets the holder background colour.
            if( count == 6 )
            {
                RelativeLayout rl = (RelativeLayout) child.findViewById(R.id.content_rating_stars_layout);
                rl.setBackgroundResource(R.color.rating_holder_bg);
            }
        }

        final TextView ratingTitle = (TextView) child.findViewById(R.id.content_rating_title);
        if( guardianTypeface != null )
        {
            ratingTitle.setTypeface(guardianTypeface);
        }


        final LinearLayout ratingStars = (LinearLayout) child
                .findViewById(R.id.content_rating_stars);
        ratingTitle.setText(rating.getCategory());
        if( magazine )
        {
            // In magazine mode the typeface is fetched again and set even when the passed
            // guardianTypeface is null.
            ratingTitle.setTypeface(TypefaceUtil.getInstance(activity).getGuardianTypeface());
        }

        ratingStars.removeAllViews();
        int ratings = rating.getRating();
        // At most three orange stars: a rating of 5 shows three filled stars.
        ratings = Math.min(ratings, 3);
        for( int i = 0; i < ratings; i++ )
        {
            ratingStars.addView(createRatings(activity, true, magazine));
        }
        // Pads with gray stars up to three, so a rating of 1 gives one orange and two gray stars;
        // a rating of zero or below gets no stars at all.
        if( (ratingStars.getChildCount() < 3) && (rating.getRating() > 0) )
        {
            for( int j = ratingStars.getChildCount(); j < 3; j++ )
            {
                ratingStars.addView(createRatings(activity, false, magazine));
            }
        }

        return child;
    }

}

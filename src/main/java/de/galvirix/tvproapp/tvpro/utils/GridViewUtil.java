/*
 * Chooses an overview grid drawable for a genre string by matching substrings.
 */
package de.galvirix.tvproapp.tvpro.utils;

import android.content.Context;

import de.galvirix.tvproapp.tvpro.R;

/**
 * maps genre names to the drawables of the overview grid
 */
public final class GridViewUtil {

    /**
     * The context is ignored; the instance holds no state.
     */
    public GridViewUtil(Context ctx)
    {

    }

    /**
     * Tests substrings in a fixed order and returns the first match, so order decides ties: "serie
     * spielfilm" yields the serie drawable. Matching is case-sensitive, so "Sport" falls through
     * to the default, and a null genre throws NullPointerException.
     */
    public int getDrawable(String genre)
    {
        if( genre.contains("reise"))
        {
            return R.drawable.overview_content_drawable_reise;
        }
        if( genre.contains("serie"))
        {
            return R.drawable.overview_content_drawable_serie;
        }
        if( genre.contains("spielfilm"))
        {
            return R.drawable.overview_content_drawable_spielfilm;
        }
        if( genre.contains("unterhaltung"))
        {
            return R.drawable.overview_content_drawable_unterhaltung;
        }
        if( genre.contains("talk"))
        {
            return R.drawable.overview_content_drawable_talk;
        }
        if( genre.contains("kinder"))
        {
            return R.drawable.overview_content_drawable_kinder;
        }
        if( genre.contains("news"))
        {
            return R.drawable.overview_content_drawable_news;
        }
        if( genre.contains("sport"))
        {
            return R.drawable.overview_content_drawable_sport;
        }
        if( genre.contains("reportage"))
        {
            return R.drawable.overview_content_drawable_reportage;
        }

        if( genre.contains("sonstiges"))
        {
            return R.drawable.overview_content_drawable_sonstiges;
        }
        // Reached when none of the ten keywords occur, including for an empty string.
        return R.drawable.overview_content_drawable_default;
    }


}

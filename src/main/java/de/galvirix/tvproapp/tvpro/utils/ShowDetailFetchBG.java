/*
 * Runnable that fetches a show's details and copies them into the show object the caller passed
 * in, so the caller's own instance gains the details.
 */
package de.galvirix.tvproapp.tvpro.utils;

import android.app.Activity;

import de.galvirix.tvproapp.tvpro.communication.FetchShowDetails;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;

/**
 * clients can fire this runnable to get us async showdetails.
 */
public class ShowDetailFetchBG implements Runnable
{
    private TVShowBase tvshow;
    private Activity activity;

    public ShowDetailFetchBG(TVShowBase showBase, Activity callingActivity)
    {
        tvshow = showBase;
        activity = callingActivity;
    }

    @Override
    public void run()
    {
        final TVShowBase received = FetchShowDetails.getInstance().getDetails(activity, UrlConstants.SHOW_DETAILS_BY_ID, tvshow, true);
        if(( received != null) && (activity != null ) && ( tvshow != null ) )
        {
            TVProFragmentsUtil.copyShowDetails(received, tvshow);
            // Dropping the activity after a successful copy means a later run of this instance
            // skips the copy.
            activity = null;
        }
    }
}

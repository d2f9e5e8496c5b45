/*
 * Decides on each app launch whether to offer the rating dialog, and holds the store link provider
 * for it. app_launched keeps a launch counter and the first-launch time in private preferences. It
 * shows the dialog once either the launch count or the elapsed days reach their threshold. A
 * stored opt-out flag stops all counting. The singleton also carries whichever MarketProvider was
 * set, such as AmazonStore or PlayStore.
 */
package de.galvirix.tvproapp.tvpro.apprating;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import de.galvirix.tvproapp.tvpro.fragments.util.TVProDialogsUtil;

public class TVProUserRatingProvider {

    public interface MarketProvider {
        Uri getMarketURI(Context context);
    }

    /**
     * Null until setMarketProvider is called; nothing in this class sets it.
     */
    private MarketProvider market;

    /**
     * Holder class: INSTANCE is created when getInstance first loads this class.
     */
    private static class TVProRater {
        public final static TVProUserRatingProvider INSTANCE = new TVProUserRatingProvider();
    }

    public static TVProUserRatingProvider getInstance() {
        return TVProRater.INSTANCE;
    }

    public void app_launched(Context mContext) {
        // Defaults: offer the dialog after 3 days or on the 7th launch, whichever comes first.
        app_launched(mContext, 3, 7);
    }

    public void app_launched(Context mContext, int days, int nbrOfLaunched) {

        SharedPreferences prefs = mContext.getSharedPreferences("TV_PRO_PREFS_RATER", Context.MODE_PRIVATE);
        // Once the opt-out flag is set, the counter and first-launch time stop changing.
        if (prefs.getBoolean("PREF_DONT_SHOW_AGAIN", false)) {
            return;
        }

        final SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("PREF_LAUNCH_COUNT", 0) + 1;
        editor.putLong("PREF_LAUNCH_COUNT", launch_count);


        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("PREF_FIRST_LAUNCHED", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("PREF_FIRST_LAUNCHED", date_firstLaunch);
        }

        if (launch_count >= nbrOfLaunched) {
            TVProDialogsUtil.showLikeDialog(mContext, editor);
        } else if (System.currentTimeMillis() >= date_firstLaunch + (days * 24L * 3600 * 1000)) {
            TVProDialogsUtil.showLikeDialog(mContext, editor);
        }

        // Saves the new count and, on the first launch, the start time, asynchronously.
        editor.apply();
    }


    public MarketProvider getMarketProvider() {
        return market;
    }

    public void setMarketProvider(MarketProvider marketProvider) {
        this.market = marketProvider;
    }
}

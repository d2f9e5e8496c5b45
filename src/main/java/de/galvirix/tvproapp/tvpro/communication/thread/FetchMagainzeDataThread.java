/*
 * Downloads the magazine layout for one date on a background thread. It notifies the given
 * fragment only when the fetch reports success.
 */
package de.galvirix.tvproapp.tvpro.communication.thread;

import android.app.Activity;

import de.galvirix.tvproapp.tvpro.communication.FetchMagazineData;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.fragments.MagazineFragment;

import java.util.Date;

public class FetchMagainzeDataThread extends Thread {

    private Activity activity;
    private Date date;
    private MagazineFragment magFrag;

    public FetchMagainzeDataThread(Activity activity, Date date, MagazineFragment frag) {
        this.activity = activity;
        this.date = date;
        magFrag = frag;
    }

    @Override
    public void run() {
        if (FetchMagazineData.getInstance().fetchMagazineData(activity, UrlConstants.GET_MAGAZINE_LAYOUT_INFO, date)) {
            if (magFrag != null) {
                magFrag.notifyDataAvail();
            }
        }
        // Both references are dropped after the single run, so the finished thread no longer keeps
        // the activity or fragment reachable.
        activity = null;
        magFrag = null;
    }
}

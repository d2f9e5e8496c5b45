/*
 * Requests a user ID on a background thread. Only when the request succeeds is the starting
 * activity told, on its UI thread, to refresh its status with 0. Only the splash screen and the
 * main activity are handled.
 */
package de.galvirix.tvproapp.tvpro.communication.thread;

import android.app.Activity;

import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.TVProSplashScreenActivity;
import de.galvirix.tvproapp.tvpro.communication.FetchUserID;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;

public class FetchUserIDThread extends Thread {

    private Activity activity;

    public FetchUserIDThread(Activity activity) {
        this.activity = activity;
    }

    private boolean fetchUserID() {
        return FetchUserID.getInstance().requestUserID(activity, UrlConstants.REQUEST_USERID);
    }

    @Override
    public void run() {
        // instanceof is false for null and for any other activity type, so in those cases no
        // request is made at all.
        if (activity instanceof TVProSplashScreenActivity) {
            if (fetchUserID()) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ((TVProSplashScreenActivity) activity).refreshCurrentStatus(0);
                        // Cleared after the UI callback, so the finished thread keeps no reference
                        // to the activity.
                        activity = null;
                    }
                });
            }
        } else if (activity instanceof TVProMainActivity) {
            if (fetchUserID()) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ((TVProMainActivity) activity).refreshCurrentStatus(0);
                        activity = null;
                    }
                });
            }
        }
    }
}

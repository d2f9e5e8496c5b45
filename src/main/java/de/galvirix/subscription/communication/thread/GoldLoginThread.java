/*
 * Logs the user in on a background thread: run calls fetchUserID, which sends the USER_RETRIEVE
 * request through GoldRetrieveRequest and reacts to the text the server returns. A reply equal to
 * the login success string, ignoring case, dismisses the dialog. Then, on the UI thread, it
 * reloads the gold status and, if the main fragment is the home fragment, tells it that login
 * succeeded. Any other reply, or the text of an IOException, is shown as the dialog status with
 * the progress bar hidden.
 */
package de.galvirix.subscription.communication.thread;

import android.app.Activity;
import android.view.View;

import com.orhanobut.logger.Logger;

import de.galvirix.subscription.R;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.subscription.communication.GoldRetrieveRequest;
import de.galvirix.subscription.constants.UrlConstants;
import de.galvirix.subscription.dialog.CustomLoginDialog;
import de.galvirix.subscription.fragments.SubscriptionHomeFragment;

import io.sentry.Sentry;

import java.io.IOException;

/**
 * Request for password login
 *
 *
 */
public class GoldLoginThread extends Thread {

    private Activity activity;
    private CustomLoginDialog dialog;


    /**
     * Constructor
     *
     * @param activity
     * @param dialog
     */
    public GoldLoginThread (Activity activity, CustomLoginDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }


    /**
     * Fetches the userID by requesting the server and updates the login state
     */
    private void fetchUserID () {

        // Stays null if the request throws. Neither branch below then runs; the catch block shows
        // the error on the dialog instead.
        String result = null;
        try {

            result = GoldRetrieveRequest.getInstance().requestServer(activity, UrlConstants.USER_RETRIEVE);
            Logger.d(result);

        } catch (IOException e) {

            Sentry.captureException(e);
            e.printStackTrace();

            // Without an activity there is no UI thread to post to, so the error is only captured
            // and printed.
            if (activity != null) {

                // Throwable.toString gives the exception class name followed by its message, so
                // the status shows both.
                final String error = e.toString();

                activity.runOnUiThread(() -> {

                    if (dialog != null && dialog.getProgressBar() != null) {

                        dialog.getProgressBar().setVisibility(View.GONE);
                        dialog.setStatus(error);

                    }

                });

            }

        }

        /** Finally set text on main thread */
        if (result != null && activity != null) {

            // Copied into a final local because result is assigned twice and so cannot be captured
            // by the lambdas below.
            final String temp = result;

            if (result.equalsIgnoreCase(activity.getResources().getString(R.string.success_galvirix_login))) {

                if (dialog != null)
                    dialog.dismiss();

                activity.runOnUiThread(() -> {

                    // The gold status reload is started before the home fragment is notified, and
                    // both happen in the same UI-thread task.
                    SubscriptionManager.getInstance().loadGoldStatus(activity, true);

                    if (SubscriptionManager.getInstance().getMainFrag() instanceof SubscriptionHomeFragment) {

                        SubscriptionHomeFragment homeFrag =
                                (SubscriptionHomeFragment) SubscriptionManager.getInstance().getMainFrag();
                        homeFrag.loginSuccessful(true);

                    }

                });

            } else {

                activity.runOnUiThread(() -> {

                    if (dialog != null && dialog.getProgressBar() != null) {

                        dialog.getProgressBar().setVisibility(View.GONE);

                        dialog.setStatus(temp);

                    }

                });

            }

        }

    }

    @Override
    public void run () {

        fetchUserID();

    }

}

/*
 * Asks the server to send a password reset link, on a background thread started by run. The
 * endpoint is supplied by the caller rather than taken from UrlConstants. The dialog is updated
 * only when the main fragment of SubscriptionManager is a SubscriptionHomeFragment; otherwise the
 * answer is dropped and the progress bar stays visible.
 */
package de.galvirix.subscription.communication.thread;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import de.galvirix.subscription.R;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.subscription.communication.RequestPasswordReset;
import de.galvirix.subscription.dialog.CustomResetDialog;
import de.galvirix.subscription.fragments.SubscriptionHomeFragment;

import io.sentry.Sentry;

import java.io.IOException;

/**
 * Request for password reset
 *
 *
 */
public class PasswordResetThread extends Thread {

    private Activity activity;
    private CustomResetDialog dialog;
    private String url;


    /**
     * Constructor
     *
     * @param activity
     */
    public PasswordResetThread (Activity activity, CustomResetDialog dialog, String url) {

        this.activity = activity;
        this.dialog = dialog;
        this.url = url;

    }


    /**
     * Requests sending password reset link to the server
     */
    private void requestReset () {

        // Set to an empty answer after an IOException, so the error status is shown.
        String result = null;
        try {

            // Returns the server's reply text, which is compared below against the reset success
            // string.
            result = RequestPasswordReset.getInstance().requestServer(activity, url);

        } catch (IOException e) {

            Sentry.captureException(e);
            e.printStackTrace();
            result = "";

        }

        /** Finally set text on main thread */
        if (result != null && SubscriptionManager.getInstance().getMainFrag() != null
                && SubscriptionManager.getInstance().getMainFrag() instanceof SubscriptionHomeFragment) {

            // Copied into a final local because result is reassigned in the catch block and cannot
            // be captured as it is.
            final String temp = result;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run () {

                    if (dialog != null && dialog.getProgressBar() != null) {

                        dialog.getProgressBar().setVisibility(View.INVISIBLE);

                        // Only an exact match, ignoring case, counts as success: a toast then
                        // shows that same string and the dialog closes.
                        if (temp.equalsIgnoreCase(activity.getResources().getString(R.string.success_reset_password_action))) {

                            /** Show toast notifying user that reset email has been sent */
                            Toast.makeText(activity, R.string.success_reset_password_action, Toast.LENGTH_LONG).show();
                            dialog.dismiss();

                        } else {

                            dialog.getProgressBar().setVisibility(View.INVISIBLE);
                            // Any other reply shows a fixed error resource text rather than what
                            // the server sent, and the dialog stays open.
                            dialog.setStatus(activity.getResources().getString(R.string.error_reset_password_action));

                        }
                    }
                }
            });

        }

    }

    @Override
    public void run () {

        requestReset();

    }

}

/*
 * Registers a user with the given name and password on a background thread: run calls
 * requestReset, which posts them to USER_REGISTER through RequestRegisterUser and handles the
 * reply on the UI thread. A reply matching the signup success string shows a toast, then dismisses
 * the dialog and refreshes the home fragment views 50 ms later. Each of the three known error
 * replies is shown as the dialog status and clears the temporary user and password held by
 * SubscriptionManager. A reply that matches none of these only hides the progress bar.
 */
package de.galvirix.subscription.communication.thread;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import de.galvirix.subscription.R;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.subscription.communication.RequestRegisterUser;
import de.galvirix.subscription.constants.UrlConstants;
import de.galvirix.subscription.dialog.CustomRegisterDialog;
import de.galvirix.subscription.fragments.SubscriptionHomeFragment;

import io.sentry.Sentry;

import java.io.IOException;

/**
 * Request for user registration
 *
 *
 */
public class RegisterRequestThread extends Thread {

    private Activity activity;
    private CustomRegisterDialog dialog;
    /**
     * Sent to the server exactly as passed to the constructor; this class does no checking of its
     * own.
     */
    private String name;
    private String pass;


    /**
     * Constructor
     *
     * @param activity
     * @param dialog
     * @param name
     * @param pass
     */
    public RegisterRequestThread (Activity activity, CustomRegisterDialog dialog, String name, String pass) {

        this.activity = activity;
        this.dialog = dialog;
        this.name = name;
        this.pass = pass;

    }


    /**
     * Requests sending signup link to the server
     */
    private void requestReset () {

        // Stays null after an IOException, and then the dialog shows the error in its status
        // instead of the progress bar.
        String result = null;
        try {

            result = RequestRegisterUser.getInstance().requestRegister(activity, UrlConstants.USER_REGISTER, name, pass);

        } catch (IOException e) {

            /** Capture exception and log it in sentry */
            Sentry.captureException(e);
            e.printStackTrace();

            // Shown as the dialog status, with the exception class name before its message.
            final String error = e.toString();
            activity.runOnUiThread(() -> {
                if (dialog != null && dialog.getProgressBar() != null) {
                    dialog.getProgressBar().setVisibility(View.INVISIBLE);
                    dialog.setStatus(error);
                }
            });

        }


        /** Finally set text on main thread */
        if (result != null) {

            // Final copy for the lambda, since result is assigned more than once.
            final String temp = result;

            activity.runOnUiThread(() -> {

                if (dialog != null && dialog.getProgressBar() != null) {

                    dialog.getProgressBar().setVisibility(View.INVISIBLE);

                    if (temp.equalsIgnoreCase(activity.getResources().getString(R.string.success_signup))) {

                        /** Show toast notifying user that the signup succeeded */
                        Toast.makeText(activity, R.string.success_signup, Toast.LENGTH_LONG).show();


                        // The Handler is created inside the UI-thread task, so it uses the main
                        // looper, and the delayed dismissal also runs on the UI thread after the
                        // toast is shown.
                        new Handler().postDelayed(() -> {
                            /** Wait 50ms and then dismiss the dialog and refresh the views */
                            dialog.dismiss();

                            // instanceof is false for a null main fragment, so in that case only
                            // the dialog closes.
                            if (SubscriptionManager.getInstance().getMainFrag() instanceof SubscriptionHomeFragment) {

                                SubscriptionHomeFragment homeFrag =
                                        (SubscriptionHomeFragment) SubscriptionManager.getInstance().getMainFrag();
                                homeFrag.refreshViews();

                            }

                        }, 50);

                    } else if (temp.equalsIgnoreCase(activity.getResources().getString(R.string.error_register_bad_request))) {

                        dialog.getProgressBar().setVisibility(View.INVISIBLE);
                        dialog.setStatus(activity.getResources().getString(R.string.error_register_bad_request));

                        // Each error branch clears the temporary credentials; the success branch
                        // leaves them in place.
                        SubscriptionManager.getInstance().setTempUser(null);
                        SubscriptionManager.getInstance().setTempPass(null);

                    } else if (temp.equalsIgnoreCase(activity.getResources().getString(R.string.error_password_short))) {

                        dialog.getProgressBar().setVisibility(View.INVISIBLE);
                        dialog.setStatus(activity.getResources().getString(R.string.error_password_short));

                        SubscriptionManager.getInstance().setTempUser(null);
                        SubscriptionManager.getInstance().setTempPass(null);

                    } else if (temp.equalsIgnoreCase(activity.getResources().getString(R.string.error_register_conflict))) {

                        // This is the last known reply. An unrecognised answer sets no status
                        // text, so the user sees only the hidden progress bar.
                        dialog.getProgressBar().setVisibility(View.INVISIBLE);
                        dialog.setStatus(activity.getResources().getString(R.string.error_register_conflict));

                        SubscriptionManager.getInstance().setTempUser(null);
                        SubscriptionManager.getInstance().setTempPass(null);

                    }

                }

            });

        }

    }

    @Override
    public void run () {

        // The whole request runs on this thread; only the dialog updates are posted to the UI
        // thread.
        requestReset();

    }

}

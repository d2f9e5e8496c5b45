package de.galvirix.subscription.communication.thread;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import de.galvirix.subscription.R;
import de.galvirix.subscription.communication.GoldRetrieveRequest;
import de.galvirix.subscription.dialog.CustomResendDialog;

import io.sentry.Sentry;

import java.io.IOException;

/**
 * Request for resending signup confirmation
 *
 *
 */
public class ResendConfirmationThread extends Thread {

    private Activity activity;
    private CustomResendDialog dilaog;


    /**
     * Constructor
     *
     * @param activity
     */
    public ResendConfirmationThread (Activity activity) {

        this.activity = activity;

    }


    /**
     * Constructor
     *
     * @param context
     * @param dilaog
     */
    public ResendConfirmationThread (Context context, CustomResendDialog dilaog) {

        // The context must be an Activity, or this cast throws ClassCastException.
        this.activity = (Activity) context;
        this.dilaog = dilaog;

    }

    @Override
    public void run () {

        // Stays false on an IOException, so a failed resend shows a message and keeps any dialog
        // open.
        boolean sent = false;
        try {

            sent = GoldRetrieveRequest.getInstance().requestConfirmation(activity);

        } catch (IOException e) {

            Sentry.captureException(e);
            e.printStackTrace();

        }

        /** Finally set text on main thread */
        if (sent) {

            activity.runOnUiThread(() -> {

                /** The dialog is only set by the two-argument constructor */
                if (dilaog != null) {
                    dilaog.getProgressbar().setVisibility(View.GONE);
                    dilaog.dismiss();
                }

                // The toast is shown with either constructor.
                Toast.makeText(activity, R.string.email_verification_resend_success, Toast.LENGTH_LONG).show();

            });
        } else {

            activity.runOnUiThread(() -> {

                if (dilaog != null) {
                    dilaog.getProgressbar().setVisibility(View.GONE);
                }

                Toast.makeText(activity, R.string.email_verification_resend_failed, Toast.LENGTH_LONG).show();

            });
        }
    }
}

package de.galvirix.subscription.communication.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.orhanobut.logger.Logger;

import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.subscription.billing.purchase.SavePurchaseResponseListener;
import de.galvirix.subscription.communication.SubscriptionServerRequest;
import de.galvirix.subscription.constants.UrlConstants;

import io.sentry.Sentry;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for saving a purchase at the server
 *
 *
 */
public class SavePurchaseThread extends Thread {

    private Context context;
    private SavePurchaseResponseListener responseListener;
    private String purchase;
    /**
     * Identifies the locally stored purchase that is marked as updated once the server answers.
     */
    private int purchaseId;
    private boolean refresh;


    /**
     * Constructor
     *
     * @param context
     * @param responseListener
     * @param purchase
     * @param purchaseId
     * @param refresh
     */
    public SavePurchaseThread (Context context, SavePurchaseResponseListener responseListener, String purchase,
                               int purchaseId, boolean refresh) {

        this.context = context;
        this.responseListener = responseListener;
        this.purchase = purchase;
        this.purchaseId = purchaseId;
        this.refresh = refresh;

    }


    /**
     * Tries a defined number of times to process the request
     *
     * @return The status reported by the server
     */
    private String processRequest () {
        // At most four calls to the server are made, counting tries 0 to 3.
        return processRequest(0);
    }


    /**
     * Processes the request to save the purchase at the server, if the connection
     * fails try again for a defined number of times
     *
     * @param tries Number of tries already made
     * @return The status reported by the server
     */
    private String processRequest (int tries) {

        /** Return null if the number of tries is above the threshold */
        if (tries >= 4)
            return null;

        String result = null;
        try {

            result = SubscriptionServerRequest.getInstance().savePurchase(context, UrlConstants.SAVE_PURCHASE, purchase);

        }
        catch (IOException e) {

            /** Capture exception and log it in sentry */
            Sentry.captureException(e);
            e.printStackTrace();

            // A connection error is retried, counted against the same limit.
            return processRequest(tries + 1);

        }


        // Any non-null response marks the purchase as updated locally before it is parsed. If
        // parsing then fails, the retry sends the purchase again and marks it again.
        if (result == null) {

            Logger.w("Save Purchase Thread: An error occured while sending purchase to the server.");

            return processRequest(tries + 1);

        }
        else {

            /** Request returned a response, so update purchase locally */
            SubscriptionManager.getInstance().updatePurchaseLocally(context, purchaseId);

            Logger.w("Save Purchase Thread: Response: " + result);

        }


        /** Now process the response */
        JSONObject jsonObj;
        try {

            /** Attempt to create JSONObject */
            jsonObj = new JSONObject(result);

        } catch (JSONException e) {

            /** Capture exception and log it in sentry */
            Sentry.captureException(e);
            e.printStackTrace();

            // Unparsable text is also retried, so the server can be called up to four times in
            // total.
            return processRequest(tries + 1);

        }


        String status;
        try {

            /** Attempt to read status of the transaction from the JSONObject */
            status = jsonObj.getString("status");

        } catch (JSONException e1) {

            try {

                // A response without "status" but with "expiry_time" returns that value as the
                // status instead.
                status = jsonObj.getString("expiry_time");

            } catch (JSONException e) {

                /** Capture first exception in sentry, print the second one */
                Sentry.captureException(e1);
                e.printStackTrace();

                // Only when both keys are missing does another attempt follow.
                return processRequest(tries + 1);

            }

        }

        /** Finally return status of transaction as reported by the server */
        return status;

    }


    /**
     * Saves a purchase by requesting the server
     */
    private void savePurchase () {

        /** Get the status reported by the server */
        final String response = processRequest();

        /** Run on main thread */
        if (refresh) {

            // The listener is called only when refresh is true, and then on the main thread. The
            // response is null once all four attempts have failed.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run () {

                    responseListener.onSavePurchaseResponse(response);

                }
            });

        }

    }


    @Override
    public void run () {

        savePurchase();

    }

}

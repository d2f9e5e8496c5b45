package de.galvirix.subscription.communication.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectReader;
import com.orhanobut.logger.Logger;

import de.galvirix.subscription.billing.purchase.ServerPurchase;
import de.galvirix.subscription.billing.purchase.ServerPurchasesResponseListener;
import de.galvirix.subscription.communication.SubscriptionServerRequest;
import de.galvirix.subscription.constants.UrlConstants;
import de.galvirix.subscription.utils.JsonUtil;
import de.galvirix.subscription.utils.LogUtil;

import io.sentry.Sentry;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for fetching server purchases
 *
 *
 */
public class FetchPurchasesThread extends Thread {

    /**
     * The context is passed to the purchases request on every attempt. The listener receives the
     * result on the main thread.
     */
    private Context context;
    private ServerPurchasesResponseListener responseListener;


    /**
     * Constructor
     *
     * @param context
     * @param responseListener
     */
    public FetchPurchasesThread (Context context, ServerPurchasesResponseListener responseListener) {
        this.context = context;
        this.responseListener = responseListener;
    }


    /**
     * Tries a defined number of times to process the request
     *
     * @return An arraylist of PurchaseObjects
     */
    private ArrayList<ServerPurchase> processRequest () {
        // Starts the count at zero. With the limit of four in the overload below, at most four
        // requests are made (tries 0 to 3).
        return processRequest(0);
    }


    /**
     * Processes the request to fetch the purchase objects, if no list could be
     * read try again for a defined number of times
     *
     * @param tries Number of tries already made
     * @return An arraylist of PurchaseObjects
     */
    private ArrayList<ServerPurchase> processRequest (int tries) {

        /** Return null if the number of tries is above the threshold */
        if (tries >= 4)
            return null;

        String result = null;
        try {

            /** Get the response */
            result = SubscriptionServerRequest.getInstance().requestServerPurchases(context, UrlConstants.REQUEST_PURCHASES);

        }
        catch (IOException e) {

            /** Capture exception and log it in sentry */
            Sentry.captureException(e);
            e.printStackTrace();
            LogUtil.logException(e, "requestServerPurchases");

        }

        // A connection error ends the fetch with null and is not retried.
        if (result == null) {

            Logger.w("Connection error while querying server for purchases.");
            return null;

        }
        else
            Logger.w("fetchPurchases: " + result);


        /** Convert the String to a JSONArray */
        JSONArray jsonArray;
        try {

            // The response must be a JSON object holding a "products" array. Anything else returns
            // null at once, without another attempt.
            jsonArray = new JSONObject(result).getJSONArray("products");

        } catch (JSONException e) {

            /** Capture exception and log it in sentry */
            Sentry.captureException(e);
            e.printStackTrace();
            return null;

        }


        ArrayList<ServerPurchase> purchases = null;

        ObjectReader reader = JsonUtil.defaultMapper().reader(new TypeReference<ArrayList<ServerPurchase>>(){});
        if (reader == null)
            return null;

        // Only a null list from the reader leads to another attempt. Mapping errors return null,
        // and an empty array gives an empty list, which is returned as is.
        try {

            /** Try to read json into an ArrayList of ServerPurchases */
            purchases = reader.readValue(jsonArray.toString());

        } catch (JsonProcessingException e) {

            /** Capture exception and log it in sentry */
            Sentry.captureException(e);
            e.printStackTrace();
            return null;

        }

        if (purchases != null)
            return purchases;
        else
            return processRequest(tries + 1);

    }


    /**
     * Fetches an arraylist of purchase objects by requesting the server
     */
    private void fetchPurchases () {

        /** Get the arraylist of PurchaseObjects */
        ArrayList<ServerPurchase> purchases = processRequest();

        /** Set on Android Main Thread */
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // The listener always runs on the main thread and gets null whenever a step above failed,
        // so it must accept null.
        mainHandler.post(new Runnable() {
            @Override
            public void run () {

                responseListener.onServerPurchasesResponse(purchases);

            }
        });

    }


    /**
     * Runs the whole fetch on this worker thread, because the network call must stay off the main
     * thread.
     */
    @Override
    public void run () {

        fetchPurchases();

    }

}

package de.galvirix.subscription.communication.thread;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectReader;
import com.orhanobut.logger.Logger;

import de.galvirix.subscription.billing.product.ServerProductDetails;
import de.galvirix.subscription.billing.product.ServerProductsResponseListener;
import de.galvirix.subscription.communication.SubscriptionServerRequest;
import de.galvirix.subscription.constants.UrlConstants;
import de.galvirix.subscription.utils.JsonUtil;
import de.galvirix.subscription.utils.LogUtil;

import io.sentry.Sentry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.exception.OAuthException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for fetching server products
 *
 *
 */
public class FetchSubscriptionsThread extends Thread {

    /**
     * Receives the product list on the main thread, or null after a failure.
     */
    private ServerProductsResponseListener responseListener;


    /**
     * Constructor
     *
     * @param responseListener
     */
    public FetchSubscriptionsThread (ServerProductsResponseListener responseListener) {
        this.responseListener = responseListener;
    }


    /**
     * Tries a defined number of times to process the request
     *
     * @return An arraylist of ProductObjects
     */
    private ArrayList<ServerProductDetails> processRequest () {
        // Starts the count at zero. With the limit of four below, at most four requests are made
        // (tries 0 to 3).
        return processRequest(0);
    }


    /**
     * Processes the request to fetch the product objects, if no list could be
     * read try again for a defined number of times
     *
     * @param tries Number of tries already made
     * @return An arraylist of ProductObjects
     */
    private ArrayList<ServerProductDetails> processRequest (int tries) {

        /** Return null if the number of tries is above the threshold */
        if (tries >= 4)
            return null;

        String result = null;
        try {

            /** Get the response */
            result = SubscriptionServerRequest.getInstance().requestServerProducts(UrlConstants.REQUEST_SUBSCRIPTIONS);

        } catch (IOException e) {

            /** Capture exception and log it in sentry */
            Sentry.captureException(e);
            e.printStackTrace();
            LogUtil.logException(e, "requestServerProducts");

        } catch (OAuthException e) {

            /** Capture exception and log it in sentry */
            Sentry.captureException(e);
            e.printStackTrace();
            LogUtil.logException(e, "requestServerProducts");

        }

        // A connection or OAuth error ends the fetch with null and is not retried.
        if (result == null) {

            Logger.w("Connection error while querying server for products.");
            return null;

        }
        else
            Logger.w("fetchSubscriptions: " + result);


        /** Convert the String to a JSONArray */
        JSONArray jsonArray;
        try {

            // Products are read from the "products" array of a JSON object. Any other shape
            // returns null without another attempt.
            jsonArray = new JSONObject(result).getJSONArray("products");

        } catch (JSONException e) {

            /** Capture exception and log it in sentry */
            Sentry.captureException(e);
            e.printStackTrace();
            return null;

        }


        ArrayList<ServerProductDetails> products = null;
        ObjectReader reader = JsonUtil.defaultMapper().reader(new TypeReference<ArrayList<ServerProductDetails>>(){});
        if (reader == null)
            return null;

        // Mapping errors return null at once. An empty array is returned as an empty list, not
        // retried.
        try {

            /** Try to read json into an ArrayList of ServerProductDetails */
            products = reader.readValue(jsonArray.toString());

        } catch (JsonProcessingException e) {

            /** Capture exception and log it in sentry */
            Sentry.captureException(e);
            e.printStackTrace();
            return null;

        }

        // Only a null list from the reader causes another attempt, counted against the same limit.
        if (products != null)
            return products;
        else
            return processRequest(tries + 1);

    }


    /**
     * Fetches an arraylist of subscription objects by requesting the server
     */
    private void fetchSubscriptions () {


        /** Get the arraylist of ProductObjects */
        List<ServerProductDetails> products = processRequest();

        /** Set on Android Main Thread */
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // The listener runs on the main thread and must handle null whenever the fetch failed.
        mainHandler.post(new Runnable() {
            @Override
            public void run () {

                responseListener.onServerProductsResponse(products);

            }
        });

    }


    @Override
    public void run () {

        fetchSubscriptions();

    }

}

/*
 * Sends the subscription HTTP requests: the product list through an OAuth-signed POST, the user's
 * purchases through a Basic-authenticated GET, and purchase saves through a POST. Basic
 * credentials come from the user held by SubscriptionManager, with the email or the username as
 * login name depending on isUseEmail. Each request returns the response body as text from
 * readStream on status 200 and null otherwise, leaving JSON parsing to the caller. savePurchase
 * falls back to userUnavailale, which posts the same body without an Authorization header, when no
 * user or password is stored.
 */
package de.galvirix.subscription.communication;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.orhanobut.logger.Logger;

import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.subscription.model.GalvirixUser;

import io.sentry.Sentry;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthException;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionServerRequest {
    /**
     * Returns the single instance created lazily by the nested holder class.
     */
    public static SubscriptionServerRequest getInstance() {
        return SubscriptionServerRequestHolder.INSTANCE;
    }

    /**
     * Reads the stream as UTF-8 line by line and returns the text with a newline after each line,
     * so an empty body gives an empty string. The stream is not closed here.
     */
    private String readStream(InputStream is) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(is);
        StringBuilder sb = new StringBuilder();
        String line;
        BufferedReader reader = new BufferedReader(new InputStreamReader(bis, "UTF-8"), 32);
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }
        return sb.toString();
    }

    public String requestServerProducts(String url) throws IOException, OAuthException {
        HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        // Both timeouts are in milliseconds: 6,000,000 ms is 100 minutes.
        conn.setConnectTimeout(6000000);
        conn.setReadTimeout(6000000);
        conn.setDefaultUseCaches(false);
        // Redirects are not followed, so a 3xx answer ends in the null return below.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Content-Type", "application/json");
        // The vendor media type embeds the configured API identifier, e.g. identifier abc gives
        // application/vnd.abc.airport+json; version=1.
        conn.setRequestProperty("Accept", "application/vnd." + SubscriptionManager.getInstance().getSubscriptionConfiguration().getApiIdentifier() + ".airport+json; version=1");

        DefaultOAuthConsumer consumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
        // Signing adds an OAuth Authorization header to the connection, so it has to happen before
        // connect, after which request headers can no longer be set.
        consumer.sign(conn);

        conn.connect();

        OutputStream os = conn.getOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
        // The body is a fixed JSON object naming the client device and version; nothing from the
        // caller goes into it.
        String reqs = "{\"client_device\": \"android\",\"client_version\": \"2.5\"}";
        osw.write(reqs);
        osw.flush();
        osw.close();

        int responseCode = conn.getResponseCode();
        Logger.w("requestServerProducts: Response code: " + responseCode + " " + conn.getResponseMessage());

        if (responseCode == 200) {
            return readStream(conn.getInputStream());
        }

        conn.disconnect();
        return null;
    }

    /**
     * Returns null without a request when SubscriptionManager holds no user; otherwise the body on
     * status 200 and null for any other status.
     */
    public String requestServerPurchases(Context context, String url) throws IOException {
        if (SubscriptionManager.getInstance().getGalvirixUser() == null) {
            Logger.w("requestServerPurchases: GalvirixUser == null");
            return null;
        }

        String creds;
        // isUseEmail picks the login name: true sends email:password, false sends
        // username:password.
        if (SubscriptionManager.getInstance().getGalvirixUser().isUseEmail()) {
            creds = SubscriptionManager.getInstance().getGalvirixUser().getUserEmail(true) + ":" + SubscriptionManager.getInstance().getGalvirixUser().getUserPass(true);
        } else {
            creds = SubscriptionManager.getInstance().getGalvirixUser().getUserName(true) + ":" + SubscriptionManager.getInstance().getGalvirixUser().getUserPass(true);
        }

        // NO_WRAP keeps the encoded credentials on one line, as a header value requires.
        String base64 = Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

        // requesting server purchases
        URL urlCheck = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlCheck.openConnection());
        conn.setRequestProperty("Authorization", "Basic " + base64);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.connect();

        int responseCode = conn.getResponseCode();

        // known purchases were requested
        Logger.w("requestServerPurchases: Response code: " + responseCode + " " + conn.getResponseMessage());

        // SUCCESSFUL REQUEST OF PURCHASES
        if (responseCode == 200) {
            return readStream(conn.getInputStream());
        }

        return null;
    }

    /**
     * Posts the purchase with Basic authentication when a user with a password is stored,
     * otherwise hands it to userUnavailale. Returns the response body on status 200 and null for
     * any other code or when purchaseJson is not valid JSON.
     */
    public String savePurchase(Context context, String url, String purchaseJson) throws IOException {
        GalvirixUser galvirixUser = SubscriptionManager.getInstance().getGalvirixUser(context);
        if (galvirixUser != null && galvirixUser.getUserPass(false) != null) {
            String creds;
            if (SubscriptionManager.getInstance().getGalvirixUser().isUseEmail()) {
                creds = SubscriptionManager.getInstance().getGalvirixUser().getUserEmail(true) + ":" + galvirixUser.getUserPass(true);
            } else {
                creds = SubscriptionManager.getInstance().getGalvirixUser().getUserName(true) + ":" + galvirixUser.getUserPass(true);
            }
            String base64 = Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

            // posting purchase info to server
            URL postPurchase = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(postPurchase.openConnection());
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "Basic " + base64);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.connect();

            // parsing JSONObject from purchaseJSON string
            JSONObject jObj = null;
            try {
                jObj = new JSONObject(purchaseJson);
                // purchaseTime, purchaseState and autoRenewing are removed before posting; all
                // other keys of the purchase JSON are sent as given.
                jObj.remove("purchaseTime");
                jObj.remove("purchaseState");
                jObj.remove("autoRenewing");

            } catch (JSONException e) {
                Sentry.captureException(e);
                e.printStackTrace();
                return null;
            }

            Logger.w("Save Purchase Thread: JSONObject: " + jObj.toString());

            OutputStream os = conn.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(jObj.toString());
            osw.flush();
            osw.close();

            int responseCode = conn.getResponseCode();

            Logger.w("Save Purchase Thread: Response Code: " + responseCode);

            if (conn.getResponseCode() == 200) {
                return readStream(conn.getInputStream());
            }

        } else {
            Logger.w("Save Purchase Thread: userUnavailale");
            return userUnavailale(url, purchaseJson);
        }

        return null;
    }

    /**
     * Same request as the authenticated path of savePurchase but without an Authorization header:
     * it strips the same three keys, posts the rest and returns the body only on status 200.
     */
    private String userUnavailale(String url, String purchaseJson) throws IOException {
        Log.d("tvprotest", "userUnavailale: in");
        // posting purchase info to server
        URL postPurchase = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(postPurchase.openConnection());
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.connect();

        // parsing JSONObject from purchaseJSON string
        JSONObject jObj = null;
        try {
            jObj = new JSONObject(purchaseJson);
            jObj.remove("purchaseTime");
            jObj.remove("purchaseState");
            jObj.remove("autoRenewing");

        } catch (JSONException e) {
            Sentry.captureException(e);
            e.printStackTrace();
            return null;
        }

        Logger.w("Save Purchase Thread: JSONObject: " + jObj.toString());

        OutputStream os = conn.getOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
        osw.write(jObj.toString());
        osw.flush();
        osw.close();

        int responseCode = conn.getResponseCode();

        Logger.w("Save Purchase Thread: Response Code: " + responseCode);

        if (conn.getResponseCode() == 200) {
            return readStream(conn.getInputStream());
        }

        return null;
    }

    private static class SubscriptionServerRequestHolder {
        public static final SubscriptionServerRequest INSTANCE = new SubscriptionServerRequest();
    }
}

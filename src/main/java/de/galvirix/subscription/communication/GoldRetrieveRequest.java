/*
 * Logs a user in against the server with HTTP Basic authentication and turns the JSON reply into a
 * GalvirixUser. requestServer takes the pending name and password from SubscriptionManager and
 * sends them. On status 200 it reads the body through readGoldUserFromStream and readMessage,
 * stores the user with the password added, and returns a localized message. Every branch that
 * sends a request and gets a status clears the pending name and password afterwards.
 * requestConfirmation instead uses the stored user's email and password to ask for a confirmation
 * mail.
 */
package de.galvirix.subscription.communication;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import de.galvirix.subscription.R;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.subscription.constants.UrlConstants;
import de.galvirix.subscription.model.GalvirixUser;

import io.sentry.Sentry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GoldRetrieveRequest {
    private GoldRetrieveRequest() {
    }

    /**
     * Returns the single instance, created lazily by the holder class on first access; the private
     * constructor keeps others from making more.
     */
    public static GoldRetrieveRequest getInstance() {
        return GoldRetrieveRequestHolder.INSTANCE;
    }

    /**
     * Reads the whole stream as UTF-8 text, parses it as one JSON object and maps it to a user;
     * returns null for a null stream or when reading or JSON parsing fails, with the error sent to
     * Sentry. A non-null stream is closed in every case.
     */
    public GalvirixUser readGoldUserFromStream(InputStream is) {
        JSONObject message;
        StringBuilder sb = new StringBuilder();
        if (is != null) {
            try {
                // reading InputStream
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                // reading message from JSONStream
                message = new JSONObject(sb.toString());
                return readMessage(message);
            } catch (JSONException e) {
                Sentry.captureException(e);
            } catch (UnsupportedEncodingException e) {
                Sentry.captureException(e);
                e.printStackTrace();
            } catch (IOException e) {
                Sentry.captureException(e);
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception squish) {
                        // nothing to do
                    }
                }
            }
        }
        return null;
    }

    /**
     * Missing keys do not fail here: optInt gives 0, optString an empty string and optBoolean
     * false, so a reply without an email passes an empty string on.
     */
    private GalvirixUser readMessage(JSONObject message) {
        GalvirixUser galvirixUser = new GalvirixUser();
        galvirixUser.setUserServerID(message.optInt("id"));
        galvirixUser.setUserName(message.optString("username"), true);
        galvirixUser.setUserEmail(message.optString("email"), true);
        galvirixUser.setStatus(message.optBoolean("confirmed?"));
        galvirixUser.setVoucherCode(message.optString("personal_voucher_code"));
        galvirixUser.setGoldStatus(message.optString("flat_expiration_cache"));
        // useEmail becomes true only when the name typed for this login equals the email in the
        // reply, which tells later requests to send the email rather than the username.
        if (SubscriptionManager.getInstance().getTempName().equals(message.optString("email"))) {
            galvirixUser.setUseEmail(true);
        } else
            galvirixUser.setUseEmail(false);
        return galvirixUser;
    }

    /**
     * Returns false without any request when no user is stored; otherwise true only if the server
     * answers the confirmation-mail request with status 200.
     */
    public boolean requestConfirmation(Activity activity) throws IOException {
        GalvirixUser user = SubscriptionManager.getInstance().getGalvirixUser(activity);

        if (user == null) {
            return false;
        } else {
            String creds = user.getUserEmail(true) + ":" + user.getUserPass(true);
            // Flag 2 is Base64.NO_WRAP, which keeps line breaks out of the header value.
            String base64 = Base64.encodeToString(creds.getBytes(), 2);

            // requesting confirmation mail
            URL url = new URL(UrlConstants.REQUEST_CONFIRMATION_MAIL);
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setRequestProperty("Authorization", "Basic " + base64);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            int responseCode;
            // The finally block disconnects whether connect and getResponseCode succeed or throw;
            // on success the status is already saved in responseCode.
            try {
                conn.connect();
                responseCode = conn.getResponseCode();
            } finally {
                conn.disconnect();
            }
            if (responseCode == 200) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns an empty string and sends nothing when no name or password is pending; otherwise
     * returns a localized success or error message. IOExceptions from the connection propagate,
     * and in that case the pending values are not cleared.
     */
    public String requestServer(Context context, String url) throws IOException {
        String retrievalMessage = "";
        // requesting User for username or
        // e-mail & password combination
        if (SubscriptionManager.getInstance().getTempName() != null && SubscriptionManager.getInstance().getTempPass() != null) {
            String creds = SubscriptionManager.getInstance().getTempName() + ":" + SubscriptionManager.getInstance().getTempPass();
            String base64 = Base64.encodeToString(creds.getBytes(), 2);
            URL urlLogin = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlLogin.openConnection());
            conn.setRequestProperty("Authorization", "Basic " + base64);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.connect();

            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                // LOGIN
                InputStream is = conn.getInputStream();
                if (is != null) {
                    GalvirixUser galvirixUser = readGoldUserFromStream(is);
                    // A body that cannot be read or parsed yields no user, which is reported as an
                    // unknown login error.
                    if (galvirixUser == null) {
                        SubscriptionManager.getInstance().setTempUser(null);
                        SubscriptionManager.getInstance().setTempPass(null);
                        return context.getResources().getString(R.string.error_login_unknown);
                    }
                    // The password must be copied from the pending value before it is cleared
                    // below, since readMessage sets no password on the user.
                    galvirixUser.setUserPass(SubscriptionManager.getInstance().getTempPass(), true);
                    SubscriptionManager.getInstance().setUser(context, galvirixUser);
                    SubscriptionManager.getInstance().setTempUser(null);
                    SubscriptionManager.getInstance().setTempPass(null);
                    retrievalMessage = context.getResources().getString(R.string.success_galvirix_login);
                } else {
                    SubscriptionManager.getInstance().setTempUser(null);
                    SubscriptionManager.getInstance().setTempPass(null);
                    retrievalMessage = context.getResources().getString(R.string.success_galvirix_login);
                }

            } else if (responseCode == 401) {
                // wrong credentials
                SubscriptionManager.getInstance().setTempUser(null);
                SubscriptionManager.getInstance().setTempPass(null);
                retrievalMessage = context.getResources().getString(R.string.error_login_credentials);
            } else {
                SubscriptionManager.getInstance().setTempUser(null);
                SubscriptionManager.getInstance().setTempPass(null);
                retrievalMessage = context.getResources().getString(R.string.error_login_unknown);
            }
        }
        return retrievalMessage;
    }

    private static class GoldRetrieveRequestHolder {
        public static final GoldRetrieveRequest INSTANCE = new GoldRetrieveRequest();

    }
}

/*
 * Asks the server to reset a password by sending a GET to a given URL and maps the status code to
 * a localized message. One shared instance is reached through getInstance, and IOExceptions from
 * the connection go to the caller.
 */
package de.galvirix.subscription.communication;

import android.app.Activity;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import de.galvirix.subscription.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestPasswordReset {
    private RequestPasswordReset() {
    }

    public static RequestPasswordReset getInstance() {
        return GoldRetrieveRequestHolder.INSTANCE;
    }

    public String requestServer(Activity activity, String url) throws IOException {
        String retrievalMessage = "";
        // replace possible whitespace in the url
        String urlStr = url;
        // Only spaces are encoded, e.g. "a b" becomes "a%20b"; any other character is passed to
        // URL unchanged.
        urlStr = urlStr.replace(" ", "%20");
        URL urlResetPassword = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlResetPassword.openConnection());
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.connect();

        int responseCode = conn.getResponseCode();
        // Only status 200 gives the success message; 404 and every other code give the same error
        // message.
        if (responseCode == 200) {
            retrievalMessage = activity.getResources().getString(R.string.success_reset_password_action);
        } else if (responseCode == 404) {
            retrievalMessage = activity.getResources().getString(R.string.error_reset_password_action);
        } else {
            retrievalMessage = activity.getResources().getString(R.string.error_reset_password_action);
        }

        return retrievalMessage;
    }

    private static class GoldRetrieveRequestHolder {
        public static final RequestPasswordReset INSTANCE = new RequestPasswordReset();

    }
}

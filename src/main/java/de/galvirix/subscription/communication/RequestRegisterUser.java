/*
 * Registers a new account by POSTing the email and password as a JSON body and turns the response
 * status into a localized message. On success the credentials are stored as SubscriptionManager's
 * pending name and password and a GoldLoginThread is started, and the message is returned without
 * waiting for that thread. A conflict and a bad request get their own messages, and the error body
 * of a bad request is searched to tell a too-short password from other problems.
 */
package de.galvirix.subscription.communication;

import android.app.Activity;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import de.galvirix.subscription.R;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.subscription.communication.thread.GoldLoginThread;

import io.sentry.Sentry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestRegisterUser {

    protected OAuthConsumer consumer;
    protected OAuthProvider provider;

    /**
     * Returns the single instance held by the nested holder class; this class declares no
     * constructor of its own.
     */
    public static RequestRegisterUser getInstance() {
        return GoldRetrieveRequestHolder.INSTANCE;
    }

    /**
     * Every status code maps to one of four localized messages; connection, write or read failures
     * are thrown as IOException.
     */
    public String requestRegister(Activity activity, String url, String email, String password) throws IOException {
        String retrievalMessage = "";
        // registering user at server
        URL urlRegisterUser = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlRegisterUser.openConnection());

        // Content-Type must be set to json
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestMethod("POST");
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.connect();

        // writing POST request body
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("email", email);
            jObj.put("password", password);
        } catch (JSONException e) {
            Sentry.captureException(e);
            e.printStackTrace();
        }

        OutputStream os = conn.getOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
        osw.write(jObj.toString());
        osw.flush();
        // Closing the writer also closes the connection's output stream, ending the request body
        // before the status is read.
        osw.close();

        int responseCode = conn.getResponseCode();
        if (responseCode == 200) {
            // REGISTER SUCCESS
            SubscriptionManager.getInstance().setTempUser(email);
            SubscriptionManager.getInstance().setTempPass(password);
            new GoldLoginThread(activity, null).start();
            retrievalMessage = activity.getResources().getString(R.string.success_signup);
        } else if (responseCode == 409) {
            // CONFLICT
            retrievalMessage = activity.getResources().getString(R.string.error_register_conflict);
        } else if (responseCode == 400) {
            // BAD REQUEST
            StringBuffer buffer = new StringBuffer();
            // getErrorStream can return null when there is no error body; the buffer then stays
            // empty and the generic bad-request message is used.
            InputStream errorStream = conn.getErrorStream();
            if (errorStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line + "\n");
                    }
                } finally {
                    reader.close();
                }
            }
            conn.disconnect();
            if (!buffer.toString().isEmpty()) {
                // Any 400 body containing the text min_password_length is shown as a too-short
                // password; every other non-empty body gets the generic bad-request message.
                if (buffer.toString().contains("min_password_length")) {
                    retrievalMessage = activity.getResources().getString(R.string.error_password_short);
                } else {
                    retrievalMessage = activity.getResources().getString(R.string.error_register_bad_request);
                }
            } else {
                retrievalMessage = activity.getResources().getString(R.string.error_register_bad_request);
            }

        } else {
            // EVERYTHING ELSE
            retrievalMessage = activity.getResources().getString(R.string.error_register_bad_request);
        }

        return retrievalMessage;
    }

    private static class GoldRetrieveRequestHolder {
        public static final RequestRegisterUser INSTANCE = new RequestRegisterUser();

    }
}

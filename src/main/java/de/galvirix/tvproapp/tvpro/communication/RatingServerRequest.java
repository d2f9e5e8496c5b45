package de.galvirix.tvproapp.tvpro.communication;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import org.json.JSONArray;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Base of the rating, channel-mapping and user-ID requests. Each call opens its own connection
 * and returns the body on 200, null otherwise.
 */
public class RatingServerRequest {

	/**
	 * POSTs the channel short names as a JSON array and returns the JSON ChannelMap[] body.
	 */
	protected String requestChannelMapping(List<String> localChannelShortNames, String url) {
		return request(url, "POST", new JSONArray(localChannelShortNames).toString());
	}

	protected String requestServerGet(String url, Activity activity) {
		return request(url, "GET", null);
	}

	/**
	 * POSTs an empty body to the given URL (callers pass the URL, e.g. REQUEST_USERID) and
	 * returns the JSON body, e.g. {"userid": ...}.
	 */
	protected String requestServerPost(String url) {
		return request(url, "POST", "");
	}

	/**
	 * A null body sends no body; otherwise it is sent as UTF-8 JSON.
	 */
	private String request(String url, String method, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
			conn.setRequestMethod(method);
			conn.setRequestProperty("Accept", "application/json");
			conn.setUseCaches(false);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (body != null) {
				byte[] bytes = body.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream os = conn.getOutputStream();
				os.write(bytes);
				os.close();
			}
			int responseCode = conn.getResponseCode();
			if (responseCode == 200) {
				return TVShowServerRequest.readStream(conn);
			}
			Log.d("tvprotest", method + " " + url + ": " + responseCode);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}
}

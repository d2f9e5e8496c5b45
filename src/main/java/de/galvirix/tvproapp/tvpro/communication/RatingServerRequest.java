package de.galvirix.tvproapp.tvpro.communication;

import android.app.Activity;

import org.json.JSONArray;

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
		return TVShowServerRequest.request(url, "POST", new JSONArray(localChannelShortNames).toString(), false);
	}

	protected String requestServerGet(String url, Activity activity) {
		return TVShowServerRequest.request(url, "GET", null, false);
	}

	/**
	 * POSTs an empty body to the given URL (callers pass the URL, e.g. REQUEST_USERID) and
	 * returns the JSON body, e.g. {"userid": ...}.
	 */
	protected String requestServerPost(String url) {
		return TVShowServerRequest.request(url, "POST", "", false);
	}
}

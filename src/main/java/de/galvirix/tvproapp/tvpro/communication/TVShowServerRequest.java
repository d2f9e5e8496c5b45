package de.galvirix.tvproapp.tvpro.communication;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Base of the programme-guide requests: plain HTTP GETs whose body is handed back as a string.
 */
public class TVShowServerRequest {

	/**
	 * The start of the TV day computed by the last getDate call.
	 */
	protected Date fetchdate;

	/**
	 * Runs fetch for one channel; meant to be passed to an executor.
	 */
	public class FetchThread extends Thread {

		private final Activity activity;
		private final String url;
		private final CopyOnWriteArrayList<TVShowToday> shows;
		private final Channel channel;

		public FetchThread(Activity activity, String url, CopyOnWriteArrayList<TVShowToday> shows, Channel channel) {
			this.activity = activity;
			this.url = url;
			this.shows = shows;
			this.channel = channel;
		}

		@Override
		public void run() {
			fetch(activity, url, shows, channel);
		}
	}

	/**
	 * Fetches one channel's shows into the shared list. Only the requests that fetch per channel
	 * override it.
	 */
	protected void fetch(Activity activity, String url, CopyOnWriteArrayList<TVShowToday> shows, Channel channel) {
	}

	/**
	 * GETs the URL. Returns the body on 200 and null on any other reply or error. useCaches lets
	 * the connection answer from the HTTP cache; only the magazine layout, which the client also
	 * keeps as a file, allows it.
	 */
	protected String requestServer(Context context, String url, boolean useCaches) {
		return request(url, "GET", null, useCaches);
	}

	/**
	 * Sends the request, also for the rating requests: a null body sends none, any other goes as
	 * UTF-8 JSON. Returns the body on 200 and null on any other reply or error.
	 */
	static String request(String url, String method, String body, boolean useCaches) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
			conn.setRequestMethod(method);
			conn.setRequestProperty("Accept", "application/json");
			conn.setUseCaches(useCaches);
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
				return readStream(conn);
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

	/**
	 * Reads the whole body as UTF-8, ending every line with "\n".
	 */
	private static String readStream(HttpURLConnection conn) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}

	/**
	 * baseUrl + channel ID + "/sendungen/tvdatum/" + date.
	 */
	protected String processURL(String baseUrl, String date, Channel channel) {
		return baseUrl + channel.getID() + "/sendungen/tvdatum/" + date;
	}

	/**
	 * The start of the current TV day, 05:01 local time with the current seconds and
	 * milliseconds (before 05:01 it is the previous day's), stored in fetchdate and returned as
	 * "yyyy-MM-dd'T'HH:mm:ss.SSSZZ", e.g. 2024-05-03T05:01:37.512+02:00.
	 */
	protected String getDate() {
		Date now = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		cal.set(Calendar.HOUR_OF_DAY, 5);
		cal.set(Calendar.MINUTE, 1);
		if (now.before(cal.getTime())) {
			cal.add(Calendar.DAY_OF_YEAR, -1);
		}
		fetchdate = cal.getTime();
		return new DateTime(fetchdate).toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ"));
	}

	/**
	 * Waits at most 60 seconds for the submitted tasks, then interrupts those still running.
	 */
	protected void shutdownAndAwaitTermination(ExecutorService pool) {
		pool.shutdown(); // Disable new tasks from being submitted
		try {
			// Wait a while for existing tasks to terminate
			if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
				pool.shutdownNow(); // Cancel currently executing tasks
			}
		} catch (InterruptedException ie) {
			// (Re-)Cancel if current thread also interrupted
			pool.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Copies the list fields (ID, name, types, genre, start, duration, teaser, provider, sender
	 * ID, tipp flags, last update). The watch and server-update flags only go from false to
	 * true, so a fresh copy does not clear a stored mark. Detail fields are left to
	 * TVProFragmentsUtil.copyShowDetails.
	 */
	public static void copyShowData(TVShowBase from, TVShowBase to) {
		to.setShowServerID(from.getShowServerID());
		to.setShowName(from.getShowName());
		to.setShowType(from.getShowType());
		to.setShowTypeOther(from.getShowTypeOther());
		to.setGenre(from.getGenre());
		to.setShowStat(from.getShowStatus());
		to.setDuration(from.getDuration());
		to.setTeaserURL(from.getTeaserURL());
		to.setShowProvider(from.getShowProvider());
		to.setSenderID(from.getSenderID());
		to.setProTipp(from.isProTipp());
		to.setTagesTipp(from.isTagesTipp());
		if (from.getLastUpdated() != null) {
			// The setter takes the JSON text form, which keeps whole seconds.
			to.setLastUpdated(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(from.getLastUpdated()));
		}
		if (from.isToWatch()) {
			to.setWatch(true);
		}
		if (from.isServerWatchListUpdated()) {
			to.setServerWatchListUpdated(true);
		}
	}
}

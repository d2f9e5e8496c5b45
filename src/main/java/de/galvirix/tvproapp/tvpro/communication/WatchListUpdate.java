package de.galvirix.tvproapp.tvpro.communication;

/**
 * Tells the server that a show was put on a watch list, which raises the count it reports as
 * WatchlistCount in the user tipps.
 */
public class WatchListUpdate extends RatingServerRequest {

	private WatchListUpdate() {
	}

	public static WatchListUpdate getInstance() {
		return WatchListUpdateHolder.INSTANCE;
	}

	private static class WatchListUpdateHolder {
		public static final WatchListUpdate INSTANCE = new WatchListUpdate();
	}

	/**
	 * POSTs an empty body to url (WATCHLIST_UPDATE + show ID); the answer is not needed.
	 */
	public void incrementWatchListCount(String url) {
		requestServerPost(url);
	}
}

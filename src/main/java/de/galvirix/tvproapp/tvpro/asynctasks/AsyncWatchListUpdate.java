/*
 * Reports a watch-list increment by appending the first parameter, a show ID, to the update URL.
 */
package de.galvirix.tvproapp.tvpro.asynctasks;

import android.os.AsyncTask;

import de.galvirix.tvproapp.tvpro.communication.WatchListUpdate;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;

public class AsyncWatchListUpdate extends AsyncTask<Integer, Void, Void> {

	@Override
	protected Void doInBackground(Integer... params) {
		WatchListUpdate.getInstance().incrementWatchListCount(
				UrlConstants.WATCHLIST_UPDATE + params[0]);
		return null;
	}

}

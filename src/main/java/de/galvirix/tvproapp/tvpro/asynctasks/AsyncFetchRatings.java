/*
 * Requests ratings for the given channels in the background and, on the UI thread, stores whether
 * this succeeded in TVProSharedDataHolder. On success the main activity refreshes with status 4;
 * isFinished reports when this has run.
 */
package de.galvirix.tvproapp.tvpro.asynctasks;

import android.os.AsyncTask;

import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.communication.FetchChannelRatings;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.model.ChannelMap;

import java.util.List;

public class AsyncFetchRatings extends AsyncTask<Void, Void, Boolean> {

	private TVProMainActivity activity;
	private List<ChannelMap> channelMap;

	private boolean finished;

	public AsyncFetchRatings(TVProMainActivity activity,
			List<ChannelMap> channelMap) {
		this.activity = activity;
		this.channelMap = channelMap;
	}

	@Override
	protected Boolean doInBackground(Void... arg) {
		// The flag is reset before the request, so it stays false while the request runs.
		TVProSharedDataHolder.getInstance().setRatingUpdated(false);
		return FetchChannelRatings.getInstance().requestRating(
				activity, UrlConstants.REQUEST_CHANNEL_RATING_DE, channelMap);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		TVProSharedDataHolder.getInstance().setRatingUpdated(result);
		if (result) {
			if (activity != null && activity instanceof TVProMainActivity) {
				activity.refreshCurrentStatus(4);
			}
		}

		// Set only after the flag is stored, so a true isFinished means the holder reflects this
		// run.
		finished = true;
		activity = null;
	}

	public boolean isFinished() {
		return finished;
	}
}

package de.galvirix.tvproapp.tvpro.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;

import de.galvirix.tvproapp.tvpro.communication.FetchProgramForToday;
import de.galvirix.tvproapp.tvpro.communication.FetchUpdateShows;
import de.galvirix.tvproapp.tvpro.communication.thread.FetchTodaysShowThread;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.items.Channel;

import java.util.List;

/**
 * Runs three fetches for today in order on the background thread: the channel list, the shows for
 * those channels, then the details for today.
 */
public class AsyncUpdateTodaysShow extends AsyncTask<Void, Void, Void> {

	private final Activity activity;

	private boolean finished;

	public AsyncUpdateTodaysShow(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... arg) {
		// The channel list is built first because the show request needs it.
		List<Channel> channels = FetchTodaysShowThread.getChannelsPlus(activity);

		FetchUpdateShows.getInstance().getShowsForToday(activity,
				UrlConstants.GET_PROGRAMS_FOR_THE_DAY,
				channels);

		FetchProgramForToday.getInstance().fetchDetailsForToday(activity);

		// Set at the end of the background work, since this task has no onPostExecute.
		finished = true;

		return null;
	}


	public boolean isFinished() {
		return finished;
	}
}

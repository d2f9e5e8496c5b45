/*
 * Fetches the user tips in the background and records their availability in TVProSharedDataHolder.
 * On success the main activity refreshes with status 6; isFinished turns true after onPostExecute.
 */
package de.galvirix.tvproapp.tvpro.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;

import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.communication.FetchUserTipps;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;

public class AsyncFetchUserTipps extends AsyncTask<Void, Void, Boolean> {

	private Activity activity;
	
	private boolean finished;

	public AsyncFetchUserTipps(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... arg) {
		boolean available = FetchUserTipps.getInstance().getUserTipps(
				activity,
				UrlConstants.GET_USER_TIPPS);
		// The holder is written on the background thread, before onPostExecute runs.
		TVProSharedDataHolder.getInstance().setUserTippsAvailable(available);
		return available;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			if (activity != null && activity instanceof TVProMainActivity) {
				((TVProMainActivity) activity).refreshCurrentStatus(6);
			}
		}
		finished = true;
		
		activity = null;		
	}	
	
	public boolean isFinished() {
		return finished;
	}
}

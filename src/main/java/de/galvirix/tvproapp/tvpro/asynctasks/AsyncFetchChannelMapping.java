/*
 * Loads the channel mapping off the UI thread, then on the UI thread stores a non-empty result in
 * TVProSharedDataHolder, marks the mapping as available and asks the main activity to refresh with
 * status 0. A null or empty result marks the mapping as unavailable.
 */
package de.galvirix.tvproapp.tvpro.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;

import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.communication.FetchChannelMapping;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.model.ChannelMap;

import java.util.ArrayList;

public class AsyncFetchChannelMapping extends
        AsyncTask<Void, Void, ArrayList<ChannelMap>> {

    private Activity activity;

    public AsyncFetchChannelMapping(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected ArrayList<ChannelMap> doInBackground(Void... arg) {
        return FetchChannelMapping.getInstance().fetchChannelMapping(activity,
                UrlConstants.REQUEST_CHANNELMAPPING);
    }

    @Override
    protected void onPostExecute(ArrayList<ChannelMap> result) {
        // A usable result only replaces the stored mapping when the activity is a
        // TVProMainActivity; with any other activity neither branch runs and the holder keeps its
        // old state.
        if ((result != null && !result.isEmpty())
                && (activity != null && activity instanceof TVProMainActivity)) {
            // The list held so far is emptied before the new one is set.
            TVProSharedDataHolder.getInstance().getChannelMap().clear();
            TVProSharedDataHolder.getInstance().setChannelMap(result);
            TVProSharedDataHolder.getInstance().setChannelMappingAvailable(true);
            ((TVProMainActivity) activity).refreshCurrentStatus(0);
        } else if (result == null || result.isEmpty()) {
            TVProSharedDataHolder.getInstance().setChannelMappingAvailable(
                    false);
        }
        // Dropping the reference stops the finished task from holding the activity.
        activity = null;
    }

}

/*
 * Loads the program listing for one selected date. When preferences mark the date as cached,
 * upcoming shows are read from the database for a broadcast-day window. If the date is not cached,
 * or that window holds no shows, the server is asked instead. If a date-selection fragment was set
 * before start, the found shows are published to TVProSharedDataHolder and the fragment's switch
 * is set on the UI thread. On success, the day's details are fetched afterwards on this same
 * thread.
 */
package de.galvirix.tvproapp.tvpro.communication.thread;

import android.app.Activity;
import android.util.Log;

import de.galvirix.tvproapp.tvpro.communication.FetchProgramForXDay;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.fragments.settings.ShowFutureListFragment;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.model.TVShowUpcoming;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FetchProgramsForXDayThread extends Thread {

    /**
     * A null list is replaced by Channel.getChannels on the first server request.
     */
    private List<Channel> channels;
    private final Activity activity;
    private final Date date;
    /**
     * Optional, and it must be set through setDateSelectionfragment before start() to have any
     * effect.
     */
    private ShowFutureListFragment dateSelectionfragment;

    public FetchProgramsForXDayThread(Activity activity, List<Channel> channels, Date date) {
        this.activity = activity;
        this.channels = channels;
        this.date = date;
    }

    private Boolean getData() {

        ArrayList<TVShowUpcoming> showDB = null;

        if (TVProPreferenceUtil.isCached(date, activity)) {

            // The window runs from 03:00 on the date to 04:59 on the next day. For example, 10
            // March 14:20 gives 10 March 03:00:00 to 11 March 04:59:00. Milliseconds carry over
            // from date.
            Calendar upperDateToCompare = Calendar.getInstance();
            upperDateToCompare.setTimeInMillis(date.getTime());
            upperDateToCompare.add(Calendar.DATE, 1);
            upperDateToCompare.set(Calendar.HOUR_OF_DAY, 4);
            upperDateToCompare.set(Calendar.MINUTE, 59);
            upperDateToCompare.set(Calendar.SECOND, 0);

            Calendar lowerDateToCompare = Calendar.getInstance();
            lowerDateToCompare.setTimeInMillis(date.getTime());
            lowerDateToCompare.set(Calendar.HOUR_OF_DAY, 3);
            lowerDateToCompare.set(Calendar.MINUTE, 0);
            lowerDateToCompare.set(Calendar.SECOND, 0);
            long startTime = System.currentTimeMillis();
            showDB = TVProDBUtil.findUpcomingShowInDateRange(activity, lowerDateToCompare.getTime(), upperDateToCompare.getTime());
            long stopTime = System.currentTimeMillis();
            long deltaTime = stopTime - startTime;
            Log.d("tvprotestdb", "FetchProgramsForXDayThread: findUpcomingShowInDateRange: " + deltaTime);

            // A new list is built, so the holder receives a list separate from the one returned by
            // the database query.
            ArrayList<TVShowUpcoming> todaysShows = new ArrayList<TVShowUpcoming>();
            if (showDB != null && !showDB.isEmpty()) {
                todaysShows.addAll(showDB);
            }

            if (!todaysShows.isEmpty()) {
                // Shows are published only for a fragment, but the method returns true either way.
                if (dateSelectionfragment != null) {
                    TVProSharedDataHolder.getInstance().setUpcomingShows(todaysShows);
                }
                // cache valid and we have shows in db so return
                return true;
            }
            // The date is flagged as cached but the window is empty, so the method falls back to
            // the server.
            return requestServer(date);

        } else {
            return requestServer(date);
        }
    }

    /**
     * Only params[0] is read, and both callers pass exactly one date.
     */
    private boolean requestServer(Date... params) {
        FetchProgramForXDay thread = new FetchProgramForXDay();
        if (channels == null) {
            channels = Channel.getChannels(activity);
        }
        CopyOnWriteArrayList<TVShowUpcoming> receivedShows = thread.getShowsForXDay(activity, UrlConstants.GET_PROGRAMS_FOR_THE_DAY, params[0], channels);
        // A null or empty reply counts as failure.
        if (receivedShows != null && !receivedShows.isEmpty()) {
            // we got shows from the server
            if (dateSelectionfragment != null) {
                ArrayList<TVShowUpcoming> todaysShows = new ArrayList<TVShowUpcoming>();
                todaysShows.addAll(receivedShows);
                TVProSharedDataHolder.getInstance().setUpcomingShows(todaysShows);
            }
            return true;
        }
        // we did not get any shows
        return false;
    }

    @Override
    public void run() {
        // getData runs on this worker thread. setSwitch is posted through runOnUiThread, which is
        // why the result is captured as final for the Runnable.
        final Boolean result = getData();
        if (dateSelectionfragment != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dateSelectionfragment.setSwitch(result);
                }
            });
        }
        // getData returns true or the boolean from requestServer, so unboxing result never meets
        // null.
        if (result) {
            FetchProgramForXDay thread = new FetchProgramForXDay();
            thread.fetchDetailsForXDay(activity);
        }
    }

    public void setDateSelectionfragment(ShowFutureListFragment dateSelectionfragment) {
        this.dateSelectionfragment = dateSelectionfragment;
    }
}

package de.galvirix.tvproapp.tvpro.communication.thread;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.CursorIndexOutOfBoundsException;
import android.util.Log;
import android.util.SparseArray;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.TVProSplashScreenActivity;
import de.galvirix.tvproapp.tvpro.communication.FetchProgramForToday;
import de.galvirix.tvproapp.tvpro.communication.TVShowServerRequest;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.model.ShowProvider;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.model.TVShowUpcoming;
import de.galvirix.tvproapp.tvpro.model.migrator.TVProModelMigratorHolder;
import de.galvirix.tvproapp.tvpro.multimedia.TVProImage;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import de.galvirix.tvproapp.tvpro.utils.FirebaseUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Produces today's show list and publishes it through TVProSharedDataHolder. When appStateInit is
 * false, run asks the server directly. When it is true, getData first reads upcoming shows from
 * the database for the current broadcast day and converts them to TVShowToday. It returns those
 * shows directly only for the splash screen. For any other activity, or when the database is
 * empty, it still fetches from the server. Each time data is taken as the result, the TVShowToday
 * table is emptied and persistPending is set, and that flag selects the status code sent to the
 * splash screen.
 */
public class FetchTodaysShowThread extends Thread {

    private List<Channel> channels;
    private Activity activity;
    private final boolean appStateInit;
    /**
     * Set on this worker thread and read later inside the Runnable posted to the UI thread.
     */
    private boolean persistPending;
    /**
     * Static, so it is shared by all instances and overwritten by every getChannelsPlus call with
     * the ids from R.array.virtual_channels.
     */
    private static int[] intArray;

    public FetchTodaysShowThread(Activity activity, List<Channel> channels, boolean init) {
        this.activity = activity;
        this.channels = channels;
        appStateInit = init;
    }

    /**
     * Adds virtual channels to the list returned by Channel.getChannels. When stored providers
     * exist, it adds a Channel for each virtual provider that has a non-null stream provider short
     * name. When none exist, it adds the channels from getAllChannels whose ids appear in the
     * resource array, in the array's order.
     */
    public static List<Channel> getChannelsPlus(Activity actv) {
        Resources res = actv.getResources();
        intArray = res.getIntArray(R.array.virtual_channels);
        List<Channel> tvproChannels = Channel.getChannels(actv);
        final ArrayList<ShowProvider> providers = new ArrayList<ShowProvider>();
        CloseableIterator<ShowProvider> sendersIter = null;
        try {
            Dao<ShowProvider, Integer> showProvDao = TVProDBUtil.getDBHelper(actv).getSendersDAO();
            sendersIter = showProvDao.iterator();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (sendersIter != null) {
            try {
                while (sendersIter.hasNext()) {
                    ShowProvider prov = sendersIter.next();
                    providers.add(prov);
                }
            } catch (CursorIndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                try {
                    sendersIter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!providers.isEmpty()) {
            for (ShowProvider provider : providers) {
                if (provider.isVirtual() && provider.getStreamProviderShort() != null) {
                    Channel ch = new Channel(provider);
                    tvproChannels.add(ch);
                }
            }
        } else {
            List<Channel> allch = Channel.getAllChannels(actv);
            // Lookup by channel id. Resource ids with no matching channel are skipped, and with
            // duplicate ids the later channel wins.
            SparseArray<Channel> tm = new SparseArray<Channel>(allch.size());
            for (Channel ch : allch) {
                tm.put(ch.getID(), ch);
            }
            for (final int chId : intArray) {
                Channel ch = tm.get(chId);
                if (ch != null) {
                    tvproChannels.add(ch);
                }
            }
        }
        return tvproChannels;
    }

    /**
     * Resets showsAvailable to false first, so the holder reports no shows unless
     * quickProcessOffline succeeds. Returns null when the window is empty, when activity is null,
     * or when no stored show starts later.
     */
    public static ArrayList<TVShowToday> getLocalHelper(Activity activity) {
        TVProSharedDataHolder.getInstance().setShowsAvailable(false);
        ArrayList<TVShowToday> todayRes = null;
        Calendar upper = Calendar.getInstance();
        Calendar lower = Calendar.getInstance();
        // Before 05:00 the broadcast day began yesterday. At 02:30 on 11 March the window is 10
        // March 04:59 to 11 March 04:59. At 14:00 on 11 March it is 11 March 04:59 to 12 March
        // 04:59. Milliseconds carry over from the current time.
        if (lower.get(Calendar.HOUR_OF_DAY) < 5) {
            // before 5 am: range from yesterday 4:59 to today 4:59
            lower.add(Calendar.DATE, -1);
            lower.set(Calendar.HOUR_OF_DAY, 4);
            lower.set(Calendar.MINUTE, 59);
            lower.set(Calendar.SECOND, 0);
            upper.set(Calendar.HOUR_OF_DAY, 4);
            upper.set(Calendar.MINUTE, 59);
            upper.set(Calendar.SECOND, 0);
        } else {
            // otherwise: range from today 4:59 to tomorrow 4:59
            lower.set(Calendar.HOUR_OF_DAY, 4);
            lower.set(Calendar.MINUTE, 59);
            lower.set(Calendar.SECOND, 0);
            upper.add(Calendar.DATE, 1);
            upper.set(Calendar.HOUR_OF_DAY, 4);
            upper.set(Calendar.MINUTE, 59);
            upper.set(Calendar.SECOND, 0);
        }
        FirebaseUtil.startTrace("fetch_shows_db");
        long startTime = System.currentTimeMillis();
        ArrayList<TVShowToday> showDB = TVProDBUtil.findShowInDateRange(activity, lower.getTime(), upper.getTime());
        long stopTime = System.currentTimeMillis();
        long deltaTime = stopTime - startTime;
        Log.d("tvprotestdb", "FetchTodaysShowThread: findShowInDateRange: " + deltaTime);
        FirebaseUtil.stopTrace("fetch_shows_db");
        if (showDB != null && !showDB.isEmpty()) {
            if (activity != null) {
                // Stored rows are used only if at least one show passes isShowStartingLater, so a
                // day whose shows all fail that check yields null.
                if (containsValidShows(showDB)) {
                    todayRes = quickProcessOffline(showDB, activity);
                    TVProModelMigratorHolder mig = TVProModelMigratorHolder.getInstance();
                    mig.updateSendersList(activity);
                }
            }
        }
        return todayRes;
    }

    private static boolean containsValidShows(ArrayList<TVShowToday> shows) {
        for (TVShowToday show : shows) {
            if (TVProDateTimeUtil.isShowStartingLater(show)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if any saved log entry parses as yyyy-MM-dd HH:mm:ss and falls on the current
     * day. Entries that do not parse are skipped, and an empty set gives false.
     */
    public static boolean getUpdateLog(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("TV_PRO_PREFS", Context.MODE_PRIVATE);
        Set<String> allDates = TVProPreferenceUtil.getAllSaveLogs(prefs);
        for (String date : allDates) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
                Date b = format.parse(date);
                if (TVProDateTimeUtil.isSameDay(b, new Date())) {
                    return true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Copies every show into a new list and collects tips: pro tips, daily tips and shows of
     * virtual providers. The tip list is published only when non-empty, so the holder keeps its
     * earlier tips when no show qualifies. The full list is always published and marked available.
     */
    private static ArrayList<TVShowToday> quickProcessOffline(List<TVShowToday> shows, final Activity activity) {
        ArrayList<TVShowToday> todaysShows = new ArrayList<TVShowToday>();
        ArrayList<TVShowToday> todaysShowsTipp = new ArrayList<TVShowToday>();
        for (final TVShowToday show : shows) {
            todaysShows.add(show);
            if (show.isProTipp() || show.isTagesTipp() || (show.getShowProvider() != null && show.getShowProvider().isVirtual())) {
                todaysShowsTipp.add(show);
            }
        }
        if (!todaysShowsTipp.isEmpty()) {
            TVProSharedDataHolder.getInstance().setTippsShows(todaysShowsTipp);
            TVProSharedDataHolder.getInstance().setTippsAvailable(true);
        }
        TVProSharedDataHolder.getInstance().setTodaysShow(todaysShows);
        TVProSharedDataHolder.getInstance().setShowsAvailable(true);
        return todaysShows;
    }

    /**
     * Clears the disk image cache, then downloads today's shows. On a non-empty reply it publishes
     * them, updates the senders list, empties the TVShowToday table and sets persistPending. On a
     * null or empty reply it returns null and leaves the table untouched. The trace is stopped on
     * both paths.
     */
    private CopyOnWriteArrayList<TVShowToday> fetchNewShows() {
        FirebaseUtil.startTrace("fetch_shows_server");
        TVProImage.getImageCache(activity).clearDisk();
        CopyOnWriteArrayList<TVShowToday> receivedShows;
        long startTime = System.currentTimeMillis();
        receivedShows = FetchProgramForToday.getInstance().getShowsForToday(activity, UrlConstants.GET_PROGRAMS_FOR_THE_DAY, channels);
        long stopTime = System.currentTimeMillis();
        long deltaTime = stopTime - startTime;
        Log.d("tvprotestdb", "FetchTodaysShowThread: fetchNewShows: " + deltaTime);
        if (receivedShows != null && !receivedShows.isEmpty()) {
            if (activity != null) {
                quickProcessOffline(receivedShows, activity);
                TVProModelMigratorHolder mig = TVProModelMigratorHolder.getInstance();
                mig.updateSendersList(activity);
            }
            // The table is emptied after publishing, and the flag set next later selects status
            // code 7685 for the splash screen.
            TVProDBUtil.getDBHelper(activity).clearSelectedTables(TVShowToday.class);
            persistPending = true;
            FirebaseUtil.stopTrace("fetch_shows_server");
            return receivedShows;
        } else {
            // we did not get any shows
            FirebaseUtil.stopTrace("fetch_shows_server");
            return null;
        }
    }

    /**
     * The database rows are published before deciding whether to also ask the server. For any
     * activity other than the splash screen, a failed server request makes this return null even
     * though the database shows were already published.
     */
    protected CopyOnWriteArrayList<TVShowToday> getData() {
        FirebaseUtil.startTrace("fetch_shows_db_alternate");
        TVProImage.getImageCache(activity).clearDisk();

        // Only this path fills a null channel list with virtual channels. When run calls
        // fetchNewShows directly, channels is passed on as it was given.
        if (channels == null) {
            channels = getChannelsPlus(this.activity);
        }

        // Builds the same 04:59-to-04:59 window as getLocalHelper.
        Calendar upper = Calendar.getInstance();
        Calendar lower = Calendar.getInstance();
        if (lower.get(Calendar.HOUR_OF_DAY) < 5) {
            // before 5 am: range from yesterday 4:59 to today 4:59
            lower.add(Calendar.DATE, -1);
            lower.set(Calendar.HOUR_OF_DAY, 4);
            lower.set(Calendar.MINUTE, 59);
            lower.set(Calendar.SECOND, 0);
            upper.set(Calendar.HOUR_OF_DAY, 4);
            upper.set(Calendar.MINUTE, 59);
            upper.set(Calendar.SECOND, 0);
        } else {
            // otherwise: range from today 4:59 to tomorrow 4:59
            lower.set(Calendar.HOUR_OF_DAY, 4);
            lower.set(Calendar.MINUTE, 59);
            lower.set(Calendar.SECOND, 0);
            upper.add(Calendar.DATE, 1);
            upper.set(Calendar.HOUR_OF_DAY, 4);
            upper.set(Calendar.MINUTE, 59);
            upper.set(Calendar.SECOND, 0);
        }
        long startTime = System.currentTimeMillis();
        // Reads TVShowUpcoming rows, not TVShowToday, and converts each one below.
        ArrayList<TVShowUpcoming> showDB = TVProDBUtil.findUpcomingShowInDateRange(activity, lower.getTime(), upper.getTime());
        long stopTime = System.currentTimeMillis();
        long deltaTime = stopTime - startTime;
        Log.d("tvprotestdb", "FetchTodaysShowThread: findUpcomingShowInDateRange: " + deltaTime);
        if (showDB == null || showDB.isEmpty()) {
            FirebaseUtil.stopTrace("fetch_shows_db_alternate");
            return fetchNewShows();
        } else {
            // Each upcoming show is copied into a new TVShowToday, first its show data and then
            // its details.
            CopyOnWriteArrayList<TVShowToday> tempPorogramList = new CopyOnWriteArrayList<TVShowToday>();
            for (TVShowUpcoming show : showDB) {
                TVShowToday todayShow = new TVShowToday();
                TVShowServerRequest.copyShowData(show, todayShow);
                TVProFragmentsUtil.copyShowDetails(show, todayShow);
                tempPorogramList.add(todayShow);
            }
            if (activity != null) {
                quickProcessOffline(tempPorogramList, activity);
                TVProModelMigratorHolder mig = TVProModelMigratorHolder.getInstance();
                mig.updateSendersList(activity);
            }
            // Only the splash screen accepts the database copy as the final result.
            if (activity instanceof TVProSplashScreenActivity) {
                TVProDBUtil.getDBHelper(activity).clearSelectedTables(TVShowToday.class);
                persistPending = true;
                FirebaseUtil.stopTrace("fetch_shows_db_alternate");
                return tempPorogramList;
            }
            FirebaseUtil.stopTrace("fetch_shows_db_alternate");
            return fetchNewShows();
        }
    }

    @Override
    public void run() {
        CopyOnWriteArrayList<TVShowToday> tempPorogramList;
        if (!appStateInit) {
            tempPorogramList = fetchNewShows();
        } else {
            tempPorogramList = getData();
        }
        // A null or empty list means no widget update, no status refresh and no detail fetch.
        if (tempPorogramList != null && !tempPorogramList.isEmpty()) {
            if (activity != null) {
                // Captured before the Runnable is posted, because that Runnable sets activity to
                // null on the UI thread, possibly before the detail fetch below reads it.
                final Activity currentActivity = activity;
                TVProFragmentsUtil.notifyWidgets(activity);
                if (activity instanceof TVProSplashScreenActivity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 7685 is reported when the shows table was emptied during this run,
                            // otherwise 0.
                            if (persistPending) {
                                ((TVProSplashScreenActivity) activity).refreshCurrentStatus(7685);
                            } else {
                                ((TVProSplashScreenActivity) activity).refreshCurrentStatus(0);
                            }
                            activity = null;
                        }
                    });
                } else if (activity instanceof TVProMainActivity) {
                    // The main activity is refreshed only when starting with appStateInit.
                    if (appStateInit) {
                        ((TVProMainActivity) activity).refreshCurrentStatus(0);
                    }
                }
                // Runs on this worker thread after the widgets were notified.
                FetchProgramForToday.getInstance().fetchDetailsForToday(currentActivity);
            }
        }
    }
}

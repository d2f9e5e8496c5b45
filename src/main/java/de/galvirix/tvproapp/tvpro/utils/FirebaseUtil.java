/*
 * Defines the event and parameter names the app reports to Firebase, and keeps a static map of
 * Firebase Performance traces, one per timed operation. initialize must run first: it creates a
 * Trace for each of the four timed names, and startTrace and stopTrace only look traces up in that
 * map. stopTrace ends the current trace and puts a new unstarted one under the same name. This
 * lets the same operation be timed again in a start, stop, start, stop order.
 */
package de.galvirix.tvproapp.tvpro.utils;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashMap;

/**
 * offers event names and performance trace helpers for Firebase
 */
public class FirebaseUtil
{
    /**
     * category for event tracking
     */
    public static final String BACKGROUND_CUSTOMIZED = "background_customized";
    public static final String CHANNELS_AUTO_RENUMBERED = "channels_auto_renumbered";
    public static final String CHANNEL_REMOVE = "channel_remove";
    public static final String CHANNEL_SWITCHED = "channel_switched";
    public static final String CHANNEL_ADD = "channel_add";
    public static final String CHANNEL_NUMBERED = "channel_renumbered";
    public static final String DETAIL_VIEW_CLICK_EVENT = "detailview_click";
    public static final String DETAIL_VIEW_OPEN_EVENT = "detailview_open";
    public static final String DOWNLOADED_DATA_CLEARED = "downloaded_data_cleared";
    public static final String ADD_CHANNELS_EVENT = "add_channels_click";
    public static final String BY_GENRE_EVENT = "by_genre_click";
    public static final String BY_CHANNEL_EVENT = "by_channel_click";
    public static final String BY_TIME_EVENT = "by_time_click";
    public static final String GOLD_BANNER_OVERVIEW_EVENT = "gold_banner_grid";
    public static final String GOLD_BANNER_DAYPICKER_EVENT = "gold_banner_daypicker";
    public static final String GOLD_BANNER_LIVE_EVENT = "gold_banner_live";
    public static final String GOLD_BANNER_REMOTE_EVENT = "gold_banner_remote";
    public static final String GOLD_BANNER_MAGAZINE_EVENT = "gold_banner_magazine";
    public static final String GOLD_BANNER_USERTIPPS_EVENT = "gold_banner_usertipps";
    public static final String GOLD_BANNER_DETAILVIEW_EVENT = "gold_banner_detailview";
    public static final String GOLD_BANNER_URL_EVENT = "gold_banner_url";
    public static final String IMAGE_CACHE_CLEARED = "image_cache_cleared";
    public static final String OVERVIEW_EVENT = "grid_click";
    public static final String USERTIPPS_EVENT = "usertipps_click";
    public static final String TVPRO_FOR_ANDROID_EVENT = "tvpro_for_android_click";
    public static final String PROTIPPS_EVENT = "protipps_click";
    public static final String REMOTE_EVENT = "remote_click";
    public static final String SEARCH_EVENT = "search_click";
    public static final String WATCHLIST_EVENT = "watchlist_click";
    public static final String WATCHLIST_ADD = "watchlist_add";
    public static final String WATCHLIST_REMOVE = "watchlist_remove";
    public static final String SETTINGS_EVENT = "preferences_click";
    /**
     * These four names serve both as keys of the traces map and as the names given to newTrace.
     */
    public static final String TOTAL_SPLASH_SCREEN_TIME = "total_splash_screen_time";
    public static final String FETCH_SHOWS_DB = "fetch_shows_db";
    public static final String FETCH_SHOWS_DB_ALTERNATE = "fetch_shows_db_alternate";
    public static final String FETCH_SHOWS_SERVER = "fetch_shows_server";
    public static final String LIVE_EVENT = "live_click";
    public static final String MAGAZINE_EVENT = "magazine_click";
    public static final String PRIME = "prime_click";
    public static final String TODAY = "today_click";
    public static final String FUTURE_DAY = "future_day_select";
    public static final String NOW = "now_click";
    public static final String RECOMMENDATIONS_EVENT = "smartlist_click";
    public static final String RECOMMENDATIONS_ADD = "recommendations_add";
    public static final String RECOMMENDATIONS_REMOVE = "recommendations_remove";
    public static final String VOLUME_CONTROLLER_USED = "volume_controller_used";
    /**
     * Used as a parameter key rather than an event name.
     */
    public static final String CHANNEL_ID_PARAM = "channel_id";


    /**
     * Shared by every caller through the static methods. It holds only what initialize and
     * stopTrace put in, so it is empty until initialize runs.
     */
    private static final HashMap<String, Trace> traces = new HashMap<>();

    /**
     * Calling this again replaces every stored trace with a new one, dropping any trace that was
     * started but not yet stopped.
     */
    public static void initialize()
    {
        traces.put(TOTAL_SPLASH_SCREEN_TIME, FirebasePerformance.getInstance()
                .newTrace(TOTAL_SPLASH_SCREEN_TIME));
        traces.put(FETCH_SHOWS_DB, FirebasePerformance.getInstance().newTrace(FETCH_SHOWS_DB));
        traces.put(FETCH_SHOWS_DB_ALTERNATE, FirebasePerformance.getInstance().newTrace(FETCH_SHOWS_DB_ALTERNATE));
        traces.put(FETCH_SHOWS_SERVER, FirebasePerformance.getInstance().newTrace(FETCH_SHOWS_SERVER));
    }

    public static void startTrace(String traceName)
    {
        // The name must be one registered by initialize; for any other name, or before initialize,
        // get returns null and this throws NullPointerException.
        traces.get(traceName).start();
    }

    public static void stopTrace(String traceName)
    {
        // Same rule as startTrace for unknown names. The stopped trace is then replaced, so the
        // next startTrace begins a new measurement instead of reusing the stopped one.
        traces.get(traceName).stop();
        traces.remove(traceName);
        traces.put(traceName, FirebasePerformance.getInstance().newTrace(traceName));
    }

}

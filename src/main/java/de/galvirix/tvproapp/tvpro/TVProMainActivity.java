/*
 * Runs the main screen and keeps process-wide state in statics. onCreate sets up settings and the
 * subscription part, builds the drawer from TVProSharedDataHolder's navigation items, opens the
 * default or requested section and starts the background fetches. Those tasks report back through
 * refreshCurrentStatus, which forwards each update to the fragment in the content frame and, once
 * the channel mapping is present, starts the rating refresh loop that onResume and onPause resume
 * and stop. Drawer taps and pending switches both go through selectItem, which either replaces the
 * content fragment or starts another activity. Static helpers set and cancel the watch list's
 * reminder alarms, keyed by show server id.
 */
package de.galvirix.tvproapp.tvpro;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import de.galvirix.subscription.SubscriptionActivity;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.subscription.items.SubscriptionConfiguration;
import de.galvirix.tv.control.Manager;
import de.galvirix.tvproapp.Settings;
import de.galvirix.tvproapp.tvpro.adapters.SideNavAdapter;
import de.galvirix.tvproapp.tvpro.apprating.AmazonStore;
import de.galvirix.tvproapp.tvpro.apprating.PlayStore;
import de.galvirix.tvproapp.tvpro.apprating.TVProUserRatingProvider;
import de.galvirix.tvproapp.tvpro.asynctasks.AsyncFetchChannelMapping;
import de.galvirix.tvproapp.tvpro.asynctasks.AsyncFetchRatings;
import de.galvirix.tvproapp.tvpro.asynctasks.AsyncFetchUserTipps;
import de.galvirix.tvproapp.tvpro.asynctasks.AsyncUpdateTodaysShow;
import de.galvirix.tvproapp.tvpro.communication.FetchProgramForToday;
import de.galvirix.tvproapp.tvpro.communication.FetchUpdateShows;
import de.galvirix.tvproapp.tvpro.communication.thread.FetchUserIDThread;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.contracts.OnDataSetUpdateListenerInt;
import de.galvirix.tvproapp.tvpro.contracts.OnFragmentAttachedListenerInt;
import de.galvirix.tvproapp.tvpro.fragments.ChannelSwitchFragment;
import de.galvirix.tvproapp.tvpro.fragments.HomeFragment;
import de.galvirix.tvproapp.tvpro.fragments.ListingsChannelFragment;
import de.galvirix.tvproapp.tvpro.fragments.ListingsGenreFragment;
import de.galvirix.tvproapp.tvpro.fragments.ListingsTimeFragment;
import de.galvirix.tvproapp.tvpro.fragments.LiveAudienceRatingFragment;
import de.galvirix.tvproapp.tvpro.fragments.MagazineFragment;
import de.galvirix.tvproapp.tvpro.fragments.OverviewFragment;
import de.galvirix.tvproapp.tvpro.fragments.RecommendListFragment;
import de.galvirix.tvproapp.tvpro.fragments.SearchFragment;
import de.galvirix.tvproapp.tvpro.fragments.UserTippsFragment;
import de.galvirix.tvproapp.tvpro.fragments.WatchListFragment;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProDialogsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.items.SideNavItems;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.multimedia.TVProImage;
import de.galvirix.tvproapp.tvpro.notification.service.TVProScheduleReceiver;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import de.galvirix.tvproapp.tvpro.utils.FirebaseUtil;
import de.galvirix.tvproapp.tvpro.utils.SideNavIntroUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;
import de.galvirix.tvproapp.tvpro.utils.URLHandler;

/**
 * Main screen: the side navigation and the content frame that hosts each section. Its statics are
 * shared with the fragments, the other activities and the services of the process.
 */
public class TVProMainActivity extends TVProBaseActivity implements OnFragmentAttachedListenerInt {

    /**
     * The selected TV day; DEFAULT_DATE ("today" at start) selects today's programme.
     */
    public static Date DEFAULT_DATE = new Date();
    /**
     * Starts as the very same Date object as DEFAULT_DATE; assigning a new Date to DEFAULT_DATE
     * later does not change it.
     */
    public static Date SHOW_ENABLED = DEFAULT_DATE;

    /**
     * Hands a show to TVProDetailsActivity; killable lets it finish when turned to landscape.
     */
    public static TVShowBase showObject;
    public static boolean killable;

    /**
     * The drawer title of the section selectItem last put into the content frame; sections that
     * start an activity leave it unchanged.
     */
    public static String fragIndexTitle;
    public static boolean backgroundChanged;

    /**
     * False after the system asked to free all memory: image loading stops until it is true again.
     */
    public static volatile boolean isSafe = true;

    /**
     * The application context rather than the activity, so keeping it in a static does not hold on
     * to an activity; each onCreate sets it again.
     */
    public static Context context;

    /**
     * Shared by the image tasks; shutdownImageTaskPool replaces the object, and a pool reference
     * kept from before that call rejects new tasks.
     */
    public static ExecutorService taskThreadPool = Executors.newFixedThreadPool(4);

    /**
     * Static so fragments can reach the drawer; every new activity overwrites them in setupDrawer.
     */
    public static DrawerLayout mDrawerLayout;
    public static ListView mDrawerList;
    public static ActionBarDrawerToggle mDrawerToggle;

    // Ratings are refreshed this often while the activity is in front.
    private static final long RATING_INTERVAL = 60 * 1000;

    /**
     * The live activity for refreshUpdateShows; onDestroy clears it only while it still points
     * here, since a newer instance may already have replaced it.
     */
    private static TVProMainActivity instance;

    /**
     * Created while the activity is built on the main thread, so it posts to the main looper and
     * ratingRefresh and fetchRatings run there.
     */
    private final Handler ratingHandler = new Handler();
    private AsyncFetchRatings ratingTask;

    /**
     * Reschedules itself: each run starts a fetch and posts itself again RATING_INTERVAL later, so
     * one post keeps it going every 60 s until onPause removes it.
     */
    private final Runnable ratingRefresh = new Runnable() {
        @Override
        public void run() {
            fetchRatings();
            ratingHandler.postDelayed(this, RATING_INTERVAL);
        }
    };

    public boolean isSafe() {
        return isSafe;
    }

    /**
     * Drops the image tasks still queued for the previous screen and gives the next one a fresh
     * pool.
     */
    public static synchronized void shutdownImageTaskPool() {
        // shutdownNow discards queued tasks and interrupts running ones; synchronized so two
        // callers cannot both replace the pool at once and leave one new pool unshut.
        taskThreadPool.shutdownNow();
        taskThreadPool = Executors.newFixedThreadPool(4);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so refreshUpdateShows, called from other screens, can find this activity.
        instance = this;
        context = getApplicationContext();
        Settings.initialize(context);
        // Skipped when another entry point of the process already initialised the subscription
        // manager.
        initializeSubscription(context);

        trackerInstance = GoogleAnalytics.getInstance(this);
        dev_tracking = trackerInstance.newTracker(getResources().getString(R.string.analytics_widget_live));

        TVProSharedDataHolder holder = TVProSharedDataHolder.getInstance();
        // getMemoryClass gives the app's heap limit in megabytes.
        holder.setMemoryClass(((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass());

        setContentView(R.layout.tvpro_main_activity_content_frame);
        setupDrawer();

        // On recreation the fragment manager restores the content fragment, and the intent was
        // already handled by the first creation.
        if (savedInstanceState == null) {
            // A pending section switch is opened by openPendingSection in onResume, so the default
            // ProTipps screen is opened only when none is pending.
            if (holder.getSwitchToNavIndex() == null) {
                selectItem(getResources().getString(R.string.side_nav_item_protipps), null);
            }
            handleIntent(getIntent());
        }

        holder.cacheChannelIcons(this);
        SideNavIntroUtil.getInstance().app_launched(this);
        // The rating prompt's store follows the device: Amazon's on Kindle Fire, Google Play
        // elsewhere.
        TVProUserRatingProvider.getInstance().setMarketProvider(TVProMiscUtil.isKindleFire() ? new AmazonStore() : new PlayStore());
        TVProUserRatingProvider.getInstance().app_launched(this);

        // Background refreshes; the mapping's result starts the ratings (refreshCurrentStatus).
        if (holder.getTodaysShow().isEmpty()) {
            // With no cached shows a full fetch runs; otherwise only today's shows are updated.
            holder.forceFetchShows(this);
        } else {
            new AsyncUpdateTodaysShow(this).execute();
        }
        new AsyncFetchChannelMapping(this).execute();
        new AsyncFetchUserTipps(this).execute();
        // When the holder reports no stored user id, a thread fetches one.
        if (!holder.getUserIDFromPref(this)) {
            new FetchUserIDThread(this).start();
        }

        // The TV control manager is only switched on when the TV feature setting is enabled.
        if (Settings.getSharedInstance(context).tvFeatureIsEnabled()) {
            Manager.getSharedInstance().setActive(true);
        }
    }

    /**
     * Starts the subscription part once per process.
     */
    public static void initializeSubscription(Context context) {
        SubscriptionManager manager = SubscriptionManager.getInstance();
        // A null configuration name marks a manager not yet initialised; it receives the
        // application context, so it keeps no activity.
        if (manager.getSubscriptionConfiguration().getName() == null) {
            manager.initialize(context.getApplicationContext(), getSubscriptionConfiguration(context));
        }
    }

    /**
     * The subscription configuration from the settings the app ships
     * (res/values/subscription_settings.xml).
     */
    public static SubscriptionConfiguration getSubscriptionConfiguration(Context context) {
        Resources res = context.getResources();
        SubscriptionConfiguration configuration = new SubscriptionConfiguration();
        configuration.setName(res.getString(R.string.subscription_config_name));
        configuration.setAssets(res.getStringArray(R.array.subscription_config_assets));
        configuration.setAssetTypes(res.getStringArray(R.array.subscription_config_asset_types));
        configuration.setGlobalAssets(res.getStringArray(R.array.subscription_config_global_assets));
        configuration.setIosAssets(res.getStringArray(R.array.subscription_config_ios_assets));
        configuration.setTvosAssets(res.getStringArray(R.array.subscription_config_tvos_assets));
        configuration.setApiIdentifier(res.getString(R.string.subscription_config_api_identifier));
        configuration.setFeedbackApiToken(res.getString(R.string.subscription_config_feedback_api_token));
        configuration.setFeedbackApiSecret(res.getString(R.string.subscription_config_feedback_api_secret));
        configuration.setMoreInfoLink(res.getString(R.string.subscription_config_more_info_link));
        // The settings screen shows the Gold home in its detail pane.
        configuration.setFragmentId(R.id.detailFragment);
        return configuration;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Opens what the intent asks for: a show (watchShowID, an int from reminders and push, a
     * String from the widget) or a tvpro2:// link, also one the splash screen kept pending.
     */
    private void handleIntent(Intent intent) {
        TVProSharedDataHolder holder = TVProSharedDataHolder.getInstance();
        // watchShowID may be an Integer or a String, so it is read as Object and parsed through
        // toString; the value must be numeric.
        Object showId = intent.getExtras() != null ? intent.getExtras().get("watchShowID") : null;
        if (showId != null) {
            // Removed because the intent stays the activity's intent, so the show is not opened
            // again from it.
            intent.removeExtra("watchShowID");
            TVShowBase show = TVProDBUtil.findAnyShowByID(this, Integer.parseInt(showId.toString()));
            if (show == null) {
                TVProDialogsUtil.displayShowNotFoundDialog(this);
            } else {
                onShowItemSelected(show);
            }
            // A show id wins over any link carried by the same intent.
            return;
        }
        String url = intent.getData() != null ? intent.getData().toString() : null;
        // The splash screen's pending link is only used when the intent brings none of its own.
        if (url == null && holder.isPendingURLHandle()) {
            url = holder.getPendingURL();
        }
        if (url != null) {
            // The intent's data and the pending state are cleared before the handler runs, so each
            // link is acted on once.
            intent.setData(null);
            holder.setPendingURLHandle(false);
            holder.setPendingURL(null);
            URLHandler.getInstance().handleURL(this, url);
        }
    }

    /**
     * Opens the drawer section another screen asked for (TVProSharedDataHolder), with its
     * arguments.
     */
    private void openPendingSection() {
        TVProSharedDataHolder holder = TVProSharedDataHolder.getInstance();
        if (holder.getSwitchToNavIndex() != null) {
            String title = getResources().getString(holder.getSwitchToNavIndex().getTitleResourceID());
            Bundle arguments = holder.getSwitchArguments();
            // Cleared before selectItem, so the requested switch is used once and not repeated on
            // the next onResume.
            holder.clearSwitchProperties();
            selectItem(title, arguments);
        }
    }

    private void setupDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mSideNavAdapter = new SideNavAdapter(this);
        mSideNavAdapter.getMContent().clear();
        // The navigation items are built once and shared through static fields of the holder.
        if (null == TVProSharedDataHolder.mNavItems) {
            TVProSharedDataHolder.getInstance().getNavHeaderInit(this);
        }
        for (String navItem : TVProSharedDataHolder.mNavItems) {
            SideNavItems item = new SideNavItems();
            item.checked = false;
            item.text = navItem;
            mSideNavAdapter.getMContent().add(item);
        }
        mDrawerList.setAdapter(mSideNavAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows can't be selected.
                for (int idx : TVProSharedDataHolder.mNavHeaderIndex) {
                    if (position == idx) {
                        return;
                    }
                }
                // The row's tag carries its item; a row without a SideNavItems tag is ignored.
                Object tag = view.getTag();
                if (tag instanceof SideNavItems) {
                    selectItem(((SideNavItems) tag).text, null);
                    // The drawer closes only after a section row was tapped, not after a header.
                    mDrawerLayout.closeDrawer(mDrawerList);
                }
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // While the drawer is open the bar shows the app name; onDrawerClosed puts the
                // section title back.
                setTitle(getResources().getString(R.string.app_name));
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                setTitle(mTitle);
                // The magazine screen is told when the drawer closes.
                if (getMainContentFrag() instanceof MagazineFragment) {
                    ((MagazineFragment) getMainContentFrag()).notifyDrawerClosed();
                }
            }
        };
        // The toggle gets the drawer's open and close events, so the icon follows the drawer and
        // the callbacks above run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Opens the section with the given drawer title: a screen in the content frame, or the
     * settings, add-channels and Gold activities. Header titles do nothing.
     */
    private void selectItem(String title, Bundle arguments) {
        // Null for a title that names no section, such as a header, and then nothing happens.
        TVProSharedDataHolder.SideNavIndex index = TVProSharedDataHolder.SideNavIndex.getNavIndex(title, getResources());
        if (index == null) {
            return;
        }
        Fragment fragment;
        String event;
        switch (index) {
            case ProTipps:
                fragment = new HomeFragment();
                event = FirebaseUtil.PROTIPPS_EVENT;
                break;
            case UserTipps:
                fragment = new UserTippsFragment();
                event = FirebaseUtil.USERTIPPS_EVENT;
                break;
            case Live:
                fragment = new LiveAudienceRatingFragment();
                event = FirebaseUtil.LIVE_EVENT;
                break;
            // Both titles open the channel switch screen and log the same event.
            case RemoteControl:
            case SwitchChannels:
                fragment = new ChannelSwitchFragment();
                event = FirebaseUtil.REMOTE_EVENT;
                break;
            case ByTime:
                fragment = new ListingsTimeFragment();
                event = FirebaseUtil.BY_TIME_EVENT;
                break;
            case Overview:
                fragment = new OverviewFragment();
                event = FirebaseUtil.OVERVIEW_EVENT;
                break;
            case Magazine:
                fragment = new MagazineFragment();
                event = FirebaseUtil.MAGAZINE_EVENT;
                break;
            case BySender:
                fragment = new ListingsChannelFragment();
                event = FirebaseUtil.BY_CHANNEL_EVENT;
                break;
            case ByGenre:
                fragment = new ListingsGenreFragment();
                event = FirebaseUtil.BY_GENRE_EVENT;
                break;
            case Search:
                fragment = new SearchFragment();
                event = FirebaseUtil.SEARCH_EVENT;
                break;
            case Recommendations:
                fragment = new RecommendListFragment();
                event = FirebaseUtil.RECOMMENDATIONS_EVENT;
                break;
            case Watchlist:
                fragment = new WatchListFragment();
                event = FirebaseUtil.WATCHLIST_EVENT;
                break;
            // The sections that start an activity return early: they log their own event and leave
            // the content frame, the checked row and fragIndexTitle as they were.
            case AddChannels: {
                Intent intent = new Intent(this, TVProPrefFragActivity.class);
                intent.putExtra("PREF_FRAG_SCREEN_ID", 111);
                startSection(intent, FirebaseUtil.ADD_CHANNELS_EVENT);
                return;
            }
            case Settings: {
                Intent intent = new Intent(this, TVProPreferenceActivity.class);
                intent.putExtra("PREF_SCREEN_ID", 110);
                startSection(intent, FirebaseUtil.SETTINGS_EVENT);
                return;
            }
            case TVProForAndroid: {
                Intent intent = new Intent(this, SubscriptionActivity.class);
                intent.putExtra("PREF_FRAG_SCREEN_ID", 115);
                // Users without Gold, except on Kindle Fire, go straight to the purchase list; the
                // others get the subscription home.
                if (!SubscriptionManager.getInstance().isGoldActive() && !TVProMiscUtil.isKindleFire()) {
                    intent.putExtra("LaunchFrom", 99999);
                }
                startSection(intent, FirebaseUtil.TVPRO_FOR_ANDROID_EVENT);
                return;
            }
            default:
                return;
        }
        // Only content-frame sections reach this point, and each case that breaks has set event.
        FirebaseAnalytics.getInstance(this).logEvent(event, new Bundle());
        // Null for drawer taps; set only when a pending switch carries arguments.
        fragment.setArguments(arguments);
        fragIndexTitle = title;
        mPositionText = title;
        setItemChecked(title);
        switchFragContent(fragment);
    }

    private void startSection(Intent intent, String event) {
        FirebaseAnalytics.getInstance(this).logEvent(event, new Bundle());
        startActivity(intent);
    }

    @Override
    public void onfragmentAttachedListener(String tag, Fragment frag) {
        // Fragments report themselves when attached, which is how getMainContentFrag knows the
        // current screen for refreshCurrentStatus and the drawer callbacks.
        setMainContentFrag(frag);
    }

    /**
     * Called when data the screens show is ready: 0 shows, mapping or user id, 4 ratings, 6 user
     * tips. Callers may be on a background thread.
     */
    public void refreshCurrentStatus(final int code) {
        // Moved to the UI thread because the fetch tasks call this from background threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment frag = getMainContentFrag();
                // Codes 4 and 6 reach their own screen's special handler; any other pair falls
                // through to the generic listener, which also needs the fragment added. For
                // example, code 4 while another screen shows is passed to that screen's
                // onDataSetUpdateListener if it implements the interface.
                if (code == 4 && frag instanceof LiveAudienceRatingFragment) {
                    ((LiveAudienceRatingFragment) frag).onRatingUpdateListener();
                } else if (code == 6 && frag instanceof UserTippsFragment) {
                    ((UserTippsFragment) frag).onwatchListChanged();
                } else if (frag instanceof OnDataSetUpdateListenerInt && frag.isAdded()) {
                    ((OnDataSetUpdateListenerInt) frag).onDataSetUpdateListener(code);
                }
                // Starts the rating loop on a code 0 once the channel mapping is available, only
                // while no rating task has been created yet.
                if (code == 0 && ratingTask == null && TVProSharedDataHolder.getInstance().isChannelMappingAvailable()) {
                    ratingHandler.post(ratingRefresh);
                }
            }
        });
    }

    private void fetchRatings() {
        // A new fetch starts only when the previous one has finished, so slow answers do not pile
        // up tasks.
        if (ratingTask == null || ratingTask.isFinished()) {
            ratingTask = new AsyncFetchRatings(this, TVProSharedDataHolder.getInstance().getChannelMap());
            ratingTask.execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the front lets images load again after a complete memory trim.
        isSafe = true;
        // A switch requested by another screen while this one was hidden opens on return.
        openPendingSection();
        // The loop only resumes if it had started before; otherwise refreshCurrentStatus starts it
        // once the mapping arrives.
        if (ratingTask != null) {
            ratingHandler.post(ratingRefresh);
        }
    }

    @Override
    protected void onPause() {
        // Removed so no rating fetches run while the activity is hidden.
        ratingHandler.removeCallbacks(ratingRefresh);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the drawer icon to the drawer's restored open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(CharSequence title) {
        try {
            // A null action bar ends in a logged exception rather than a crash.
            getSupportActionBar().setTitle(title);
        } catch (Throwable e) {
            Log.d("TVPRO", "Actionbar error : " + e.toString());
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // MODERATE empties the in-memory image cache but keeps loading on; COMPLETE empties it and
        // stops loading until onResume or a later MODERATE trim sets isSafe again. Other levels
        // change nothing.
        if (level == ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            TVProImage.getImageCache(this).clearMem();
            isSafe = true;
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            TVProImage.getImageCache(this).clearMem();
            isSafe = false;
        }
    }

    /**
     * Loads today's shows of newly added channels in the background, then refreshes the screen.
     */
    public static void refreshUpdateShows(final List<Channel> newChannels) {
        // Read once, so the thread works with one activity even if instance changes; with no live
        // main activity nothing is fetched.
        final TVProMainActivity activity = instance;
        if (activity == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the new thread in this order: the new channels' shows, then today's
                // details, then a code 0 refresh, which can also start the rating loop.
                FetchUpdateShows.getInstance().getShowsForToday(activity, UrlConstants.GET_PROGRAMS_FOR_THE_DAY, newChannels);
                FetchProgramForToday.getInstance().fetchDetailsForToday(activity);
                activity.refreshCurrentStatus(0);
            }
        }).start();
    }

    private static PendingIntent getReminderIntent(TVShowBase show, Context ctx) {
        Intent intent = new Intent(ctx, TVProScheduleReceiver.class);
        intent.putExtra("show_id", show.getShowServerID());
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing intent; FLAG_IMMUTABLE is
        // added from Android M on, since newer platforms require a mutability flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The show's server id is the request code, so each show gets its own alarm and
        // cancelShowsNotification rebuilds the same PendingIntent to match it.
        return PendingIntent.getBroadcast(ctx, show.getShowServerID(), intent, flags);
    }

    /**
     * Sets the reminder alarm of a watch-listed show: PUSH_NOTIFICATION_REMINDER minutes (10 when
     * unset, -1 for none) before it starts. A show that starts before that gets no alarm.
     */
    public static void scheduleNotification(TVShowBase show, Context ctx) {
        String reminder = TVProPreferenceUtil.getStringPrefByKey("PUSH_NOTIFICATION_REMINDER", ctx);
        // The preference is stored as a string; null means it was never set.
        int minutes = reminder == null ? 10 : Integer.parseInt(reminder);
        if (minutes < 0 || show.getShowStatus() == null) {
            return;
        }
        // The 1000L makes the product a long. A show starting at 20:15 with 10 minutes gives an
        // alarm at 20:05.
        long when = show.getShowStatus().getTime() - minutes * 60 * 1000L;
        // At 20:10 that alarm time has passed, so no alarm is set.
        if (when < System.currentTimeMillis()) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // set is inexact on newer Android versions, so the reminder may arrive somewhat late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, when, getReminderIntent(show, ctx));
    }

    public static void cancelShowsNotification(TVShowBase show, Context ctx) {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Matches by request code and intent, ignoring extras, so a new PendingIntent for the same
        // show finds the scheduled alarm.
        alarmManager.cancel(getReminderIntent(show, ctx));
    }

    /**
     * Applies scheduleNotification or cancelShowsNotification to every watch-listed show.
     */
    private static void forAllWatchItems(Context ctx, boolean schedule) {
        // Null when no watch list is stored; ids no longer found in the database are skipped.
        HashSet<Integer> watchItems = TVProPreferenceUtil.getIntSetPreference("TV_PRO_PREFS_WATCHITEMS", ctx);
        if (watchItems == null) {
            return;
        }
        for (Integer id : watchItems) {
            TVShowBase show = TVProDBUtil.findAnyShowByID(ctx, id);
            if (show == null) {
                continue;
            }
            if (schedule) {
                scheduleNotification(show, ctx);
            } else {
                cancelShowsNotification(show, ctx);
            }
        }
    }

    public static void scheduleAllNotification(Context ctx) {
        forAllWatchItems(ctx, true);
    }

    public static void cancelAllNotification(Context ctx) {
        forAllWatchItems(ctx, false);
    }

    /**
     * Adds to the buffer the ids of the shows in showSet that start at the same time as
     * sameTimeShow, so one reminder announces them all.
     */
    public static void addSameTimeShows(CopyOnWriteArrayList<Integer> alarmIdBuffer, ArrayList<TVShowBase> showSet, TVShowBase sameTimeShow) {
        for (TVShowBase show : showSet) {
            // Shows with a null start are skipped; the contains check keeps each id in the buffer
            // once, also when the same show appears twice.
            if (show.getShowStatus() != null && show.getShowStatus().equals(sameTimeShow.getShowStatus())
                    && !alarmIdBuffer.contains(show.getShowServerID())) {
                alarmIdBuffer.add(show.getShowServerID());
            }
        }
    }
}

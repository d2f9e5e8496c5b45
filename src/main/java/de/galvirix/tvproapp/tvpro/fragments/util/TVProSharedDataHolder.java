/*
 * A single process-wide instance, created lazily through a nested holder class, carries app state
 * that screens share: channel mappings, today's, upcoming and tip show lists, magazine pages,
 * channel logo bitmaps, a pending navigation switch, a pending URL and database-upgrade flags.
 * Callers read and replace values through plain getters and setters, and only the logo cache is a
 * concurrent collection. Logos enter the cache through cacheChannelIcons, which clears it and
 * reloads each channel from assets, or through getLogo, which loads and appends on a miss.
 * getShows returns either today's or the upcoming list, depending on
 * TVProDateTimeUtil.isToday(TVProMainActivity.SHOW_ENABLED).
 */
package de.galvirix.tvproapp.tvpro.fragments.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.communication.thread.FetchTodaysShowThread;
import de.galvirix.tvproapp.tvpro.fragments.HomeFragment;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.items.magazine.MagazinePage;
import de.galvirix.tvproapp.tvpro.model.ChannelMap;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.model.TVShowUpcoming;
import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TVProSharedDataHolder {

    /**
     * Logo cache keyed by channel ID. It is a CopyOnWriteArrayList, so getLogo can iterate without
     * ConcurrentModificationException while another thread appends. Entries are not deduplicated,
     * and lookups take the first match.
     */
    private final CopyOnWriteArrayList<LogoHolder> logoContent = new CopyOnWriteArrayList<>();


    private ArrayList<ChannelMap> channelMap = new ArrayList<>();

    private int currentImagePosition;

    private ArrayList<MagazinePage> magazineData = new ArrayList<>();

    private int memoryClass;

    private TVShowBase tvshow;

    private ChannelMap topChannel;

    private String userID;
    /**
     * Last started fetch thread, kept so forceFetchShows can tell whether one is still running.
     */
    private FetchTodaysShowThread fetchPrograms;

    /**
     * Raised by databaseUpgraded and lowered only through setDbUpgradeRefreshedPending.
     */
    private boolean dbUpgradeRefreshedPending;
    private int dbOldVersion;
    private int dbNewVersion;
    private boolean isChannelMapped;
    private boolean isShowsAvailable;
    private boolean isTippsAvailable;
    private boolean isUserTippsAvailable;
    private boolean isSendersInfo;
    private boolean ratingUpdated;
    private String pendingURL;
    private boolean pendingURLHandle;
    private boolean persistPending;
    /**
     * These three static arrays stay null until getNavHeaderInit runs.
     */
    public static int[] mNavHeaderIndex;
    public static String[] mNavHeaderItems;
    public static String[] mNavItems;

    private ArrayList<TVShowToday> todaysShowList = new ArrayList<>();
    private ArrayList<TVShowToday> tippsShow = new ArrayList<>();
    private ArrayList<TVShowToday> userTippsShow = new ArrayList<>();

    private ArrayList<TVShowUpcoming> showUpcoming = new ArrayList<>();
    private Bundle _switchArguments;
    private SideNavIndex _switchToNavIndex;

    public ArrayList<TVShowToday> getUserTippsShow() {
        return userTippsShow;
    }

    /**
     * Duplicates are removed first, then the result is sorted by TVShowToday's natural ordering.
     * The list that is stored is the one removeDuplicates returned, not the argument.
     */
    public void setUserTippsShows(ArrayList<TVShowToday> array) {

        ArrayList<TVShowToday> list = HomeFragment.removeDuplicates(array);

        Collections.sort(list);

        userTippsShow = list;
    }

    /**
     * Entries with -1 drawables (Today, Programm, MyTVPro) are section headers. Declaration order
     * groups the sections and decides which entry getNavIndex returns first.
     */
    public enum SideNavIndex {
        //first section
        Today(-1, -1, R.string.side_nav_header_heute),
        ProTipps(R.drawable.menu_start, R.drawable.menu_start_highl, R.string.side_nav_item_protipps),
        UserTipps(R.drawable.menu_usertipp, R.drawable.menu_usertipp_highl, R.string.side_nav_item_usertipps),
        Live(R.drawable.menu_quote, R.drawable.menu_quote_highl, R.string.side_nav_item_live),
        RemoteControl(R.drawable.menu_sw_chan, R.drawable.menu_sw_chan_highl, R.string.side_nav_item_switch_channel),

        //second section
        Programm(-1, -1, R.string.side_nav_header_programm),
        ByTime(R.drawable.menu_epg, R.drawable.menu_epg_highl, R.string.side_nav_item_byTime),
        SwitchChannels(R.drawable.menu_epg, R.drawable.menu_epg_highl, R.string.side_nav_item_switch_channel),
        Overview(R.drawable.menu_grid, R.drawable.menu_grid_highl, R.string.side_nav_item_overview),
        Magazine(R.drawable.menu_magazine, R.drawable.menu_magazine_highl, R.string.side_nav_item_magazine),
        BySender(R.drawable.menu_sender, R.drawable.menu_sender_highl, R.string.side_nav_item_bySender),
        ByGenre(R.drawable.menu_sparte, R.drawable.menu_sparte_highl, R.string.side_nav_item_byGenre),
        Search(R.drawable.menu_search, R.drawable.menu_search_highl, R.string.side_nav_item_search),

        //third section
        MyTVPro(-1, -1, R.string.side_nav_header_mytvpro),
        Recommendations(R.drawable.menu_vorschl, R.drawable.menu_vorschl_highl, R.string.side_nav_item_recommend),
        Watchlist(R.drawable.menu_watchlist, R.drawable.menu_watchlist_highl, R.string.side_nav_item_watchlist),
        AddChannels(R.drawable.menu_addchannel, R.drawable.menu_addchannel_highl, R.string.side_nav_item_add_channels),

        //fourth section
        TVProForAndroid(R.drawable.menu_start, R.drawable.menu_start_highl, R.string.side_nav_item_buy),

        //fifth
        Settings(R.drawable.menu_preferences, R.drawable.menu_preferences_highl, R.string.side_nav_item_pref),
        ;
        int _bgDrawable;
        int _bgDrawableHL;
        int _titleResourceID;

        SideNavIndex(int bgDrawable, int bgDrawableHL, int resourceID) {
            this._bgDrawable = bgDrawable;
            this._bgDrawableHL = bgDrawableHL;
            this._titleResourceID = resourceID;
        }

        /**
         * Compares name case-insensitively against each entry's localized title, in declaration
         * order, and returns null when none matches. RemoteControl and SwitchChannels share the
         * side_nav_item_switch_channel title, so that text always yields RemoteControl. A null
         * name throws NullPointerException.
         */
        public static SideNavIndex getNavIndex(String name, Resources res) {
            for (SideNavIndex index : SideNavIndex.values()) {
                if (name.equalsIgnoreCase(res.getString(index.getTitleResourceID()))) {
                    return index;
                }
            }

            return null;
        }

        public int getTitleResourceID() {
            return _titleResourceID;
        }

        /**
         * Header entries pass -1 to getDrawable, which throws Resources.NotFoundException. That
         * exception is swallowed here like any other, so headers and any missing resource give
         * null.
         */
        public Drawable getDrawable(Context context, boolean isHighlighted) {
            int resID;

            if (isHighlighted) {
                resID = _bgDrawableHL;
            } else {
                resID = _bgDrawable;
            }

            Drawable resourceDrawable = null;
            try {
                resourceDrawable = context.getResources().getDrawable(resID);
            } catch (Exception e) {

            }

            return resourceDrawable;
        }
    }

    public SideNavIndex getSwitchToNavIndex() {
        return this._switchToNavIndex;
    }

    public void setSwitchToNavIndex(SideNavIndex value) {
        this._switchToNavIndex = value;
    }

    public Bundle getSwitchArguments() {
        return this._switchArguments;
    }

    public void setSwitchArguments(Bundle value) {
        this._switchArguments = value;
    }

    /**
     * Resets both parts of the pending switch together, so the next reader sees no target and no
     * arguments.
     */
    public void clearSwitchProperties() {
        this._switchArguments = null;
        this._switchToNavIndex = null;
    }

    /**
     * After the clear, getLogo misses fall back to loading single logos until this loop has
     * finished. Channels whose asset read returns null are not cached, and every later getLogo
     * call for them reads the asset again.
     */
    public void cacheChannelIcons(Context context) {
        List<Channel> channels = Channel.getChannels(context);

        logoContent.clear();

        for (Channel tmpChannel : channels) {
            getBitmapByID(context, tmpChannel.getID());
        }
    }

    /**
     * Records the versions and raises the pending flag. The flag stays raised until
     * setDbUpgradeRefreshedPending(false) is called.
     */
    public void databaseUpgraded(int oldVersion, int newVersion) {

        this.dbOldVersion = oldVersion;
        this.dbNewVersion = newVersion;
        this.dbUpgradeRefreshedPending = true;
    }

    /**
     * For each header text, finds the index of the matching item text, ignoring case. Because the
     * loop keeps scanning, a repeated item text yields its last index, and a header with no match
     * keeps 0. Example: headers ["A","B"] and items ["A","x","B"] give mNavHeaderIndex [0,2].
     */
    public void getNavHeaderInit(Context context) {
        mNavHeaderItems = context.getResources().getStringArray(R.array.side_nav_headers);
        mNavItems = context.getResources().getStringArray(R.array.side_nav_items);
        mNavHeaderIndex = new int[mNavHeaderItems.length];
        for (int itemIndex = 0; itemIndex < mNavItems.length; itemIndex++) {
            for (int headerIndex = 0; headerIndex < mNavHeaderItems.length; headerIndex++) {
                if (mNavHeaderItems[headerIndex].equalsIgnoreCase(mNavItems[itemIndex])) {
                    mNavHeaderIndex[headerIndex] = itemIndex;
                }
            }
        }
    }

    /**
     * Appends without checking for an existing entry, so callers are expected to search the cache
     * first, as getLogo does. A failed asset read returns null and caches nothing.
     */
    private Bitmap getBitmapByID(Context context, int id) {
        Bitmap drawable;
        Bitmap tmpbitmap;
        drawable = MultiMediaUtil.readSendersPNGFromAsset(id, context);
        if (drawable != null) {
            LogoHolder tmpHolder = new LogoHolder();
            tmpHolder.senderID = id;
            tmpHolder.logo = drawable;
            logoContent.add(tmpHolder);
            tmpbitmap = tmpHolder.logo;
        } else {
            tmpbitmap = null;
        }

        return tmpbitmap;
    }

    public ArrayList<ChannelMap> getChannelMap() {
        return channelMap;
    }

    public void setChannelMap(ArrayList<ChannelMap> channelMap) {
        this.channelMap = channelMap;
    }

    public int getCurrentImagePosition() {
        return currentImagePosition;
    }

    public void setCurrentImagePosition(int currentImagePosition) {
        this.currentImagePosition = currentImagePosition;
    }

    public TVShowBase getCurrentShow() {
        return tvshow;
    }

    public void setCurrentShow(TVShowBase show) {
        this.tvshow = show;
    }

    public int getDbNewVersion() {
        return dbNewVersion;
    }

    public int getDbOldVersion() {
        return dbOldVersion;
    }

    public ChannelMap getLastTopChannel() {
        return topChannel;
    }

    public Bitmap getLogo(int ID, Context context) {
        Bitmap bitmap = null;
        CopyOnWriteArrayList<LogoHolder> localArray = getLogoContent();
        if (localArray == null) {
            return bitmap;
        }
        // Linear scan that stops at the first holder with this channel ID.
        for (LogoHolder logoHolder : localArray) {
            if (logoHolder.senderID == ID) {
                bitmap = logoHolder.logo;
                break;
            }
        }
        // A miss loads the logo from assets and caches it, so the next call for the same ID finds
        // it.
        if (bitmap == null) {
            return getBitmapByID(context, ID);
        } else {
            return bitmap;
        }
    }

    public CopyOnWriteArrayList<LogoHolder> getLogoContent() {
        return logoContent;
    }

    public ArrayList<MagazinePage> getMagazineData() {
        return magazineData;
    }

    public void setMagazineData(ArrayList<MagazinePage> magazineData) {
        this.magazineData = magazineData;
    }

    public int getMemoryClass() {
        return memoryClass;
    }

    public void setMemoryClass(int memoryClass) {
        this.memoryClass = memoryClass;
    }

    public String getPendingURL() {
        return pendingURL;
    }

    public void setPendingURL(String pendingURL) {
        this.pendingURL = pendingURL;
    }

    /**
     * Returns the stored list itself, not a copy, cast through ArrayList<?> because generic lists
     * are not covariant. Changes made through the result edit todaysShowList or showUpcoming.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<TVShowBase> getShows() {
        if (TVProDateTimeUtil.isToday(TVProMainActivity.SHOW_ENABLED)) {
            return (ArrayList<TVShowBase>) (ArrayList<?>) todaysShowList;
        } else {
            return (ArrayList<TVShowBase>) (ArrayList<?>) showUpcoming;
        }
    }

    /**
     * The channel list is built on every call. A new thread starts only when none exists or the
     * previous one has finished; otherwise the call does nothing.
     */
    public void forceFetchShows(Activity activity) {
        List<Channel> channelList = FetchTodaysShowThread.getChannelsPlus(activity);

        if (null == fetchPrograms || !fetchPrograms.isAlive()) {
            fetchPrograms = new FetchTodaysShowThread(activity, channelList, true);
            fetchPrograms.start();
        }
    }

    public ArrayList<TVShowToday> getTippsShows() {
        return tippsShow;
    }

    public void setTippsShows(ArrayList<TVShowToday> tippsShow) {
        this.tippsShow = tippsShow;
    }

    public ArrayList<TVShowToday> getTodaysShow() {
        return todaysShowList;
    }

    public void setTodaysShow(ArrayList<TVShowToday> todaysShowList) {
        this.todaysShowList = todaysShowList;
    }

    public ArrayList<TVShowUpcoming> getUpcomingShows() {
        return showUpcoming;
    }

    public void setUpcomingShows(ArrayList<TVShowUpcoming> showUpcoming) {
        this.showUpcoming = showUpcoming;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String uniqueId) {
        this.userID = uniqueId;
    }

    /**
     * A missing preference returns null, which leaves userID unchanged and returns false.
     */
    public boolean getUserIDFromPref(Activity activity) {
        String gethtmlTmp = TVProPreferenceUtil.getStringPrefByKey("USER_ID_PREF", activity);
        if (gethtmlTmp == null) {
            return false;
        } else {
            userID = gethtmlTmp;
            return true;
        }
    }

    public boolean isChannelMappingAvailable() {
        return isChannelMapped;
    }

    public void setChannelMappingAvailable(boolean isChannelMapped) {
        this.isChannelMapped = isChannelMapped;
    }

    public boolean isDbUpgradeRefreshedPending() {
        return dbUpgradeRefreshedPending;
    }

    public void setDbUpgradeRefreshedPending(boolean dbUpgradeRefreshedPending) {
        this.dbUpgradeRefreshedPending = dbUpgradeRefreshedPending;
    }

    public boolean isPendingURLHandle() {
        return pendingURLHandle;
    }

    public void setPendingURLHandle(boolean pendingURLHandle) {
        this.pendingURLHandle = pendingURLHandle;
    }

    public boolean isPersistPending() {
        return persistPending;
    }

    public void setPersistPending(boolean persistPending) {
        this.persistPending = persistPending;
    }

    public boolean isProTippsAvailable() {
        return isTippsAvailable;
    }

    public boolean isRatingUpdated() {
        return ratingUpdated;
    }

    public void setRatingUpdated(boolean ratingUpdated) {
        this.ratingUpdated = ratingUpdated;
    }

    public boolean isSendersInfo() {
        return isSendersInfo;
    }

    public boolean isShowsAvailable() {
        return isShowsAvailable;
    }

    public void setShowsAvailable(boolean isShowsAvailable) {
        this.isShowsAvailable = isShowsAvailable;
    }

    public boolean isuserTippsAvailable() {
        return isUserTippsAvailable;
    }

    /**
     * Sets isSendersInfo, not the tips flag, despite the parameter name. A null Boolean throws
     * NullPointerException when unboxed.
     */
    public void setSenderInfoAval(Boolean isTippsAvailable) {
        this.isSendersInfo = isTippsAvailable;
    }

    public void setTippsAvailable(boolean isTippsAvailable) {
        this.isTippsAvailable = isTippsAvailable;
    }

    public void setTopChannel(ChannelMap topChannel) {
        this.topChannel = topChannel;
    }

    public void setUserTippsAvailable(boolean isUserTippsAvailable) {
        this.isUserTippsAvailable = isUserTippsAvailable;
    }

    /**
     * Pairs one channel ID with its decoded logo bitmap.
     */
    static class LogoHolder {
        Bitmap logo;
        int senderID;
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, with class
     * initialization guaranteeing one-time construction across threads.
     */
    private static class TVShowHolder {
        public static final TVProSharedDataHolder INSTANCE = new TVProSharedDataHolder();
    }

    public static TVProSharedDataHolder getInstance() {
        return TVShowHolder.INSTANCE;
    }
}

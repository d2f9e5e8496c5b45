/*
 * Shows pro-tip TV shows in two linked views: a ViewPager of detail pages built from the shared
 * holder's tipps shows, and a sticky-header list of the holder's pro-tip shows, cut down to those
 * that also appear in the pager. intializePager must fill the pager adapter before
 * initializeShowList runs, because the list copies its row order from mAdapter.getAllShows() and
 * its highlighted row from the pager's current item. After that, selecting a page highlights the
 * matching row, and in landscape tapping a row moves the pager. onPause stores the current page's
 * show server id in pageEnabled and the first visible row in index, and the next pager setup and
 * onResume restore them. The page indicator fades out three seconds after paging goes idle, and
 * the fragment sends screen-tracking hits and Firebase events along the way.
 */
package de.galvirix.tvproapp.tvpro.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.viewpagerindicator.CirclePageIndicator;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.adapters.TippsFragmentPagerAdapter;
import de.galvirix.tvproapp.tvpro.contracts.OnDataSetUpdateListenerInt;
import de.galvirix.tvproapp.tvpro.contracts.OnFragmentAttachedListenerInt;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.fragments.util.TVShowComparator;
import de.galvirix.tvproapp.tvpro.items.SimpleMainListItem;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Receives shared-data update codes, list row clicks and header clicks, and keeps the pager, its
 * indicator and the list in step through the fields below.
 */
public class ProTippsFragment extends BaseListFragment implements
        OnDataSetUpdateListenerInt, AdapterView.OnItemClickListener,
        StickyListHeadersListView.OnHeaderClickListener {

    /**
     * Set in onResume only when the activity implements the interface, and cleared again in
     * onPause, so it is non-null only between those two calls.
     */
    private OnFragmentAttachedListenerInt attachCallback;
    private ViewPager mPager;

    private TippsFragmentPagerAdapter mAdapter;
    private CirclePageIndicator mIndicator;
    /**
     * Delay in milliseconds before the page indicator is hidden, so 3000 means three seconds after
     * paging goes idle.
     */
    private static final long POST_DELAYED = 3000;
    /**
     * Server id of the show whose page should be selected on the next pager setup. 0 means none,
     * and intializePager then falls back to the holder's current show.
     */
    private int pageEnabled;
    /**
     * Container found by R.id.listView. The list rows are loaded in onActivityCreated only when it
     * is non-null, and it is hidden together with the divider in portrait.
     */
    private View listview;
    /**
     * First visible list position saved in onPause and restored in onResume. 0 means there is
     * nothing to restore.
     */
    private int index;
    /**
     * Reloaded on every intializePager call and used to fade the indicator in on scroll and out
     * after the delay.
     */
    private Animation inAnimation, outAnimation;

    public OnFragmentAttachedListenerInt getFragmentAttachedCallback() {
        return attachCallback;
    }

    public void setFragmentAttachedCallback(
            OnFragmentAttachedListenerInt mAttachCallback) {
        this.attachCallback = mAttachCallback;
    }

    public TippsFragmentPagerAdapter getmAdapter() {
        return mAdapter;
    }

    /**
     * Only the idle state sends a hit, with the adapter's current header appended to the screen
     * name. Touch scrolling and flinging send nothing.
     */
    private AbsListView.OnScrollListener getOnScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        if (TVProBaseActivity.dev_tracking != null) {
                            if (adapter != null) {
                                TVProBaseActivity.dev_tracking.setScreenName("start/epg/byTime/didScroll/" + adapter.getHeader());
                            } else {
                                TVProBaseActivity.dev_tracking.setScreenName("start/epg/byTime/didScroll/");
                            }
                            TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                        }
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        break;
                    case SCROLL_STATE_FLING:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        };
    }

    /**
     * Takes every pro-tip show from the holder's full show list, in holder order, and hands it on.
     * De-duplication, the today check and channel filtering happen later in initializeShowList.
     */
    private void getproTippShows() {
        ArrayList<TVShowBase> tempShows = new ArrayList<>();

        for (TVShowBase show : TVProSharedDataHolder.getInstance().getShows()) {
            if (show.isProTipp()) {
                tempShows.add(show);

            }
        }
        initializeShowList(tempShows);
    }

    @Override
    public String getTitle() {
        // The same string is used as the action bar title and as the key passed to the attach
        // callback in onResume.
        return getResources().getString(R.string.header_proTipps);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called, which then empties the menu for this
        // screen.
        setHasOptionsMenu(true);

        if (TVProBaseActivity.dev_tracking != null) {
            TVProBaseActivity.dev_tracking.setScreenName("start/protipp");
            TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.header_proTipps);
        TVProBaseActivity.mTitle = getResources().getString(R.string.header_proTipps);

        if (TVProMainActivity.mDrawerToggle != null) {
            TVProMainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
        }
        // A missing "PAGE_ENABLED" key makes getInt return 0, which means no remembered page.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            pageEnabled = bundle.getInt("PAGE_ENABLED");

            int index = bundle.getInt("listRestorePos");

            // Scrolls only when the list already has more rows than the stored position. The
            // bundle is cleared only after a successful scroll, so the same arguments do not
            // scroll the list again later.
            if (index != 0 && mStickyList != null) {
                ListView list = mStickyList.getWrappedList();
                if (list != null) {
                    if (list.getAdapter().getCount() > index) {
                        list.setSelectionFromTop(index, 0);
                        bundle.clear();
                    }
                }
            }
        }
        // The pager goes first because initializeShowList matches rows against the pager's shows
        // and reads its current item.
        intializePager();
        if (listview != null) {
            getproTippShows();
        }
        // The bounds check keeps get(currentItem) from failing on an empty pager. These are the
        // same two events the pager's page-selected listener logs, here sent for the page shown at
        // start.
        if (getContext() != null && mPager.getCurrentItem() >= 0 && mPager.getCurrentItem() < mAdapter.getAllShows().size()) {
            FirebaseAnalytics firebaseAnalytics_preload = FirebaseAnalytics.getInstance(getContext());
            firebaseAnalytics_preload.logEvent("detailview_click", new Bundle());

            Bundle params = new Bundle();
            params.putString("channel_id", "" + mAdapter.getAllShows().get(mPager.getCurrentItem()).getShowProvider().getProviderServerID());
            firebaseAnalytics_preload.logEvent("detailview_open", params);
        }

    }

    @Override
    public void onResume() {
        TVProMainActivity.shutdownImageTaskPool();
        // Registers this fragment with the activity under its title. onPause drops the reference
        // again.
        if (getActivity() instanceof OnFragmentAttachedListenerInt) {
            setFragmentAttachedCallback((OnFragmentAttachedListenerInt) getActivity());
            getFragmentAttachedCallback().onfragmentAttachedListener(getTitle().toString(), this);
        }
        if (mStickyList != null) {
            ListView list = mStickyList.getWrappedList();
            if (list != null) {
                // Position 0 needs no restore. The reset stops a later resume from jumping back to
                // an old position.
                if (index != 0) {
                    list.setSelectionFromTop(index, 0);
                    index = 0;
                }
            }
        }
        super.onResume();
    }


    @Override
    public void onPause() {

        // Stores the server id of the shown page, not its position, so the page can still be found
        // after the pager list is rebuilt in a new order. For example, page 2 showing id 4711
        // gives pageEnabled = 4711. The size check guards an empty or shrunken list.
        if (!mAdapter.getAllShows().isEmpty() && mAdapter.getAllShows().size() > mPager.getCurrentItem()) {
            pageEnabled = mAdapter.getAllShows().get(mPager.getCurrentItem()).getShowServerID();
        }
        if (getFragmentAttachedCallback() != null) {
            setFragmentAttachedCallback(null);

        }
        if (mStickyList != null) {
            ListView list = mStickyList.getWrappedList();
            if (list != null) {
                index = list.getFirstVisiblePosition();
            }
        }
        super.onPause();
    }

    /**
     * Fills the list adapter with those of the given shows that are also shown in the pager.
     *
     * @param shows - shows is handed over and put out into the List Adapter
     */
    public void initializeShowList(ArrayList<TVShowBase> shows) {

        // Old rows are cleared first and the list is told at once. If shows is null or empty, the
        // adapter is not reset on the list.
        adapter = getBaseListAdapter();
        if (adapter != null) {
            adapter.getmContent().clear();
            adapter.notifyDataSetChanged();

            if (shows != null && !shows.isEmpty()) {
                if (getActivity() != null) {
                    // Keeps one show per server id and only those that isToday accepts.
                    // filterAndSortByChannels then filters the rest by the activity's channel
                    // settings.
                    ArrayList<TVShowBase> importantshows = removeProTippDuplicates(shows);
                    if (importantshows != null && !importantshows.isEmpty()) {

                        ArrayList<TVShowBase> validShows = TVProFragmentsUtil.filterAndSortByChannels(importantshows, getActivity());
                        // add the valid "Android Liste" entries of provider 728

                        for (TVShowBase show : shows) {
                            // This loop runs over the original, undeduplicated input. A matching
                            // show is added only if isShowValid accepts it, even when it was
                            // already in validShows.
                            if (show.getShowProvider().getProviderServerID() == 728 && show.getShowTypeOther().equals("Android Liste")) {
                                if (TVProDateTimeUtil.isShowValid(show)) {
                                    validShows.add(show);
                                }
                            }
                        }

                        // Sorts by TVShowBase's natural ordering, which fixes the order of rows
                        // that share a pager show.
                        Collections.sort(validShows);
                        CopyOnWriteArrayList<TVShowBase> finalList = new CopyOnWriteArrayList<>();
                        finalList.addAll(validShows);

                        // The outer loop runs over pager shows, so list rows follow pager order,
                        // and shows that are not in the pager get no row. For example, pager ids
                        // [5, 3] and finalList ids [3, 5, 9] give rows 5 then 3. A server id that
                        // appears twice in finalList gives two rows.
                        for (int i = 0; i < mAdapter.getAllShows().size(); i++) {

                            for (TVShowBase show : finalList) {

                                if (show.getShowServerID() == mAdapter.getAllShows().get(i).getShowServerID()) {
                                    adapter.getmContent().add(new SimpleMainListItem(show));
                                }
                            }
                        }
                    }
                    // Section headers are built from the freshly filled content before the adapter
                    // is attached. This also runs when nothing passed the filters, which leaves an
                    // empty list.
                    adapter.getSectionHeaderInit();
                    mStickyList.setAdapter(adapter);
                    // Highlights the row at the pager's position. This is the row of the same show
                    // when each pager show has exactly one row.
                    adapter.setActivatedIndex(mPager.getCurrentItem());

                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    private void intializePager() {

        inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.in_animation);
        outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.out_animation);

        if (mAdapter != null) {
            // Clears and refills the adapter's backing list in place, then re-sets the adapter on
            // the pager and binds the indicator.
            mAdapter.getAllShows().clear();
            // The order comes from TVShowComparator only when an activity is attached. Otherwise
            // the order returned by removeDuplicates is kept.
            ArrayList<TVShowToday> tippShows = HomeFragment.removeDuplicates(TVProSharedDataHolder.getInstance().getTippsShows());
            if (getActivity() != null) {
                Collections.sort(tippShows, new TVShowComparator(getActivity()));
            }
            for (TVShowToday show : tippShows) {
                // Drops shows with no provider or a virtual provider, and any show that is not a
                // pro tip.
                if (show.getShowProvider() != null && !show.getShowProvider().isVirtual()) {
                    if (show.isProTipp()) {
                        mAdapter.getAllShows().add(show);
                    }
                }
            }
            mAdapter.notifyDataSetChanged();

            mPager.setAdapter(mAdapter);
            mIndicator.setViewPager(mPager);
            mIndicator.notifyDataSetChanged();
        }

        // select the remembered page, otherwise the current show

        if (pageEnabled != 0) {
            // Finds the page whose detail fragment shows the remembered server id, selects it on
            // both the pager and the indicator, and clears pageEnabled.
            for (int a = 0; a < mAdapter.getCount(); a++) {
                if (((TVShowDetailFragment) mAdapter.getItem(a)).getCurrentShow().getShowServerID() == pageEnabled) {
                    mPager.setCurrentItem(a);
                    mIndicator.setCurrentItem(a);
                    pageEnabled = 0;
                }
            }
        } else {

            // The holder's current show is used once: it is set to null after its page is
            // selected, so later setups do not select it again.
            if (TVProSharedDataHolder.getInstance().getCurrentShow() != null) {
                for (int a = 0; a < mAdapter.getAllShows().size(); a++) {
                    if (mAdapter.getAllShows().get(a).getShowServerID() == TVProSharedDataHolder.getInstance().getCurrentShow().getShowServerID()) {
                        mPager.setCurrentItem(a);
                        mIndicator.setCurrentItem(a);
                        TVProSharedDataHolder.getInstance().setCurrentShow(null);
                        break;
                    }
                }
            }
        }


        // Fades the indicator out and removes it from layout, but only while it is on screen.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mIndicator.isShown()) {
                    mIndicator.startAnimation(outAnimation);
                    mIndicator.setVisibility(View.GONE);
                }
            }
        };

        // The first hide is scheduled three seconds after setup.
        if (mIndicator.isShown()) {
            mIndicator.postDelayed(runnable, POST_DELAYED);
        }

        // Page events reach this listener through the indicator, which is bound to the pager
        // above. It controls when the indicator is shown and keeps the list highlight in step.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (TVProBaseActivity.dev_tracking != null) {
                    TVProBaseActivity.dev_tracking.setScreenName("start/protipp/scrolled");
                    TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                }
                // Each scroll callback sends a tracking hit, brings the indicator back with the in
                // animation and cancels any pending hide. Hiding is scheduled again only once
                // paging goes idle, so the indicator disappears three seconds after the last swipe
                // stops.
                if (!mIndicator.isShown()) {
                    mIndicator.startAnimation(inAnimation);
                    mIndicator.setVisibility(View.VISIBLE);
                }
                mIndicator.removeCallbacks(runnable);
            }

            @Override
            public void onPageSelected(int position) {

                // Moves the list highlight to the row at the newly selected page position.
                if (adapter != null) {

                    adapter.setActivatedIndex(position);

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (mIndicator.isShown()) {
                        mIndicator.postDelayed(runnable, POST_DELAYED);
                    }
                }
            }
        });

        // Added with addOnPageChangeListener, so it runs alongside the indicator's listener and
        // does not replace it. It logs the open of each selected page.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (getContext() != null) {
                    FirebaseAnalytics firebaseAnalytics_preload = FirebaseAnalytics.getInstance(getContext());
                    firebaseAnalytics_preload.logEvent("detailview_click", new Bundle());

                    Bundle params = new Bundle();
                    // Concatenating with an empty string turns the numeric provider id into the
                    // string value Firebase expects here.
                    params.putString("channel_id", "" + mAdapter.getAllShows().get(position).getShowProvider().getProviderServerID());
                    firebaseAnalytics_preload.logEvent("detailview_open", params);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tvpro_tipps_pager, container, false);
        mPager = (ViewPager) rootView.findViewById(R.id.pager);
        // The adapter uses the child fragment manager, so the detail pages are nested in this
        // fragment and share its lifecycle.
        mAdapter = new TippsFragmentPagerAdapter(getChildFragmentManager(), getActivity());

        mIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
        listview = rootView.findViewById(R.id.listView);

        // The sticky list may be absent from the layout, so every list setup step below is inside
        // this null check.
        mStickyList = (StickyListHeadersListView) rootView.findViewById(R.id.list);

        if (mStickyList != null) {
            mStickyList.setOnItemClickListener(this);
            mStickyList.setOnHeaderClickListener(this);
            mStickyList.getWrappedList().setLongClickable(true);

            mStickyList.setDrawingListUnderStickyHeader(true);
            mStickyList.setFastScrollEnabled(false);
            mStickyList.setFastScrollAlwaysVisible(false);
            mStickyList.setAreHeadersSticky(true);
            // Toggles the pressed show's watch flag, plays its media, saves the change on a
            // background thread, and then shows or hides that row's watchlist marker to match the
            // new flag.
            mStickyList.getWrappedList().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, final View view, final int position, long pos) {
                    if (adapter != null) {
                        final SimpleMainListItem mainListItem = adapter.getItem(position);
                        if (mainListItem instanceof SimpleMainListItem) {
                            mainListItem.getTvShow().toggleWatch();
                            MultiMediaUtil.playMedia(mainListItem.getTvShow(), getActivity());
                            // The activity is read here, on the UI thread, because the background
                            // thread may run after the fragment has been detached.
                            final FragmentActivity activity = getActivity();
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    TVProFragmentsUtil.updateLocal(mainListItem.getTvShow(), activity);
                                }
                            });
                            thread.start();

                            if (mainListItem.getTvShow().isToWatch()) {
                                // show the watchlist marker
                                View watchlist = view.findViewById(R.id.content_watchlist_toggle);
                                if (watchlist != null) {
                                    watchlist.setVisibility(View.VISIBLE);
                                }
                            } else {
                                View watchlist = view.findViewById(R.id.content_watchlist_toggle);
                                if (watchlist != null) {
                                    watchlist.setVisibility(View.GONE);
                                }
                            }

                        }

                        // Returning true consumes the long press, so no item click follows it.
                        // false is returned only when there is no adapter.
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            mStickyList.setOnScrollListener(getOnScrollListener());
        }

        // Matches the layout to the starting orientation. onConfigurationChanged handles later
        // rotations.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (listview != null) {
                listview.setVisibility(View.GONE);
                rootView.findViewById(R.id.divider).setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Portrait hides the list container and divider, and landscape shows them again. Any other
        // orientation value leaves them as they are.
        if (listview != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                listview.setVisibility(View.GONE);
                getActivity().findViewById(R.id.divider).setVisibility(View.GONE);
            }

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                listview.setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.divider).setVisibility(View.VISIBLE);

            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes all entries already in the menu, so this screen shows no options of its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDataSetUpdateListener(int updateCode) {
        // Code 8 rebuilds only the pager's show list. Unlike intializePager, this path sorts by
        // natural order, does not skip virtual providers and does not re-set the adapter or
        // reselect a page.
        if (mAdapter != null && getActivity() != null) {
            switch (updateCode) {
                case 8:
                    mAdapter.getAllShows().clear();
                    ArrayList<TVShowToday> tippShows = HomeFragment.removeDuplicates(TVProSharedDataHolder.getInstance().getTippsShows());
                    Collections.sort(tippShows);
                    for (TVShowToday show : tippShows) {

                        if (show.isProTipp()) {
                            mAdapter.getAllShows().add(show);
                        }
                    }

                    mAdapter.notifyDataSetChanged();

                    break;
            }
        }
        // Code 0 reloads the list rows from the shared shows. Other codes have no effect here.
        if (isAdded() && getActivity() != null) {
            switch (updateCode) {
                case 0:
                    getproTippShows();
                    break;
            }
        }
    }


    @Override
    public void notifyFilter(View v) {
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row taps act only in landscape: the tapped row is marked as checked and the pager jumps
        // to the first page with the same server id.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && adapter != null) {
            SimpleMainListItem item = adapter.getItem(position);
            if (item != null) {
                if (item instanceof SimpleMainListItem) {
                    if (item != null) {
                        if (item.getTvShow() != null) {
                            refreshChecked(parent, view, position, item.getTvShow().getShowServerID());
                            for (int a = 0; a < mAdapter.getAllShows().size(); a++) {
                                if (mAdapter.getAllShows().get(a).getShowServerID() == item.getTvShow().getShowServerID()) {
                                    mPager.setCurrentItem(a);
                                    mIndicator.setCurrentItem(a);
                                    break;
                                }
                            }
                            if (TVProBaseActivity.dev_tracking != null) {
                                TVProBaseActivity.dev_tracking.setScreenName("start/epg/byTime/details");
                                TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The TreeSet compares only server ids, and adding an element whose id is already present
     * leaves the first one in place. Input ids [7, 3, 7] therefore give {3, 7}, with the first 7
     * kept. The result comes out in ascending id order and keeps only shows whose status isToday
     * accepts.
     */
    public ArrayList<TVShowBase> removeProTippDuplicates(ArrayList<TVShowBase> shows) {
        CopyOnWriteArrayList<TVShowBase> mShows = new CopyOnWriteArrayList<>();
        mShows.addAll(shows);
        // Orders shows by server id, so shows with the same id count as equal
        Comparator<TVShowBase> comparator = new Comparator<TVShowBase>() {
            @Override
            public int compare(TVShowBase a, TVShowBase b) {
                // Integer.compare avoids the overflow that subtracting two ids could cause.
                return Integer.compare(a.getShowServerID(), b.getShowServerID());
            }
        };
        // Create a TreeSet, which automatically guarantees uniqueness
        Set<TVShowBase> set =
                new TreeSet<>(comparator);
        set.addAll(mShows);
        // Convert the set back into a list
        List<TVShowBase> list = Arrays.asList(set.toArray(new TVShowBase[0]));
        // A plain ArrayList is built because the filtered result must match the declared ArrayList
        // return type.
        ArrayList<TVShowBase> mList = new ArrayList<>();

        for (TVShowBase show : list) {
            if (TVProDateTimeUtil.isToday(show.getShowStatus())) {
                mList.add(show);
            }
        }

        return mList;
    }


    /**
     * Header clicks are accepted but do nothing.
     */
    @Override
    public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {


    }

    /**
     * Sets the server id of the page to select on the next intializePager. 0 means falling back to
     * the holder's current show.
     */
    public void setPageActive(int pageEnabled) {
        this.pageEnabled = pageEnabled;
    }


}

/*
 * Shows the TV listings as a time-ordered list with sticky section headers, fed from the shared
 * show holder. initializeShowList clears and refills the adapter: duplicates are removed, shows
 * are filtered and sorted by channel, then sorted by their natural order. Provider 728 entries
 * typed "Android Liste - Google" are left out of the list; while one is on air and gold is
 * inactive, its details are fetched on a worker thread and a banner is built on the main thread.
 * The lifecycle methods save and restore the scroll position and pause, resume or destroy the
 * banner. Clicks open details, long clicks toggle the watchlist, and update code 0 rebuilds the
 * list.
 */
package de.galvirix.tvproapp.tvpro.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.communication.FetchShowDetails;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.contracts.OnFragmentAttachedListenerInt;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.SimpleMainListItem;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;
import de.galvirix.tvproapp.tvpro.utils.URLHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Listview fragment with listings ordered by time
 */
public class ListingsTimeFragment extends BaseListFragment implements AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener {
    /**
     * Holds the ad label and banner; it is emptied and refilled each time a banner is built or
     * rebuilt.
     */
    private LinearLayout adViewLayout;
    /**
     * Set from the hosting activity in onResume and cleared in onPause, so it is only non-null
     * while the fragment is resumed.
     */
    private OnFragmentAttachedListenerInt attachCallback;
    /**
     * First visible list position saved by onPause; onResume scrolls there and resets it to 0, and
     * 0 means there is nothing to restore.
     */
    private int index;
    /**
     * Stays null until an on-air special show with a banner URL is found; onConfigurationChanged
     * replaces it with a new instance using the same ad unit id.
     */
    private AdView adView = null;
    /**
     * Row of custom menu items used instead of the options menu in landscape; it is null if the
     * inflated layout has no customMenuItems view.
     */
    private LinearLayout secondLevelActionBar;
    /**
     * Stays null when there is no context at view creation, so every logEvent call checks it
     * first.
     */
    private FirebaseAnalytics firebaseAnalytics;

    public OnFragmentAttachedListenerInt getFragmentAttachedCallback() {
        return attachCallback;
    }


    /**
     * onResume fills this by casting the activity, so the hosting activity must implement
     * OnFragmentAttachedListenerInt or a ClassCastException follows.
     */
    public void setFragmentAttachedCallback(OnFragmentAttachedListenerInt fragmentAttachedCallback) {
        this.attachCallback = fragmentAttachedCallback;
    }

    /**
     * Sends a screen-view hit only when scrolling comes to rest, so one fling gives one hit. The
     * adapter's current header is appended to the path, and an empty suffix is used when there is
     * no adapter yet.
     */
    private AbsListView.OnScrollListener getOnScrollListener() {
        return new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {

                    if (TVProBaseActivity.dev_tracking != null) {
                        if (adapter != null) {
                            TVProBaseActivity.dev_tracking.setScreenName("start/epg/byTime/didScroll/" + adapter.getHeader());
                        } else {
                            TVProBaseActivity.dev_tracking.setScreenName("start/epg/byTime/didScroll/");
                        }
                        TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                    }
                }
            }

            // Left empty; only scroll state changes are tracked.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }


    /**
     * Rebuilds the list from scratch on each call and is called from onActivityCreated and from
     * onDataSetUpdateListener's UI-thread runnable. The adapter content is always cleared first,
     * but headers are rebuilt and the adapter reattached only when there are shows and an
     * activity.
     */
    public void initializeShowList(ArrayList<TVShowBase> newShows) {

        //if no shows are available -> force a fetch
        if (newShows.isEmpty() && getActivity() != null)
            TVProSharedDataHolder.getInstance().forceFetchShows(getActivity());

        adapter = getBaseListAdapter();
        if (adapter != null) {
            // Cleared before refilling, so a rebuild replaces the listing instead of appending to
            // it.
            adapter.getmContent().clear();

            if (newShows != null && !newShows.isEmpty() && getActivity() != null) {

                //no filter here deleting duplicates only
                newShows = TVProFragmentsUtil.removeDuplicates(newShows, false);

                if (newShows != null && !newShows.isEmpty()) {

                    // The channel filter needs the activity. The Collections.sort that follows
                    // then imposes TVShowBase's compareTo order on the channel-filtered result, so
                    // the final order is the natural one.
                    newShows = TVProFragmentsUtil.filterAndSortByChannels(newShows, getActivity());
                    Collections.sort(newShows);

                    // A CopyOnWriteArrayList iterator works on a snapshot, so the loop never
                    // throws ConcurrentModificationException if the list is changed during it.
                    CopyOnWriteArrayList<TVShowBase> filteredAndSorted = new CopyOnWriteArrayList<>();
                    filteredAndSorted.addAll(newShows);

                    for (final TVShowBase show : filteredAndSorted) {
                        SimpleMainListItem mli = new SimpleMainListItem(show);

                        // Only provider 728 shows whose other type equals "Android Liste - Google"
                        // are withheld. Other provider 728 shows fall through and are listed
                        // normally.
                        if (mli.getTvShow().getShowProvider().getProviderServerID() == 728) {
                            final TVShowBase googleAppShow = mli.getTvShow();

                            if (googleAppShow.getShowTypeOther() != null && googleAppShow.getShowTypeOther().equals("Android Liste - Google")) {
                                Date start = googleAppShow.getShowStatus();
                                // End time is the start plus the duration in minutes converted to
                                // milliseconds; for example, 90 minutes adds 5,400,000 ms.
                                Date end = new Date(start.getTime() + googleAppShow.getDuration() * 60000);
                                Date now = Calendar.getInstance().getTime();

                                // Both bounds are strict, so a show gets a banner only while it is
                                // airing. At exactly its start or end time it gets none.
                                if (now.after(start) && now.before(end)) {

                                    // Gold subscribers get neither the detail fetch nor the
                                    // banner.
                                    if (!SubscriptionManager.getInstance().isGoldActive()) {

                                        // The detail fetch goes over the network off the main
                                        // thread. The banner work is then posted to the main
                                        // looper, because views may only be touched there.
                                        Thread fetchShowDetails = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Details are fetched only when the show has no info
                                                // yet. copyShowDetails writes them into the same
                                                // object the posted runnable reads, so a banner URL
                                                // from the details is seen there.
                                                if (!googleAppShow.isInfo()) {
                                                    TVShowBase newShow = FetchShowDetails.getInstance().getDetails(getActivity(), UrlConstants.SHOW_DETAILS_BY_ID, googleAppShow, true);
                                                    if (newShow != null)
                                                        TVProFragmentsUtil.copyShowDetails(newShow, googleAppShow);
                                                }

                                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                                Runnable myRunnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The fragment may have detached while the fetch
                                                        // ran, so the activity is checked. A null or empty
                                                        // banner URL means no banner is built.
                                                        if (getActivity() != null && googleAppShow.getBannerURL() != null && !googleAppShow.getBannerURL().isEmpty()) {

                                                            // The previous banner is destroyed and the layout
                                                            // emptied, so each list rebuild leaves exactly one
                                                            // label and one AdView.
                                                            if (adView != null)
                                                                adView.destroy();
                                                            adViewLayout.removeAllViews();
                                                            TextView textView = new TextView(getContext());
                                                            // getDimension returns pixels, so the size is
                                                            // applied in pixels.
                                                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_sp_med));
                                                            textView.setText(getResources().getString(R.string.ad_title));

                                                            LinearLayout.LayoutParams tv_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                                            // The 32 left margin is in raw pixels, not dp.
                                                            tv_params.setMargins(32, 0, 0, 0);
                                                            textView.setLayoutParams(tv_params);
                                                            adViewLayout.addView(textView);

                                                            adView = new AdView(getActivity());
                                                            adView.setAdSize(AdSize.SMART_BANNER);
                                                            // The show's banner URL serves as the ad unit id.
                                                            adView.setAdUnitId(googleAppShow.getBannerURL());

                                                            adViewLayout.addView(adView);
                                                            adViewLayout.setVisibility(View.VISIBLE);

                                                            AdRequest.Builder adReqBuilder = new AdRequest.Builder();
                                                            AdRequest adRequest = adReqBuilder.build();
                                                            adView.loadAd(adRequest);

                                                            adViewLayout.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                };
                                                mainHandler.post(myRunnable);
                                            }
                                        });
                                        fetchShowDetails.start();
                                    }
                                }
                                // Reached whether or not the show is on air or gold is active, so
                                // this kind of special show is never added as a list row.
                                continue;
                            }
                        }

                        //case No special Google show
                        adapter.getmContent().add(mli);
                    }
                }
                // Section headers are computed from the new content before the adapter is attached
                // and notified.
                adapter.getSectionHeaderInit();
                mStickyList.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                // The cast requires a TVProBaseActivity host. The detail pane is filled only when
                // this fragment is the activity's main content.
                if (((TVProBaseActivity) getActivity()).getMainContentFrag() instanceof ListingsTimeFragment) {

                    // A true portrait_only resource means there is no side detail pane, so nothing
                    // is placed there.
                    if (!adapter.isEmpty() && !getResources().getBoolean(R.bool.portrait_only)) {
                        confDetailsFrag();

                        if (detailsFrag != null) {
                            if (getActivity().findViewById(R.id.detailFragmentListingTime) != null) {
                                // commitAllowingStateLoss lets a rebuild that runs after state was
                                // saved proceed without IllegalStateException; that transaction
                                // may then be lost on restore.
                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.detailFragmentListingTime, detailsFrag).commitAllowingStateLoss();
                                getActivity().findViewById(R.id.divider).setVisibility(View.VISIBLE);
                            }
                        }


                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            secondLevelActionBar.setVisibility(View.VISIBLE);
                        } else {
                            secondLevelActionBar.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the inherited tracker path and sends one screen-view hit each time the fragment is
     * created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        tracker = "start/epg/byTime";

        if (TVProBaseActivity.dev_tracking != null) {
            TVProBaseActivity.dev_tracking.setScreenName("start/epg/byTime");
            TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * The list is built here because channel filtering and the details pane need the activity.
     * Afterwards the activated index and show ID are reset to 0.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.by_time);
        TVProBaseActivity.mTitle = getResources().getString(R.string.by_time);

        // Uses the main activity's static drawer toggle, so that toggle must already exist.
        TVProMainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);

        initializeShowList((ArrayList<TVShowBase>) TVProSharedDataHolder.getInstance().getShows());
        if (adapter != null) {
            adapter.setActivatedIndex(0);
            adapter.setActivatedShowID(0);
        }

        Bundle argsAfterConfigChange = getArguments();
        if (argsAfterConfigChange != null) {
            // A saved position is applied only if it is non-zero and below the item count. For
            // example, 40 in a 120-row list scrolls to row 40, but 40 in a 30-row list is ignored.
            int positionSaved = argsAfterConfigChange.getInt("listRestorePos");
            if (positionSaved != 0) {
                if (mStickyList != null) {
                    ListView showListView = mStickyList.getWrappedList();
                    if (showListView != null) {
                        if (showListView.getAdapter().getCount() > positionSaved) {
                            showListView.setSelectionFromTop(positionSaved, 0);
                            // Arguments are cleared only after a successful restore, so a later
                            // recreation does not jump back again.
                            argsAfterConfigChange.clear();
                        }
                    }
                }
            }
        }
    }

    /**
     * Resumes the banner, registers with the activity, restores the position saved in onPause and
     * shuts down the main activity's image task pool.
     */
    public void onResume() {

        // Gold status is checked the same way in onPause and onDestroyView, so pause and resume
        // stay paired for non-gold users.
        if (adView != null && !SubscriptionManager.getInstance().isGoldActive()) {
            adView.resume();
        }

        setFragmentAttachedCallback((OnFragmentAttachedListenerInt) getActivity());
        // Each resume reports this fragment and its title to the activity's attach callback.
        getFragmentAttachedCallback().onfragmentAttachedListener(getTitle(), this);

        if (mStickyList != null) {
            ListView showListView = mStickyList.getWrappedList();
            if (showListView != null) {
                if (index != 0) {
                    showListView.setSelectionFromTop(index, 0);
                    // Reset after use, so a later resume without an intervening pause does not
                    // jump again.
                    index = 0;
                }
            }
        }

        TVProMainActivity.shutdownImageTaskPool();

        super.onResume();
    }

    /**
     * Pauses the banner, drops the attach callback and records the scroll position for onResume.
     */
    public void onPause() {

        if (adView != null && !SubscriptionManager.getInstance().isGoldActive()) {
            adView.pause();
        }

        if (getFragmentAttachedCallback() != null) {
            setFragmentAttachedCallback(null);
        }
        if (mStickyList != null) {
            ListView showListView = mStickyList.getWrappedList();
            if (showListView != null) {
                // The first visible row is saved so that onResume can scroll back to it.
                index = showListView.getFirstVisiblePosition();
            }
        }
        super.onPause();
    }

    /**
     * Inflates the list layout, wires the click, header, long-click and scroll listeners, and sets
     * the second-level bar and detail pane visibility for the current orientation.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tvpro_listing_list_layout, container, false);

        if (getContext() != null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        adViewLayout = (LinearLayout) view.findViewById(R.id.adViewLayout);
        mStickyList = (StickyListHeadersListView) view.findViewById(R.id.list);
        mStickyList.setOnItemClickListener(this);
        mStickyList.setOnHeaderClickListener(this);
        // The wrapped ListView must be long-clickable for the long-click listener below to fire.
        mStickyList.getWrappedList().setLongClickable(true);
        mStickyList.setDrawingListUnderStickyHeader(true);
        mStickyList.setFastScrollEnabled(true);
        mStickyList.setFastScrollAlwaysVisible(true);
        mStickyList.setAreHeadersSticky(true);

        // Returning true consumes the long press, so the normal item click does not also fire.
        // This happens even when the item is null, because instanceof is false for null.
        mStickyList.getWrappedList().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                if (adapter != null) {
                    final SimpleMainListItem simpleMainListItem = adapter.getItem(position);
                    if (simpleMainListItem instanceof SimpleMainListItem) {
                        // The watch state is toggled first; both the database write and the row
                        // marker below use the state after this toggle.
                        simpleMainListItem.getTvShow().toggleWatch();

                        MultiMediaUtil.playMedia(simpleMainListItem.getTvShow(), getActivity());

                        //DB action in separate Thread
                        final FragmentActivity activity = getActivity();
                        Thread updateDb = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //async db write
                                TVProFragmentsUtil.updateLocal(simpleMainListItem.getTvShow(), activity);
                            }
                        });
                        updateDb.start();

                        Bundle bundle = new Bundle();
                        // Once the show is on the watchlist, the row's marker is shown and
                        // watchlist_add is logged; otherwise the marker is hidden and
                        // watchlist_remove is logged.
                        if (simpleMainListItem.getTvShow().isToWatch()) {
                            View v = view.findViewById(R.id.content_watchlist_toggle);
                            if (v != null) {
                                if (firebaseAnalytics != null)
                                    firebaseAnalytics.logEvent("watchlist_add", bundle);

                                v.setVisibility(View.VISIBLE);
                            }
                        } else {
                            View v = view.findViewById(R.id.content_watchlist_toggle);
                            if (v != null) {
                                if (firebaseAnalytics != null)
                                    firebaseAnalytics.logEvent("watchlist_remove", bundle);

                                v.setVisibility(View.GONE);
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        mStickyList.setOnScrollListener(getOnScrollListener());

        // Portrait hides the detail pane and the bar. In the other branch the bar is shown only
        // for an explicit landscape orientation and hidden for any other value.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            FrameLayout detailFrag = (FrameLayout) view.findViewById(R.id.detailFragmentListingTime);
            secondLevelActionBar = (LinearLayout) view.findViewById(R.id.customMenuItems);

            if (secondLevelActionBar != null) {
                secondLevelActionBar.setVisibility(View.GONE);
            }

            if (detailFrag != null) {
                detailFrag.setVisibility(View.GONE);
            }
        } else {
            secondLevelActionBar = (LinearLayout) view.findViewById(R.id.customMenuItems);

            if (secondLevelActionBar != null) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    secondLevelActionBar.setVisibility(View.VISIBLE);
                } else {
                    secondLevelActionBar.setVisibility(View.GONE);
                }
            }
        }

        return view;
    }


    /**
     * The banner is rebuilt because a SMART_BANNER's size depends on screen width and orientation.
     * The new AdView reuses the old ad unit id, and this happens only for non-gold users.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        if (adView != null && getActivity() != null && !SubscriptionManager.getInstance().isGoldActive()) {
            // The unit id is read before destroy, since the new AdView needs it.
            String keptAdUnitId = adView.getAdUnitId();
            adView.destroy();
            adView = null;

            adViewLayout.removeAllViews();
            TextView textView = new TextView(getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_sp_med));
            textView.setText(getResources().getString(R.string.ad_title));

            LinearLayout.LayoutParams tv_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tv_params.setMargins(32, 0, 0, 0);
            textView.setLayoutParams(tv_params);
            adViewLayout.addView(textView);

            adView = new AdView(getActivity());
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(keptAdUnitId);

            adViewLayout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The menu is cleared so that items from other fragments do not remain. Portrait inflates
     * menu_listings into the action bar; other orientations show the second-level bar and attach
     * its listeners.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            inflater.inflate(R.menu.menu_listings, menu);
            updateActionTodayText(menu);

            if (secondLevelActionBar != null) {
                secondLevelActionBar.setVisibility(View.GONE);
            }
            super.onCreateOptionsMenu(menu, inflater);
        } else {
            if (secondLevelActionBar != null) {
                secondLevelActionBar.setVisibility(View.VISIBLE);
                updateActionTodayText(secondLevelActionBar);
                addSecondLevelListeners(secondLevelActionBar);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Filter notifications are ignored in this view.
     */
    @Override
    public void notifyFilter(View _view) {
    }

    /**
     * Only update code 0 rebuilds the list. The rebuild is posted to the UI thread because this listener
     * may be called from other threads.
     */
    public void onDataSetUpdateListener(int updateCode) {
        // isAdded and the activity check drop updates that arrive after the fragment has detached.
        if (isAdded() && getActivity() != null) {
            if (updateCode == 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initializeShowList( (ArrayList<TVShowBase>) TVProSharedDataHolder.getInstance().getShows());
                    }
                });
            }
        }
    }

    /**
     * Header clicks have no effect.
     */
    public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
    }

    /**
     * Nothing happens without a show-selected callback. Provider 728 shows fetch details on a
     * worker thread and pass the banner URL to URLHandler. Other shows mark the row, then fill the
     * side pane in landscape or go through the callback otherwise.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter != null) {
            //get selected item
            final SimpleMainListItem mli = adapter.getItem(position);
            if (mli != null) {

                if (mli != null && mli.getTvShow() != null) {
                    if (getShowSelectedCallback() != null) {

                        if (mli.getTvShow().getShowProvider().getProviderServerID() == 728) {
                            Thread fetchShowDetails = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    TVShowBase adShow = FetchShowDetails.getInstance().getDetails(getActivity(), UrlConstants.SHOW_DETAILS_BY_ID, mli.getTvShow(), true);
                                    if (adShow != null)
                                        URLHandler.getInstance().handleURL((TVProBaseActivity) getActivity(), adShow.getBannerURL());
                                }
                            });
                            fetchShowDetails.start();
                        } else {
                            refreshChecked(parent, view, position, mli.getTvShow().getShowServerID());
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                detailsFrag = TVShowDetailFragment.newInstance(mli.getTvShow());
                                if (getActivity() != null && getActivity().findViewById(R.id.detailFragmentListingTime) != null) {
                                    // This is a plain commit, run from a click while the fragment
                                    // is resumed.
                                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.detailFragmentListingTime, detailsFrag).commit();
                                }
                            } else {
                                getShowSelectedCallback().onShowItemSelected(mli.getTvShow());
                            }

                            // The details screen-view hit is sent only for regular shows, not for
                            // provider 728 entries.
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
     * The banner is destroyed only for non-gold users, and the adView field keeps its reference
     * afterwards.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();
        if (adView != null) {
            if (!SubscriptionManager.getInstance().isGoldActive())
                adView.destroy();
        }
    }
}

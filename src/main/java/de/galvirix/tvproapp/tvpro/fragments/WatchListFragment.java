/*
 * Shows the shows marked to watch in a sticky-header list, loaded from the local database,
 * filtered, sorted and bound to the adapter held by BaseListFragment. getFiltered does the
 * refresh. It runs when the activity is created, on every resume, and after a long press has
 * toggled a show's watch flag and saved it on a background thread. In landscape a detail fragment
 * fills a side pane; in portrait a tapped show goes to the show-selected callback. The scroll
 * position is kept in index between onPause and onResume.
 */
package de.galvirix.tvproapp.tvpro.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.contracts.OnFragmentAttachedListenerInt;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.items.SimpleMainListItem;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class WatchListFragment extends BaseListFragment implements AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener {

    /**
     * Always "watchlist" here, so the filter's tag check always passes and only the watch flag and
     * validity decide.
     */
    private String tabContent = "watchlist";

    private StickyListHeadersListView mStickyList;

    private OnFragmentAttachedListenerInt attachCallback;

    /**
     * First visible list position, saved in onPause and restored in onResume; 0 until the first
     * pause.
     */
    private int index;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Upcoming shows come first and today's are appended after them. Returns null when both
     * queries are null or empty; otherwise it returns a new list holding only shows marked to
     * watch that TVProDateTimeUtil accepts as valid. That list may be empty if every show is
     * filtered out.
     */
    private ArrayList<TVShowBase> addContentBYTag() {

        ArrayList<TVShowBase> filtereShowList = null;
        ArrayList<TVShowBase> tempShowList = null;

        tempShowList = TVProDBUtil.findUpcomingWatchShow(getActivity());
        ArrayList<TVShowBase> todayShowList = TVProDBUtil.findTodaysWatchShow(getActivity(), false);

        // A null upcoming result is replaced so today's shows can still be appended to it.
        if (tempShowList == null) {
            tempShowList = new ArrayList<TVShowBase>();
        }

        if (todayShowList != null) {
            tempShowList.addAll(todayShowList);
        }

        // Returning null here means callers must treat null the same as an empty list.
        if (tempShowList == null || tempShowList.isEmpty()) {
            return null;
        }

        filtereShowList = new ArrayList<TVShowBase>();

        for (TVShowBase tvShow : tempShowList) {
            // Keep only valid shows marked to watch.
            if (tabContent.equalsIgnoreCase("watchlist") && tvShow.isToWatch() && TVProDateTimeUtil.isShowValid(tvShow)) {
                filtereShowList.add(tvShow);
            }
        }

        return filtereShowList;

    }

    /**
     * Reloads the filtered watch list and updates the list message views.
     */
    public void getFiltered() {

        // A null result and an empty result both take the empty branch below.
        ArrayList<TVShowBase> filteredListBack = addContentBYTag();

        if (filteredListBack != null && !filteredListBack.isEmpty()) {
            // Orders by TVShowBase's natural ordering, so the list and its section headers follow
            // that order.
            Collections.sort(filteredListBack);

            // Message views belong to the activity layout. If list_message is absent, the
            // visibility changes are skipped but the list is still filled.
            TextView tv = (TextView) getActivity().findViewById(R.id.list_message);
            if (tv != null) {
                tv.setVisibility(View.GONE);
                getActivity().findViewById(R.id.in_progress).setVisibility(View.GONE);
                // Defaults to true, so the header hint shows unless the preference was turned off.
                if(TVProPreferenceUtil.getSharedPreference("APPEARANCE_SOUND_HINTS", getActivity(), true)){
                    getActivity().findViewById(R.id.list_message_header_holder).setVisibility(View.VISIBLE);
                }
                else{
                    getActivity().findViewById(R.id.list_message_header_holder).setVisibility(View.GONE);
                }
            }
            // initializeShowList fetches the adapter again, so the adapter field is set before it
            // is bound here.
            initializeShowList(filteredListBack);
            mStickyList.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // Fills the detail pane only when this fragment is the main content, the list has
            // items and the device is not portrait-only.
            if (((TVProBaseActivity) getActivity()).getMainContentFrag() instanceof WatchListFragment && !adapter.isEmpty()) {
                if (!getResources().getBoolean(R.bool.portrait_only)) {
                    confDetailsFrag();
                    if (detailsFrag != null && getActivity() != null) {
                        if (getActivity().findViewById(R.id.detailFragmentRecommendWatch) != null) {
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.detailFragmentRecommendWatch, detailsFrag).commit();
                            getActivity().findViewById(R.id.divider).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
        else {
            // Clears old rows so the last removed show does not stay visible once the list becomes
            // empty.
            if (adapter != null) {
                adapter.getmContent().clear();
                adapter.notifyDataSetChanged();
            }
            TextView tv = (TextView) getActivity().findViewById(R.id.list_message);
            if (tv != null) {
                tv.setText(R.string.watchlist_empty_en);
                getActivity().findViewById(R.id.list_message_header_holder).setVisibility(View.GONE);
                // The in_progress view is shown with the empty message, the reverse of the filled
                // branch.
                getActivity().findViewById(R.id.in_progress).setVisibility(View.VISIBLE);
                tv.setVisibility(View.VISIBLE);
            }
        }

    }

    // Attach/Detach.
    public OnFragmentAttachedListenerInt getFragmentAttachedCallback() {
        return attachCallback;
    }

    /**
     * onResume sets the host activity here and onPause clears it.
     */
    public void setFragmentAttachedCallback(OnFragmentAttachedListenerInt activity) {
        this.attachCallback = activity;
    }

    /**
     * On Scroll Listener for Google Analytics.
     *
     * @return The {@link AbsListView.OnScrollListener} of this Fragment.
     */
    private AbsListView.OnScrollListener getOnScrollListener() {
        return new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Sends a hit only when scrolling stops, so one scroll gesture gives one hit
                // rather than one per frame.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && TVProBaseActivity.dev_tracking != null) {
                    TVProBaseActivity.dev_tracking
                            .setScreenName("start/watchlist/didScroll/");
                    TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder()
                            .build());
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        };

    }

    @Override
    public String getTitle() {
        return getResources().getString(R.string.header_watchlist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        // google analytics
        if (TVProBaseActivity.dev_tracking != null) {
            TVProBaseActivity.dev_tracking.setScreenName("start/watchlist");
            TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder()
                    .build());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.header_watchlist);
        // Static title on the main activity, set alongside the action bar title.
        TVProMainActivity.mTitle = getResources().getString(R.string.header_watchlist);

        // Binds the adapter to the wrapped list before getFiltered replaces it and binds it to the
        // sticky list. The casts above require an AppCompatActivity host with a support action
        // bar.
        mStickyList.getWrappedList().setAdapter(adapter);

        TVProMainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);

        getFiltered();

        super.onActivityCreated(savedInstanceState);

    }

    // Android lifecycle methods.
    @Override
    public void onResume() {

        // Image tasks are stopped before the list is reloaded.
        TVProMainActivity.shutdownImageTaskPool();

        getFiltered();

        // The cast throws ClassCastException if the host activity does not implement
        // OnFragmentAttachedListenerInt.
        setFragmentAttachedCallback((OnFragmentAttachedListenerInt) getActivity());
        getFragmentAttachedCallback().onfragmentAttachedListener(getTitle(), this);

        if (mStickyList != null) {
            ListView listView = mStickyList.getWrappedList();
            if (listView != null) {
                // Restores with a top offset of 0, so the saved item lines up with the top edge
                // and any partial scroll is lost.
                listView.setSelectionFromTop(index, 0);

            }
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {

        if (getFragmentAttachedCallback() != null) {
            setFragmentAttachedCallback(null);
        }

        if (mStickyList != null) {
            ListView listView = mStickyList.getWrappedList();
            if (listView != null) {
                // Saved here so that onResume, after getFiltered rebuilds the list, can scroll
                // back to it.
                index = listView.getFirstVisiblePosition();
            }
        }

        super.onPause();

    }

    /**
     * Fetches the adapter, clears it and wraps each show in a SimpleMainListItem. For a null or
     * empty list the adapter is left empty and section headers are not rebuilt. Nothing happens if
     * getWatchListAdapter returns null.
     */
    public void initializeShowList(List<TVShowBase> showList) {

        adapter = getWatchListAdapter();

        if (adapter != null) {

            adapter.getmContent().clear();

            if (showList != null && !showList.isEmpty()) {
                for (TVShowBase tvShow : showList) {
                    SimpleMainListItem view = new SimpleMainListItem(tvShow);

                    adapter.getmContent().add(view);
                }

                // Called after all items are added, so headers are computed from the full list.
                adapter.getSectionHeaderInit();

            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tvpro_watch_recommend_list_layout, container, false);

        if (getContext() != null) {
            // With no context the field stays null and Firebase events are skipped.
            firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        mStickyList = (StickyListHeadersListView) view.findViewById(R.id.list);

        mStickyList.setOnItemClickListener(this);
        mStickyList.setOnHeaderClickListener(this);
        // Long clicks go to the wrapped ListView, because the listener below is set on it and not
        // on the sticky wrapper.
        mStickyList.getWrappedList().setLongClickable(true);
        // Sticky List Headers configuration.
        mStickyList.setDrawingListUnderStickyHeader(true);
        mStickyList.setFastScrollEnabled(true);
        mStickyList.setFastScrollAlwaysVisible(false);
        mStickyList.setAreHeadersSticky(true);

        // Toggles the watch flag in memory, plays media for the show, saves the flag on a new
        // thread and then reloads the list on the UI thread. Returning true consumes the press, so
        // no item click follows it.
        mStickyList.getWrappedList().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

                if (adapter != null) {
                    SimpleMainListItem item = adapter.getItem(position);

                    if (item instanceof SimpleMainListItem) {
                        // Final copy so the background Runnable can capture it.
                        final SimpleMainListItem itemFinal = item;

                        item.getTvShow().toggleWatch();
                        MultiMediaUtil.playMedia(item.getTvShow(), getActivity());

                        // Store local watch status to DB
                        final FragmentActivity activity = getActivity();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                TVProFragmentsUtil.updateLocal(itemFinal.getTvShow(), activity);

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The fragment may be detached when the database write
                                        // finishes; in that case the reload is skipped.
                                        if (getActivity() != null) {
                                            getFiltered();
                                        }
                                    }
                                });
                            }
                        }).start();

                        // anayltics
                        Bundle params = new Bundle();
                        if(firebaseAnalytics != null) {
                            // Logged with an empty parameter bundle on every long press that
                            // reaches here.
                            firebaseAnalytics.logEvent("watchlist_remove", params);
                        }
                    }

                    return true;
                }
                return false;
            }
        });

        // Needed for GoogleAnalytics.
        mStickyList.setOnScrollListener(getOnScrollListener());

        // In portrait the side detail pane is hidden, and taps use the show-selected callback
        // instead.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            FrameLayout frameLayow = (FrameLayout) view.findViewById(R.id.detailFragmentRecommendWatch);
            if (frameLayow != null) {
                frameLayow.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears all menu items so none show while this list is displayed.
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void notifyFilter(View imgView) {
    }

    /**
     * Registered as the header listener in onCreateView, but header taps do nothing.
     */
    @Override
    public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
    }

    @Override
    public void onDataSetUpdateListener(int updateCode) {
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (adapter != null) {

            SimpleMainListItem item = adapter.getItem(position);

            if (item != null && item instanceof SimpleMainListItem) {

                if (item.getTvShow() != null) {

                    refreshChecked(parent, view, position, item.getTvShow().getShowServerID());

                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        detailsFrag = TVShowDetailFragment
                                .newInstance(item.getTvShow());
                        if (getActivity() != null) {
                            if (getActivity().findViewById(R.id.detailFragmentRecommendWatch) != null) {
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.detailFragmentRecommendWatch, detailsFrag).commit();
                            }
                        }
                    } else if (item != null && item.getTvShow() != null && getShowSelectedCallback() != null) {
                        getShowSelectedCallback().onShowItemSelected(item.getTvShow());
                    }

                    // google analytics
                    if (TVProBaseActivity.dev_tracking != null) {
                        TVProBaseActivity.dev_tracking
                                .setScreenName("start/watchlist/details");
                        TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder()
                                .build());
                    }
                }

            }
        }
    }
}

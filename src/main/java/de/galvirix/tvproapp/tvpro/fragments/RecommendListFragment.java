/*
 * Builds a list of recommended TV shows from the user's saved search terms and shows it in a
 * sticky-header list, or an empty-state panel when nothing matches. addContentBYTag turns each
 * active term into tip shows or database matches by genre and show name, then de-duplicates and
 * sorts them. getFiltered passes that result through initializeShowList into the inherited adapter
 * and, on layouts that are not portrait-only, fills a side detail pane. The list is rebuilt in
 * onActivityCreated and again in every onResume, while onPause stores the first visible row so
 * onResume can scroll back to it.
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
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.contracts.OnFragmentAttachedListenerInt;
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

/**
 * Acts as its own item-click and header-click listener; the list view, adapter and details
 * fragment it uses come from BaseListFragment.
 */
public class RecommendListFragment extends BaseListFragment implements AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener {

    /**
     * Empty-state panel, made visible by getFiltered when no recommendation survives; its
     * edit-keywords area leads to the search screen.
     */
    private RelativeLayout contentEmptyHolder;
    /**
     * Set from the host activity in onResume and cleared in onPause, so it is non-null only while
     * the fragment is resumed.
     */
    private OnFragmentAttachedListenerInt attachCallback;
    /**
     * First visible list position, saved in onPause and restored in onResume; it starts at 0, so
     * the first resume scrolls to the top.
     */
    private int index;
    /**
     * Stays null if onCreateView ran without a context, which is why every logEvent call checks it
     * first.
     */
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Returns a de-duplicated, sorted list, or null rather than an empty list when no term
     * produced a show. For example, "News#true" splits into ["News","true"], is active and is not
     * a tip keyword, so both the genre and the show-name searches run and each hit is tagged
     * "News". "News#false", or an entry without a '#', adds nothing.
     */
    private ArrayList<TVShowBase> addContentBYTag() {
        ArrayList<TVShowBase> recommendations = new ArrayList<TVShowBase>();
        ArrayList<String> searchTerms = TVProFragmentsUtil.getSearchTerms(getActivity());
        if (searchTerms != null && !searchTerms.isEmpty()) {
            for (String searchTerm : searchTerms) {
                String[] termComps = searchTerm.split("#");
                // Entries with a third '#'-separated part are accepted, but only the first two
                // parts are read; any other part count skips the entry.
                if (termComps.length == 2 || termComps.length == 3) {
                    String term = termComps[0];
                    // parseBoolean yields true only for "true" in any letter case, so a misspelled
                    // flag counts as inactive.
                    boolean active = Boolean.parseBoolean(termComps[1]);
                    if (active) {
                        // The two tip keywords are matched without regard to case and never
                        // trigger a database search; every other term goes to the database search
                        // instead.
                        if (term.equalsIgnoreCase("isProTipp") || term.equalsIgnoreCase("isTagesTipp")) {
                            //Add generated recommendations
                            int tippsStart = recommendations.size();
                            // Items are tagged through a subList view that starts at tippsStart,
                            // so only what this call appended gets the localized hint, and items
                            // from earlier terms keep their own tag.
                            TVProFragmentsUtil.getTippsShow(recommendations, term, getActivity());
                            for (TVShowBase recommendation : recommendations.subList(tippsStart, recommendations.size())) {
                                if (term.equalsIgnoreCase("isProTipp")) {
                                    recommendation.setTerm(getString(R.string.recommend_hint_pro_tipp));
                                } else if (term.equalsIgnoreCase("isTagesTipp")) {
                                    recommendation.setTerm(getString(R.string.recommend_hint_tages_tipp));
                                }
                            }
                        } else {
                            //Add search TV pro db query
                            ArrayList<TVShowBase> genreContent = TVProDBUtil.searchShowsByTerm(getActivity(), term, "genre", false, 0);
                            if (genreContent != null && !genreContent.isEmpty()) {
                                for (TVShowBase recommendation : genreContent) {
                                    // Each show keeps the term that found it; when a show matches
                                    // several terms, the tag set last is the one it keeps.
                                    recommendation.setTerm(term);
                                }
                                recommendations.addAll(genreContent);
                            }
                            ArrayList<TVShowBase> showNameContent = TVProDBUtil.searchShowsByTerm(getActivity(), term, "showName", false, 0);
                            if (showNameContent != null && !showNameContent.isEmpty()) {
                                for (TVShowBase recommendation : showNameContent) {
                                    recommendation.setTerm(term);
                                }
                                recommendations.addAll(showNameContent);
                            }
                        }
                    }
                }
            }
        }
        if (!recommendations.isEmpty()) {
            ArrayList<TVShowBase> unique = TVProFragmentsUtil.removeDuplicates(recommendations, false);
            // Sorting relies on TVShowBase's natural ordering.
            Collections.sort(unique);
            return unique;
        } else {
            return null;
        }
    }

    /**
     * Public so the list can be rebuilt on demand; it needs onCreateView to have run, because it
     * uses contentEmptyHolder and mStickyList.
     */
    public void getFiltered() {
        ArrayList<TVShowBase> filteredContent = addContentBYTag();
        if (filteredContent != null && !filteredContent.isEmpty()) {
            contentEmptyHolder.setVisibility(View.GONE);
            Collections.sort(filteredContent);
            // initializeShowList drops shows that fail isShowValid, so the adapter can be empty
            // even when filteredContent is not; the isEmpty check below covers that case.
            initializeShowList(filteredContent);
            mStickyList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // The detail pane is filled only while this fragment is the activity's main content
            // and the resources allow landscape layouts.
            if (((TVProBaseActivity) getActivity()).getMainContentFrag() instanceof RecommendListFragment) {
                if (!adapter.isEmpty() && !getResources().getBoolean(R.bool.portrait_only)) {
                    confDetailsFrag();
                    if (detailsFrag != null
                            && getActivity() != null
                            && getActivity().findViewById(R.id.detailFragmentRecommendWatch) != null) {
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.detailFragmentRecommendWatch, detailsFrag).commit();
                        getActivity().findViewById(R.id.divider).setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // With no results the adapter is detached from the list and its content cleared, so
            // rows from an earlier run do not stay on screen.
            contentEmptyHolder.setVisibility(View.VISIBLE);
            if (adapter != null) {
                mStickyList.setAdapter(null);
                adapter.getmContent().clear();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void notifyFilter(View v) {
    }

    @Override
    public void onDataSetUpdateListener(int updateCode) {
    }

    public OnFragmentAttachedListenerInt getFragmentAttachedCallback() {
        return attachCallback;
    }

    public void setFragmentAttachedCallback(OnFragmentAttachedListenerInt callback) {
        attachCallback = callback;
    }

    private AbsListView.OnScrollListener getOnScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // One hit is sent each time a scroll comes to rest, not on every scroll step.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    //Google Analytics
                    if (TVProBaseActivity.dev_tracking != null) {
                        TVProBaseActivity.dev_tracking.setScreenName("start/recommend/didScroll/");
                        TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        };
    }

    @Override
    public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition,
                              long headerId, boolean currentlySticky) {
    }

    @Override
    public String getTitle() {
        return getResources().getString(R.string.header_recommendations);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu run, where the menu is cleared.
        setHasOptionsMenu(true);
        //Google Analytics
        if (TVProBaseActivity.dev_tracking != null) {
            TVProBaseActivity.dev_tracking.setScreenName("start/recommend");
            TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.header_recommendations);
        // Set the title
        TVProBaseActivity.mTitle = getResources().getString(R.string.header_recommendations);
        // Shows the navigation-drawer icon rather than an up arrow on this screen.
        TVProMainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
        // The list is filled here and again in onResume, so the first display builds it twice.
        getFiltered();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Stops pending image loading of the previous screen before the list is rebuilt.
        TVProMainActivity.shutdownImageTaskPool();
        getFiltered();
        // The host activity must implement OnFragmentAttachedListenerInt; a different activity
        // makes this cast throw.
        setFragmentAttachedCallback((OnFragmentAttachedListenerInt) getActivity());
        // Reports this fragment and its title to the activity on each resume, matching the
        // callback being cleared in onPause.
        getFragmentAttachedCallback().onfragmentAttachedListener(getTitle(), this);
        if (mStickyList != null) {
            ListView mainList = mStickyList.getWrappedList();
            if (mainList != null) {
                // Restores the scroll position captured in onPause, after getFiltered has replaced
                // the adapter, so the position applies to the new rows.
                mainList.setSelectionFromTop(index, 0);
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
            ListView mainList = mStickyList.getWrappedList();
            if (mainList != null) {
                // Only the first visible row is kept, not its pixel offset, so onResume puts that
                // row flush with the top.
                index = mainList.getFirstVisiblePosition();
            }
        }
        super.onPause();
    }

    /**
     * Replaces the adapter's content in place rather than appending, so repeated calls never
     * duplicate rows.
     */
    public void initializeShowList(List<TVShowBase> showsList) {
        adapter = getRecommendationsListAdapter();
        if (adapter != null) {
            adapter.getmContent().clear();
            if (showsList != null && !showsList.isEmpty()) {
                for (TVShowBase absShow : showsList) {
                    // Shows rejected by isShowValid are left out silently; no placeholder row is
                    // added.
                    if (TVProDateTimeUtil.isShowValid(absShow)) {
                        adapter.getmContent().add(new SimpleMainListItem(absShow));
                    }
                }
                // Section headers are computed only when at least one show was given.
                adapter.getSectionHeaderInit();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tvpro_watch_recommend_list_layout, container, false);
        if (getContext() != null) {
            // Firebase is looked up with the fragment's context; without one, analytics events
            // from long presses are skipped.
            firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }
        mStickyList = (StickyListHeadersListView) root.findViewById(R.id.list);
        mStickyList.setOnItemClickListener(this);
        mStickyList.setOnHeaderClickListener(this);
        // Long clicks are enabled on the wrapped ListView, since the item-long-click listener
        // below is attached there too.
        mStickyList.getWrappedList().setLongClickable(true);
        mStickyList.setDrawingListUnderStickyHeader(true);
        mStickyList.setFastScrollEnabled(true);
        mStickyList.setFastScrollAlwaysVisible(false);
        mStickyList.setAreHeadersSticky(true);

        contentEmptyHolder = (RelativeLayout) root.findViewById(R.id.recommendations_missing_holder);
        RelativeLayout editKeywordsHolder = (RelativeLayout) contentEmptyHolder.findViewById(R.id.recommendations_edit_keywords_holder);
        // Switches the main content to SearchFragment, where the terms that drive these
        // recommendations can be edited; the action bar title and checked drawer item are updated
        // first to match.
        editKeywordsHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.header_search);
                ((TVProMainActivity) getActivity()).setItemChecked(getResources().getString(R.string.side_nav_item_search));
                ((TVProMainActivity) getActivity()).switchFragContent(new SearchFragment());
            }
        });

        mStickyList.getWrappedList().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                if (adapter != null) {
                    final SimpleMainListItem mainListItem = adapter.getItem(position);
                    // The instanceof test also rejects a null item, since instanceof is false for
                    // null.
                    if (mainListItem instanceof SimpleMainListItem) {
                        // The watch flag is flipped first, so the isToWatch check below sees the
                        // new state and picks the add or remove event.
                        mainListItem.getTvShow().toggleWatch();
                        MultiMediaUtil.playMedia(mainListItem.getTvShow(), getActivity());
                        // The activity is captured before the thread starts, because getActivity
                        // can return null once the fragment detaches while the update is still
                        // running.
                        final FragmentActivity activity = getActivity();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                TVProFragmentsUtil.updateLocal(mainListItem.getTvShow(), activity);
                            }
                        }).start();

                        final Bundle eventBundle = new Bundle();
                        // The watchlist marker in the row is shown or hidden directly, so the row
                        // changes at once without rebuilding the adapter.
                        if (mainListItem.getTvShow().isToWatch()) {
                            View toWatchView = view.findViewById(R.id.content_watchlist_toggle);
                            if (toWatchView != null) {
                                //Firebase Analytics Tracking
                                if (firebaseAnalytics != null) {
                                    firebaseAnalytics.logEvent("watchlist_add", eventBundle);
                                }
                                toWatchView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            View toWatchView = view.findViewById(R.id.content_watchlist_toggle);
                            if (toWatchView != null) {
                                //Firebase Analytics Tracking
                                if (firebaseAnalytics != null) {
                                    firebaseAnalytics.logEvent("watchlist_remove", eventBundle);
                                }

                                toWatchView.setVisibility(View.GONE);
                            }
                        }

                    }
                    // Returning true consumes the long press, so it is not followed by an ordinary
                    // item click; with no adapter the press is left unhandled.
                    return true;
                }
                return false;
            }
        });
        mStickyList.setOnScrollListener(getOnScrollListener());

        // In portrait the detail pane is hidden, and item taps go through the selection callback
        // instead.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            FrameLayout detailFragmentRecommendWatch = (FrameLayout) root.findViewById(R.id.detailFragmentRecommendWatch);
            if (detailFragmentRecommendWatch != null) {
                detailFragmentRecommendWatch.setVisibility(View.GONE);
            }
        }

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items left by the activity or earlier fragments, so this screen shows an
        // empty options menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter != null) {
            SimpleMainListItem selectedItem = adapter.getItem(position);
            if (selectedItem != null && selectedItem instanceof SimpleMainListItem) {
                // Nothing happens without a selection callback, even in landscape, where the
                // callback itself is not used.
                if (getShowSelectedCallback() != null && selectedItem.getTvShow() != null) {
                    // Marks the chosen row as checked, identified by the show's server ID, before
                    // the details open.
                    refreshChecked(parent, view, position, selectedItem.getTvShow().getShowServerID());
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // In landscape a new details fragment replaces the side pane's content
                        // each time a row is tapped.
                        detailsFrag = TVShowDetailFragment.newInstance(selectedItem.getTvShow());
                        if (getActivity() != null && getActivity().findViewById(R.id.detailFragmentRecommendWatch) != null) {
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.detailFragmentRecommendWatch, detailsFrag).commit();
                        }
                    } else {
                        // In portrait the activity decides how to show the details, through the
                        // callback.
                        getShowSelectedCallback().onShowItemSelected(selectedItem.getTvShow());
                    }

                    if (TVProBaseActivity.dev_tracking != null) {
                        TVProBaseActivity.dev_tracking.setScreenName("start/recommend/details");
                        TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                    }
                }
            }
        }
    }
}

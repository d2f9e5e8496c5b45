/*
 * Shows the user's saved and recommended search terms in a list with sticky section headers, and
 * starts a search in SearchTabFragment when a term is typed or tapped. Each time the fragment
 * resumes, getFiltered reloads the stored terms through getSearchReommendItems and rebuilds the
 * adapter. Submitted terms not yet in the list are appended to the adapter's content, and onPause
 * writes that content back with TVProFragmentsUtil.saveSearchTerms. The options-menu item switches
 * the adapter in and out of edit mode. mStickyList must be set up in onCreateView before onResume
 * calls getFiltered.
 */
package de.galvirix.tvproapp.tvpro.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.adapters.TVProSearchStickyListAdapter;
import de.galvirix.tvproapp.tvpro.contracts.OnFragmentAttachedListenerInt;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.items.SimpleSearchItems;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchFragment extends BaseListFragment implements
        AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener{

    private StickyListHeadersListView mStickyList;
    private AppCompatActivity activity;
    private TVProSearchStickyListAdapter baseListAdapter;
    private SearchView searchView;
    private OnFragmentAttachedListenerInt attachCallback;
    private MenuItem editItem;
    private View listHeaderText;
    private View view;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Splits each stored string on "#" into a term, an optional recommend flag and an optional int
     * extra. For example, "isprotipp#true#3" gives queryTerm "isProTipp", sectionPosition 0,
     * toRecommend true and extra 3, while "news" sets only queryTerm. A string with four or more
     * parts keeps toRecommend but leaves extra unset, because extra is parsed only when there are
     * exactly three parts.
     */
    public static ArrayList<SimpleSearchItems> getSearchReommendItems(Activity act) {
        ArrayList<SimpleSearchItems> searchItems = new ArrayList<>();
        ArrayList<String> searchReommendItemsString = TVProFragmentsUtil
                .getSearchTerms(act);
        for (String s : searchReommendItemsString) {
            SimpleSearchItems sItem = new SimpleSearchItems();
            String[] sParts = s.split("#");

            // The two marker terms are matched in any case but stored with one fixed spelling,
            // which SearchTabFragment compares against. Only these marker items get section 0;
            // other items keep the section the item starts with.
            if (sParts[0].equalsIgnoreCase("isProTipp") || sParts[0].equalsIgnoreCase("isTagesTipp")) {
                sItem.sectionPosition = 0;
                // create sections
                if (sParts[0].equalsIgnoreCase("isProTipp")) sItem.queryTerm = "isProTipp";
                else sItem.queryTerm = "isTagesTipp";

            } else {
                sItem.queryTerm = sParts[0];
            }

            if (sParts.length > 1) {
                // to recommend
                try {
                    // parseBoolean does not throw; any text other than "true" in some casing gives
                    // false.
                    sItem.toRecommend = Boolean.parseBoolean(sParts[1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (sParts.length == 3) {
                    try {
                        sItem.extra = Integer.parseInt(sParts[2]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            searchItems.add(sItem);
        }
        return searchItems;

    }

    /**
     * Builds a new adapter on each call instead of reusing the old one, so content saved in
     * onPause and reloaded here is the only source of the list. If no terms are stored, the list
     * keeps its previous adapter, which on first display is none.
     */
    public void getFiltered() {

        ArrayList<SimpleSearchItems> listItems = getSearchReommendItems(getActivity());

        if (listItems != null && !listItems.isEmpty()) {
            baseListAdapter = new TVProSearchStickyListAdapter(getActivity(),
                    R.layout.tvpro_search_list_item);
            baseListAdapter.registerSearchFrag(this);
            if (baseListAdapter != null) {
                baseListAdapter.getmContent().clear();
                baseListAdapter.getmContent().addAll(listItems);
                // Runs on the content that has just been filled and before the adapter is attached
                // to the list.
                baseListAdapter.getSectionHeaderInit();
                mStickyList.setAdapter(baseListAdapter);
                baseListAdapter.notifyDataSetChanged();
            }
        }
    }

    public OnFragmentAttachedListenerInt getFragmentAttachedCallback()  {
        return attachCallback;
    }

    public void setFragmentAttachedCallback(OnFragmentAttachedListenerInt fragment)  {
        attachCallback = fragment;
    }

    /**
     * Sends one tracker hit named "start/search/didScroll/" each time a scroll comes to rest;
     * scroll positions themselves are ignored.
     */
    private AbsListView.OnScrollListener getOnScrollListener() {
        AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if (scrollState == SCROLL_STATE_IDLE) {
                    if (TVProBaseActivity.dev_tracking != null) {
                        TVProBaseActivity.dev_tracking.setScreenName("start/search/" + "didScroll" + "/");
                        TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        };
        return listener;
    }

    @Override
    public String getTitle() {
        return getResources().getString(R.string.header_search);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which supplies editItem.
        setHasOptionsMenu(true);

        // Send Analytics
        if (TVProBaseActivity.dev_tracking != null) {
            TVProBaseActivity.dev_tracking.setScreenName("start/search");
            TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.header_search);
        TVProBaseActivity.mTitle = getResources().getString(R.string.header_search);
        // The drawer indicator is switched back on here because SearchTabFragment switches it off.
        TVProMainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
        // Caches the activity for the deferred transaction in onResume and for onItemClick.
        activity = (AppCompatActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        TVProMainActivity.shutdownImageTaskPool();
        // The cast requires the hosting activity to implement OnFragmentAttachedListenerInt. The
        // activity is then told that this fragment and its title are now shown.
        this.setFragmentAttachedCallback((OnFragmentAttachedListenerInt) getActivity());
        getFragmentAttachedCallback().onfragmentAttachedListener(
                this.getTitle(), this);
        // Reloads the list on every resume, so terms added before the last pause appear again from
        // storage.
        getFiltered();

        // to show / hide scroll and tab info message view

        boolean showHintsPref = TVProPreferenceUtil.getSharedPreference(
                "APPEARANCE_SOUND_HINTS", getActivity(), true);

        // listHeaderText is normally set in onCreateView; the activity's view tree is searched
        // only as a fallback. The preference defaults to showing the hint.
        if (listHeaderText == null)
            listHeaderText = getActivity().findViewById(R.id.list_message_header);

        if (listHeaderText != null) {
            if (showHintsPref)
                listHeaderText.setVisibility(View.VISIBLE);
            else
                listHeaderText.setVisibility(View.GONE);
        }

        // A "searchTerm" argument opens its results at once. The arguments are copied before
        // args.clear(), because the posted runnable runs later. Clearing them keeps a later return
        // to this fragment from launching the same search again.
        final Bundle args = getArguments();
        if (args != null) {
            String term = args.getString("searchTerm");
            if (term != null) {
                final Bundle mBundle = new Bundle(args);

                // Posting defers the fragment transaction until after onResume has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        SearchTabFragment searchFrag = new SearchTabFragment();
                        searchFrag.setArguments(mBundle);
                        ((TVProMainActivity) activity).replaceContentFortransaction(
                                searchFrag, R.anim.title_text_anim,
                                R.anim.home_fade_out);
                    }
                });
                args.clear();
            }
        }
    }

    /**
     * Adds nothing to the saved state; the terms persist only through saveSearchTerms in onPause.
     */
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    @Override
    public void onPause() {
        // Persists the adapter's current content, including submitted terms and edit-mode changes,
        // so the next getFiltered sees them.
        TVProFragmentsUtil.saveSearchTerms(
                baseListAdapter.getmContent(), getActivity());
        TVProFragmentsUtil.hideKeyboard(searchView);

        if (getFragmentAttachedCallback() != null)
            this.setFragmentAttachedCallback(null);

        // The callback is detached before super.onPause, so the activity is not notified while the
        // fragment is paused.
        super.onPause();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle gets the first chance at the item, and any item other than the
        // search-view item goes to super.
        if (TVProMainActivity.mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        int id = item.getItemId();
        if (id != R.id.action_search_View) {
            return super.onOptionsItemSelected(item);
        }

        closeDrawer();
        CharSequence itemName = item.getTitle();
        // The item acts as a toggle keyed by its current title. The "edit" title switches the
        // title to the "edit over" text and enables editing, and the reverse switches back. A
        // title matching neither changes nothing, but the event is still consumed.
        if (itemName.toString().equalsIgnoreCase(
                getResources().getString(R.string.actionbar_search_edit))) {
            // set the icon text to done
            item.setTitle(getResources().getString(
                    R.string.actionbar_search_edit_over));
            // enable edit on adapter
            baseListAdapter.enableEdit();
        } else if (itemName.toString().equalsIgnoreCase(
                getResources().getString(R.string.actionbar_search_edit_over))) {
            // set the icon text to edit
            item.setTitle(getResources().getString(
                    R.string.actionbar_search_edit));
            // disable edit on adapter
            baseListAdapter.disableEdit();
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tvpro_search_list, container,
                false);

        if (getContext() != null)
            firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        mStickyList = (StickyListHeadersListView) view.findViewById(R.id.list);
        mStickyList.setOnItemClickListener(this);
        mStickyList.setOnHeaderClickListener(this);
        // Long clicks are turned off, so only taps reach onItemClick.
        mStickyList.setLongClickable(false);
        mStickyList.setDrawingListUnderStickyHeader(true);

        // The autofill flag exists only from API 26, and it excludes the list and all its children
        // from autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Disable autofill
            mStickyList.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        searchView = (SearchView) view.findViewById(R.id.search_search_view);

        // Tapping the search field ends edit mode and resets the menu title to match. This relies
        // on editItem having been set by onCreateOptionsMenu.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editItem.setTitle(R.string.actionbar_search_edit);
                baseListAdapter.disableEdit();
            }
        });

        // Looks up the platform's text field inside SearchView by its resource name so its text
        // can be drawn in black.
        int id = searchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView textSearchView = (TextView) searchView.findViewById(id);
        textSearchView.setTextColor(Color.BLACK);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // An empty query returns false, which leaves handling to SearchView itself.
                if (query.length() > 0) {
                    TVProFragmentsUtil.hideKeyboard(searchView);
                    boolean hasQueryTerm = false;

                    // search if a search term already exist
                    for (SimpleSearchItems searchItem : baseListAdapter
                            .getmContent()) {
                        // The duplicate check ignores case, so "Tatort" and "tatort" count as one
                        // term and only the first stays in the list.
                        if (searchItem.queryTerm.equalsIgnoreCase(query)) {
                            hasQueryTerm = true;
                            break;
                        }
                    }
                    // A new term is appended at the end as a non-recommended item and shows at
                    // once. It is written to storage in onPause.
                    if (!hasQueryTerm) {
                        SimpleSearchItems sItem = new SimpleSearchItems();
                        sItem.queryTerm = query;
                        sItem.toRecommend = false;
                        baseListAdapter.getmContent().add(sItem);
                        baseListAdapter.toggleSearchEdit();
                        baseListAdapter.notifyDataSetChanged();
                    }
                    // Empties and unfocuses the field so it is blank when the user returns from
                    // the results.
                    searchView.setQuery("", false);
                    searchView.clearFocus();

                    Bundle bundle = new Bundle();
                    bundle.putString("search_term", query);
                    if (firebaseAnalytics != null)
                        firebaseAnalytics.logEvent("search", bundle);

                    // Uses the "searchTerm" key, which SearchTabFragment reads from its arguments.
                    final Bundle args = new Bundle();
                    args.putString("searchTerm", query);
                    SearchTabFragment searchFrag = new SearchTabFragment();
                    searchFrag.setArguments(args);
                    ((TVProMainActivity) getActivity())
                            .replaceContentFortransaction(
                                    searchFrag, R.anim.title_text_anim,
                                    R.anim.home_fade_out);

                    // Send Analytics
                    if (TVProBaseActivity.dev_tracking != null) {
                        // The tracker screen name carries the raw query, for example
                        // "start/search/didSearch/news".
                        TVProBaseActivity.dev_tracking.setScreenName("start/search/" + "didSearch" + "/" + query);
                        TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        // Kept so that onResume can show or hide the hint header from the preference.
        listHeaderText = view.findViewById(R.id.list_message_header);
        mStickyList.setOnScrollListener(getOnScrollListener());
        // setPadding takes pixels, so landscape gets 200 px on the left and right whatever the
        // screen density.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view.setPadding(200, 0, 200, 0);
        }
        // Stored for onConfigurationChanged, which runs after this view exists.
        this.view = view;
        return view;
    }

    /**
     * Reapplies the padding when the activity handles a rotation itself; otherwise the fragment is
     * recreated and onCreateView sets it. Any orientation other than landscape or portrait leaves
     * the padding unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view.setPadding(200, 0, 200, 0);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            view.setPadding(0, 0, 0, 0);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added by the activity or other fragments before this fragment's menu is
        // inflated.
        menu.clear();
        inflater.inflate(R.menu.menu_search_view, menu);
        // Kept so that the search-view click handler can reset the title.
        editItem = menu.findItem(R.id.action_search_View);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View itemView,
                            int position, long id) {
        if (baseListAdapter != null) {
            // The clicked position is used directly as an index into the adapter's content list.
            Object searchItem = baseListAdapter.getmContent().get(position);
            // launch search result fragment
            if (activity == null)
                activity = (AppCompatActivity) getActivity();
            if (searchItem != null && searchItem instanceof SimpleSearchItems) {
                // Opens results the same way as submitting a query, but does not add the term to
                // the list. The tracker screen name uses "selected" instead of "didSearch".
                if (activity != null) {
                    final SimpleSearchItems sItem = (SimpleSearchItems) searchItem;
                    Bundle bundle = new Bundle();
                    bundle.putString("search_term", sItem.queryTerm);
                    if (firebaseAnalytics != null)
                        firebaseAnalytics.logEvent("search", bundle);

                    final Bundle args = new Bundle();
                    args.putString("searchTerm", sItem.queryTerm);
                    SearchTabFragment searchFrag = new SearchTabFragment();
                    searchFrag.setArguments(args);
                    ((TVProMainActivity) activity).replaceContentFortransaction(
                            searchFrag, R.anim.title_text_anim,
                            R.anim.home_fade_out);

                    // Send Analytics
                    if (TVProBaseActivity.dev_tracking != null) {
                        TVProBaseActivity.dev_tracking.setScreenName("start/search/" + "selected" + "/" + sItem.queryTerm);
                        TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                    }
                }
            }
        }
    }

    /**
     * Taps on section headers do nothing.
     */
    @Override
    public void onHeaderClick(StickyListHeadersListView l, View header,
                              int itemPosition, long headerId, boolean currentlySticky) {
    }

    @Override
    public void notifyFilter(View v) {
        // not needed
    }

    @Override
    public void onDataSetUpdateListener(int updateCode) {
        // not needed
    }
}

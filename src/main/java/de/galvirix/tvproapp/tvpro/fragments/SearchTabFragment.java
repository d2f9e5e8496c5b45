/*
 * Shows the results for one search term in three tabs: all, titles and genre. onCreateView reads
 * the term and the wanted tab from the arguments and starts AsyncSearchShows. It runs searchShows
 * off the main thread behind a modal progress dialog. searchShows fills the public static lists:
 * showsTipp for the two marker terms, and showsByName and showsByGenre otherwise. Once the search
 * is done, onPostExecute adds three SearchResultFragment tabs, each given the term and its tab
 * index.
 */
package de.galvirix.tvproapp.tvpro.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.contracts.OnFragmentAttachedListenerInt;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;

import java.util.ArrayList;

public class SearchTabFragment extends Fragment {

    private FragmentTabHost mTabHost;
    /**
     * Defaults to the all tab; it is replaced by the SELECTED_TAB argument when arguments are
     * present.
     */
    private int tabSelected = TAB_ALL;
    /**
     * Static, so each new instance overwrites the term, and it keeps the last value when a
     * fragment has no arguments.
     */
    public static String searchTerm;
    private OnFragmentAttachedListenerInt attachCallback;
    private View mTabWidget;
    public final static String SELECTED_TAB = "SELECTED";
    /**
     * These indices match the order in which onPostExecute adds the tabs: all, titles, genre.
     */
    public final static int TAB_ALL = 0;
    public final static int TAB_TITLES = 1;
    public final static int TAB_GENRE = 2;
    /**
     * Static result lists, replaced by each search and readable by any code.
     */
    public static ArrayList<TVShowBase> showsByName;
    public static ArrayList<TVShowBase> showsByGenre;
    public static ArrayList<TVShowBase> showsTipp;

    public OnFragmentAttachedListenerInt getFragmentAttachedCallback()  {
        return attachCallback;
    }

    public void setFragmentAttachedCallback(OnFragmentAttachedListenerInt fragment)  {
        attachCallback = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.tvpro_tabhost_top, container, false);
        final Bundle args = getArguments();
        if (args != null) {
            searchTerm = args.getString("searchTerm");
            tabSelected = args.getInt(SELECTED_TAB, TAB_ALL);
        }
        mTabHost = (FragmentTabHost) v.findViewById(android.R.id.tabhost);
        // setup must run before any addTab call. The child fragment manager hosts each tab's
        // fragment inside this one.
        mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
        mTabWidget = v.findViewById(android.R.id.tabs);
        // Starts a new search every time the view is created, including after a rotation.
        new AsyncSearchShows().execute();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof TVProBaseActivity) {
            TVProBaseActivity activity = ((TVProBaseActivity) getActivity());
            activity.setMainContentFrag(this);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
                R.string.header_search);
        TVProBaseActivity.mTitle = getResources().getString(R.string.header_search);
        // The drawer indicator is switched off while results show; SearchFragment switches it back
        // on.
        TVProMainActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);
        mTabHost.setCurrentTab(tabSelected);

        // For the two marker terms only showsTipp is filled, so the tab bar is hidden.
        if (searchTerm != null && (searchTerm.equalsIgnoreCase("isProTipp") || searchTerm.equalsIgnoreCase("isTagesTipp")))
            mTabWidget.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        TVProMainActivity.shutdownImageTaskPool();
        // Only attaches the callback if the activity implements it. Unlike SearchFragment, it does
        // not notify the activity.
        if (getActivity() instanceof OnFragmentAttachedListenerInt) {
            this.setFragmentAttachedCallback((OnFragmentAttachedListenerInt) getActivity());
        }
        super.onResume();
    }

    private class AsyncSearchShows extends AsyncTask<String, Void, Void> {
        ProgressDialog dialog;

        @Override
        protected Void doInBackground(String... params) {
            searchShows();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog ignores back presses and outside taps, so the cancel button is the only
            // way out. It leaves the screen and cancels the task. After a cancel, AsyncTask calls
            // onCancelled instead of onPostExecute, so no tabs are added.
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getResources().getString(R.string.search_loading_message) + " \"" + searchTerm + "\"");
            dialog.setCancelable(false);
            dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(
                    R.string.dialog_cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface di, int i) {
                    di.dismiss();
                    getActivity().onBackPressed();
                    cancel(true);
                }
            });
            dialog.show();

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread after searchShows has returned. A screen rotated or left
            // meanwhile has taken the dialog's window; a recreated screen searches again.
            if (!isAdded()) {
                return;
            }
            dialog.dismiss();
            // Each tab's bundle carries its own index and the same term.
            Bundle bAll = new Bundle();
            bAll.putInt(SearchTabFragment.SELECTED_TAB, SearchTabFragment.TAB_ALL);
            bAll.putString("searchTerm", searchTerm);
            Bundle bTitle = new Bundle();
            bTitle.putInt(SearchTabFragment.SELECTED_TAB, SearchTabFragment.TAB_TITLES);
            bTitle.putString("searchTerm", searchTerm);
            Bundle bGenre = new Bundle();
            bGenre.putInt(SearchTabFragment.SELECTED_TAB, SearchTabFragment.TAB_GENRE);
            bGenre.putString("searchTerm", searchTerm);
            // The same string serves as both the tab's tag and its label.
            mTabHost.addTab(
                    mTabHost.newTabSpec(getResources().getString(R.string.search_result_all)).setIndicator(
                            getResources().getString(R.string.search_result_all)),
                    SearchResultFragment.class, bAll);
            mTabHost.addTab(
                    mTabHost.newTabSpec(getResources().getString(R.string.search_result_title)).setIndicator(
                            getResources().getString(R.string.search_result_title)),
                    SearchResultFragment.class, bTitle);
            mTabHost.addTab(
                    mTabHost.newTabSpec(getResources().getString(R.string.search_result_genre)).setIndicator(
                            getResources().getString(R.string.search_result_genre)),
                    SearchResultFragment.class, bGenre);
            // The tabs exist only now, so the tab asked for is selected here.
            mTabHost.setCurrentTab(tabSelected);
        }
    }

    private void searchShows() {

        // With no term, the static lists keep their earlier results.
        if (searchTerm == null) return;

        // These comparisons ignore case, matching the marker spelling set in SearchFragment.
        if (searchTerm.equalsIgnoreCase("isProTipp") || searchTerm.equalsIgnoreCase("isTagesTipp")) {
            showsTipp = new ArrayList<>();
            // showsTipp is made new on each such search and filled in place.
            TVProFragmentsUtil.getTippsShow(showsTipp, searchTerm, getActivity());
        } else {
            // Searches the "showName" and "genre" columns with the same term. Each call's return
            // value replaces the earlier list.
            showsByName = TVProDBUtil.searchShowsByTerm(
                    getActivity(),
                    searchTerm, "showName", false, 0);
            showsByGenre = TVProDBUtil.searchShowsByTerm(
                    getActivity(),
                    searchTerm, "genre", false, 0);
        }
    }
}

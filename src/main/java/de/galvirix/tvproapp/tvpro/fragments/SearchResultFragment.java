/*
 * Shows the results of a show search in a sticky-header list, with the search term and result
 * lists kept in static fields of SearchTabFragment. Submitting a query in the action-bar
 * SearchView stores the term and runs AsyncSearchShows, which fills those static lists from the
 * database, or loads a tip list for the terms "isProTipp" and "isTagesTipp". getFiltered then
 * picks the list for the selected tab, sorts it and hands it to initializeShowList. getFiltered
 * also runs on activity creation and on every resume, so results are rebuilt from the shared
 * static state after navigation. Tapping a row opens details in a side pane in landscape or in
 * TVProDetailsActivity otherwise. A long press toggles the show's watch state, and the options
 * menu toggles whether the current term is recommended.
 */
package de.galvirix.tvproapp.tvpro.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProDetailsActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.contracts.OnFragmentAttachedListenerInt;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.items.SimpleMainListItem;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchResultFragment extends BaseListFragment implements  AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener {

	/**
	 * Assigned only in onCreateOptionsMenu, so it stays null until the menu is built; onResume and
	 * onPause check for that.
	 */
	private SearchView searchView;
	private MenuItem searchMenuItem,recommendToggleMeun;
	/**
	 * Read from the arguments under SearchTabFragment.SELECTED_TAB in onActivityCreated, and stays
	 * 0 without arguments; getFiltered uses it to choose the shown list.
	 */
	private int tab; // SELECTED TAB
	/**
	 * Set in onPause to the first visible row and restored in onResume with setSelectionFromTop,
	 * so the scroll position survives leaving and returning.
	 */
	private int index; // LISTVIEW SELECTION POS
	private TextView messageText;
	private CharSequence actualTitle;
	/**
	 * Set to the activity in onResume when it implements the interface, and cleared again in
	 * onPause.
	 */
	private OnFragmentAttachedListenerInt attachCallback;
	/**
	 * Created in onCreateView only when a context exists, so every logEvent call checks it for
	 * null.
	 */
	private FirebaseAnalytics firebaseAnalytics;

	/**
	 * Called from onCreateOptionsMenu once searchView is set. Wires submit and close handling,
	 * then restyles the platform SearchView's inner text field and close button, which are found
	 * through framework id names.
	 */
	private void configureSearchView(){
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String term) {
				//hide softkeyboard
				searchView.clearFocus();
				 
				// The old term is kept so the progress dialog's cancel button can put back both
				// the static term and the query text.
				String prevTerm = SearchTabFragment.searchTerm;
				SearchTabFragment.searchTerm = term;
				
				TVProFragmentsUtil.hideKeyboard(searchView);
				Bundle bundle = new Bundle();
				bundle.putString("search_term",term);
				if (firebaseAnalytics != null) {
					firebaseAnalytics.logEvent("search", bundle );
				}
				
				// doInBackground reads the static term, so it has to be assigned before the task
				// is started.
				new AsyncSearchShows(prevTerm).execute();
				if(TVProBaseActivity.dev_tracking != null){
					TVProBaseActivity.dev_tracking.setScreenName("start/search/didSearch/" + term);
					TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
					}
				
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves text changes to the default handling; a search starts
				// only on submit.
				return false;
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {

			@Override
			public boolean onClose() {

				// Collapsing the menu item folds the search field back into its icon.
				if(searchMenuItem!= null){

					if(searchMenuItem.getActionView() != null)
						searchMenuItem.collapseActionView();
				};

				if(getView() != null){
					TVProFragmentsUtil.hideKeyboard(getView());
				}
				// Returning false lets the SearchView run its own close handling as well.
				return false;
			}
		});

		
		// The inner text field has no public accessor, so its id is resolved by name at runtime;
		// if it is not found, searchPlate is null and all styling below is skipped.
		int searchPlateId = getResources().getIdentifier("android:id/search_src_text", null, null);
		EditText searchPlate = (EditText)searchView.findViewById(searchPlateId);

		if (searchPlate != null) {
			searchPlate.setTextColor(getResources().getColor(android.R.color.white));
			searchPlate.setHintTextColor(getResources().getColor(android.R.color.white));

			try {
				
				// getTextSize and setHint are called by reflection on the SearchAutoComplete
				// class. Any reflective failure is only printed, and the white colours set above
				// stay with the default hint.
				Class<?> searchAutoCompleteClass = Class.forName("android.widget.SearchView$SearchAutoComplete");
                // The hint has four spaces; the span over index 1 to 2 replaces the second one
                // with the search icon.
                SpannableStringBuilder stopHint = new SpannableStringBuilder("   ");
                stopHint.append(" ");

                // Add the icon as an spannable
                Drawable searchIcon = getResources().getDrawable(R.drawable.action_search); 
                Method mGetTextSize = searchAutoCompleteClass.getMethod("getTextSize");
                double textSIze = (float) mGetTextSize.invoke(searchPlate);
                // The icon is scaled to 1.25 times the text size, e.g. a text size of 40 px gives
                // a 50 by 50 px icon.
                int textSize = (int) (textSIze * 1.25);

                searchIcon.setBounds(0, 0, textSize, textSize);

                stopHint.setSpan(new ImageSpan(searchIcon), 1,  2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // the icon replaces the second character of the hint

                // set the new hint with the icon
                Method mSetHint = searchAutoCompleteClass.getMethod("setHint", CharSequence.class);
                mSetHint.invoke(searchPlate, stopHint);
                

			}catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}


		// The close button is found through its framework id name in the same way; without a match
		// it keeps its default image.
		int closeButtonId = getResources().getIdentifier("android:id/search_close_btn", null, null)  ;
		ImageView closeImage = (ImageView) searchView.findViewById(closeButtonId);
		if(closeImage != null){
			closeImage.setImageResource(R.drawable.action_close);
		}

	}

	/**
	 * For the two tip terms, showsTipp is used whatever the tab is. TAB_ALL copies the name and
	 * genre results into a new list, so a show found by both appears twice until removeDuplicates
	 * runs. The other two tabs use the static lists directly, and any other tab value leaves
	 * filtered null and shows the no-result message.
	 */
	private void getFiltered(){
		ArrayList<TVShowBase> filtered = null;
		
		if (SearchTabFragment.searchTerm.equalsIgnoreCase("isProTipp") ||SearchTabFragment.searchTerm.equalsIgnoreCase("isTagesTipp")) {
			filtered = SearchTabFragment.showsTipp;
		} else {
			
			switch (tab) {
			case SearchTabFragment.TAB_ALL:		
				filtered = new ArrayList<>();
				if(SearchTabFragment.showsByName != null)
					filtered.addAll(SearchTabFragment.showsByName);
				
				if(SearchTabFragment.showsByGenre != null)
					filtered.addAll(SearchTabFragment.showsByGenre);
				
				break;
	
			case SearchTabFragment.TAB_TITLES: 
					filtered = SearchTabFragment.showsByName;
				break;
	
			case SearchTabFragment.TAB_GENRE:
					filtered = SearchTabFragment.showsByGenre;
				break;
			}
		}
		
		if(filtered != null  && !filtered.isEmpty()){
			
			// After TVProFragmentsUtil.removeDuplicates, Collections.sort orders the list by
			// TVShowBase's natural ordering.
			filtered = TVProFragmentsUtil.removeDuplicates(filtered,false);
			Collections.sort(filtered);
			initializeShowList(filtered);
			View div = getActivity().findViewById(R.id.divider);

			if (div != null) {
				div.setVisibility(View.VISIBLE);
			}

		}else{

			// The previous search's shows are taken off the list.
			if (adapter != null) {
				adapter.getmContent().clear();
				adapter.notifyDataSetChanged();
			}
			// The message shows the raw term, e.g. the no-result text followed by "abc" in quotes.
			messageText.setVisibility(View.VISIBLE);
			messageText.setText(getResources().getString(R.string.recommend_no_result) + " \"" + SearchTabFragment.searchTerm + "\"");
		
		}
	}

	public OnFragmentAttachedListenerInt getFragmentAttachedCallback() {
		return this.attachCallback;
	}

	public void setFragmentAttachedCallback(
			OnFragmentAttachedListenerInt fragmentAttachedCallback) {
		this.attachCallback = fragmentAttachedCallback;
	}

	/**
	 * onPreExecute shows a modal progress dialog, doInBackground fills the static result lists,
	 * and onPostExecute dismisses the dialog and redraws the list. The string parameters are not
	 * read.
	 */
	private class AsyncSearchShows extends AsyncTask<String, Void, Void> {

		ProgressDialog dialog;
		String previousTerm;

		public AsyncSearchShows(String prevTerm){
			this.previousTerm = prevTerm;
		}

		@Override
		protected Void doInBackground(String... params) {
			// Tip terms get a fresh showsTipp list filled by getTippsShow; any other term is
			// queried twice, once on the "showName" field and once on "genre".
			if (SearchTabFragment.searchTerm.equalsIgnoreCase("isProTipp") ||SearchTabFragment.searchTerm.equalsIgnoreCase("isTagesTipp")) {
				SearchTabFragment.showsTipp = new ArrayList<>();
				TVProFragmentsUtil.getTippsShow(SearchTabFragment.showsTipp, SearchTabFragment.searchTerm, getActivity());
			} else {
				ArrayList<TVShowBase> amountByName = TVProDBUtil.searchShowsByTerm(getActivity(), SearchTabFragment.searchTerm,
						"showName", false, 0);
				ArrayList<TVShowBase> amountByGenre = TVProDBUtil.searchShowsByTerm(getActivity(), SearchTabFragment.searchTerm,
						"genre", false, 0);
				// Both static lists are replaced only after both queries have finished, so name
				// and genre results always belong to the same term.
				SearchTabFragment.showsByName = amountByName;
				SearchTabFragment.showsByGenre = amountByGenre;
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.search_loading_message) + " \"" + SearchTabFragment.searchTerm + "\"");
			// The dialog cannot be closed with back; the cancel button dismisses it and cancels
			// the task, and a cancelled AsyncTask does not call onPostExecute, so the list is not
			// redrawn.
			dialog.setCancelable(false);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.dialog_cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							cancel(true);
							SearchTabFragment.searchTerm = previousTerm;
							searchView.setQuery(previousTerm, false);
						}
					});

			dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A screen left or rotated meanwhile has taken the dialog's window; the results stay
			// in SearchTabFragment's lists, which getFiltered reads on resume.
			if (!isAdded()) {
				return;
			}
			dialog.dismiss();
			// The recommend menu item is refreshed for the new term without a toast, then the list
			// is rebuilt from the new results.
			updateRecommendViews(false);
			getFiltered();
		}
	}

	/**
	 * Reports a scroll event only when scrolling comes to rest, not on every scroll step.
	 */
	private AbsListView.OnScrollListener getOnScrollListener(){
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					if(TVProBaseActivity.dev_tracking != null){
						TVProBaseActivity.dev_tracking.setScreenName("start/search/results/" + "didScroll" + "/");
						TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		};
	}

	/**
	 * positive picks the "added" text and false the "removed" one; without an activity nothing is
	 * shown.
	 */
	private void toast(boolean positive){
		if (getActivity() != null && positive)
		Toast.makeText(getActivity(), "\"" + SearchTabFragment.searchTerm + "\" "+ getResources().getString(R.string.ab_hint_recomm),
				Toast.LENGTH_SHORT).show();
		else if(getActivity() != null && !positive)
			Toast.makeText(getActivity(), "\"" + SearchTabFragment.searchTerm + "\" "+ getResources().getString(R.string.ab_hint_recomm_remove),
					Toast.LENGTH_SHORT).show();
	}
	/**
	 * isToRecommend decides the menu icon and title and which analytics event is logged. The event
	 * is logged on every call, even when showtoast is false, as after each search and on menu
	 * creation. recommendToggleMeun must already have been set by onCreateOptionsMenu.
	 */
	private void updateRecommendViews(boolean showtoast){

		Bundle bundle = new Bundle();
		//recommend views update
		if(TVProFragmentsUtil.isToRecommend(getActivity(), SearchTabFragment.searchTerm)){
			recommendToggleMeun.setIcon(R.drawable.menu_vorschl_highl);
			recommendToggleMeun.setTitle(R.string.recommend_enabled);
			if (firebaseAnalytics != null) {
				firebaseAnalytics.logEvent("recommendations_add", bundle);
			}
			if(showtoast)
				toast(true);
		}else if(!TVProFragmentsUtil.isToRecommend(getActivity(), SearchTabFragment.searchTerm)){
			recommendToggleMeun.setIcon(R.drawable.actionbar_recommend);
			recommendToggleMeun.setTitle(R.string.recommend_disable);
			if (firebaseAnalytics != null) {
				firebaseAnalytics.logEvent("recommendations_remove", bundle);
			}
				if(showtoast)
					toast(false);
		}
	}



	/**
	 * The two tip terms map to their localized names, and terms longer than 20 characters are cut
	 * to 18 plus "...", e.g. a 25-character term becomes 21 characters. A null term gives the
	 * generic header. The result also seeds the SearchView query and is passed to the attach
	 * callback.
	 */
	@Override
	public String getTitle() {
		if(SearchTabFragment.searchTerm != null){
		if (SearchTabFragment.searchTerm.equalsIgnoreCase("isProTipp"))
			return getResources().getString(R.string.recommend_protip);
			else if(SearchTabFragment.searchTerm.equalsIgnoreCase("isTagesTipp"))
				return getResources().getString(R.string.recommend_tages_tip);
			else if(SearchTabFragment.searchTerm.length() > 20)
				return SearchTabFragment.searchTerm.substring(0, 18) + "...";
			else 
				return SearchTabFragment.searchTerm;
		}	
		else
			return getResources().getString(R.string.header_search_result);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu would not run, and searchView and
		// recommendToggleMeun would stay null.
		setHasOptionsMenu(true);
		
		if(TVProBaseActivity.dev_tracking != null){
			TVProBaseActivity.dev_tracking.setScreenName("start/search/results");
			TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	/**
	 * The tab is read from the arguments before getFiltered, so the first fill already uses the
	 * selected tab.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {	
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.header_search);
		TVProBaseActivity.mTitle = getResources().getString(R.string.header_search);
		((AppCompatActivity) getActivity()).getSupportActionBar().show();
			
		Bundle arguments = getArguments();
		if (arguments != null)
			this.tab = arguments.getInt(SearchTabFragment.SELECTED_TAB);
	
		
		TVProMainActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);
		
		getFiltered();

		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onResume() {
		TVProMainActivity.shutdownImageTaskPool();

		// Rebuilds the list from the static lists, which picks up results from a search that
		// finished while the fragment was detached.
		getFiltered();

		if(getActivity() instanceof OnFragmentAttachedListenerInt){
              setFragmentAttachedCallback((OnFragmentAttachedListenerInt)getActivity());
              getFragmentAttachedCallback().onfragmentAttachedListener(getTitle(),this);
		}
		
		// Scrolling is restored after getFiltered has refilled the list, so the saved index refers
		// to the new content.
		if(mStickyList != null){
			ListView wrapped = mStickyList.getWrappedList();
			if(wrapped != null)
				wrapped.setSelectionFromTop(index, 0);
		}
		
		// hide (potentially reopened) software keyboard when returning to this fragment
		if (searchView != null)
			TVProFragmentsUtil.hideKeyboard(searchView);
		
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onPause() {
		if(getFragmentAttachedCallback() != null){
			setFragmentAttachedCallback(null);
			}
		
		if(actualTitle != null && actualTitle.length() >0 ){
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(actualTitle);
			actualTitle = null;
		}
		
		// The first visible position is stored here so that onResume can scroll back to it.
		if(mStickyList != null){
			ListView wrapped = mStickyList.getWrappedList();
			if(wrapped != null)
				index = wrapped.getFirstVisiblePosition();
		}
		
		// hide softkeyboard when leaving fragment
		if (searchView != null)
			TVProFragmentsUtil.hideKeyboard(searchView);
		
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the item first and consumes it if it handles it.
		if (TVProMainActivity.mDrawerToggle.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId()) {
		case R.id.search:
			if (searchMenuItem != null && searchView != null) {
				searchMenuItem.expandActionView();
				searchView.setIconified(false);
			}
			break;

			// A term already marked for recommendation is removed, otherwise it is added;
			// updateRecommendViews then reads the state again and shows the matching toast. An
			// empty or null term does nothing.
			case R.id.action_add_recommend:{
				if(SearchTabFragment.searchTerm != null && !SearchTabFragment.searchTerm.isEmpty() && TVProFragmentsUtil.isToRecommend(getActivity(), SearchTabFragment.searchTerm)){
					TVShowDetailFragment.updateRecommendList(false, getActivity(), SearchTabFragment.searchTerm, null);
					updateRecommendViews(true);
				}else if (SearchTabFragment.searchTerm != null && !SearchTabFragment.searchTerm.isEmpty()){
					TVShowDetailFragment.updateRecommendList(true, getActivity(), SearchTabFragment.searchTerm, null);
					updateRecommendViews(true);
				}
			}

			default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void notifyFilter(View filtergroup) {}

	/**
	 * Without an adapter from getWatchListAdapter the method returns and leaves the view
	 * unchanged. An empty input detaches the adapter and shows the no-result message, using the
	 * localized name for the two tip terms.
	 */
	public void initializeShowList(List<TVShowBase> shows) {
		adapter = getWatchListAdapter();
		if (adapter == null)
			return;
		adapter.getmContent().clear();

		if (shows == null || shows.isEmpty()) {
			mStickyList.setAdapter(null);

			messageText.setVisibility(View.VISIBLE);
			if(SearchTabFragment.searchTerm.equalsIgnoreCase("isProTipp")){
				messageText.setText(getResources().getString(R.string.recommend_no_result) + " \"" + getResources().getString(R.string.recommend_protip) + "\"");
			}else if(SearchTabFragment.searchTerm.equalsIgnoreCase("isTagesTipp")){
				messageText.setText(getResources().getString(R.string.recommend_no_result) + " \"" + getResources().getString(R.string.recommend_tages_tip) + " \"");
			}else{
				messageText.setText(getResources().getString(R.string.recommend_no_result) + " \"" + SearchTabFragment.searchTerm + "\"");}
		} else {
			messageText.setVisibility(View.GONE);
			for (TVShowBase shwBase : shows) {

				// Only shows that isShowValid accepts and that have a non-null, non-virtual
				// provider are added.
				if(TVProDateTimeUtil.isShowValid(shwBase) && shwBase.getShowProvider() != null && !shwBase.getShowProvider().isVirtual() ){
					adapter.getmContent().add(new SimpleMainListItem(shwBase));
					}

			}

			// Section headers are set up before the adapter is attached, so the sticky headers
			// match the new content.
			adapter.getSectionHeaderInit();
			mStickyList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
			// The side pane is filled only when this fragment is the main content, the list has
			// rows, the device is not portrait-only, and the layout contains the detail container.
			if(((TVProBaseActivity)getActivity()).getMainContentFrag() instanceof SearchResultFragment){
			
				if (!adapter.isEmpty() && !getResources().getBoolean(R.bool.portrait_only)) {
					confDetailsFrag();
		
					if (detailsFrag != null && getActivity() != null
							&& getActivity().findViewById(R.id.detailFragmentSearchResult) != null)
						getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.detailFragmentSearchResult, detailsFrag).commit();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tvpro_search_result_list_layout, container, false);

		if (getContext() != null){
			firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
		}


		// SETUP STICKYLISTHEADERS IN THIS FRAGMENT
		mStickyList = rootView.findViewById(R.id.list);
		// Both listeners are this fragment, so row taps reach onItemClick and header taps reach
		// onHeaderClick.
		mStickyList.setOnItemClickListener(this);
		mStickyList.setOnHeaderClickListener(this);
		mStickyList.getWrappedList().setLongClickable(true);
		mStickyList.setDrawingListUnderStickyHeader(true);
		mStickyList.setFastScrollEnabled(true);
		mStickyList.setFastScrollAlwaysVisible(false);
		mStickyList.setAreHeadersSticky(true);

		// A long press toggles the watch state, calls playMedia, saves the show on a separate
		// thread and shows or hides the row's watch-list mark.
		mStickyList.getWrappedList().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
										   int pos, long id) {

				if (adapter != null) {
					final SimpleMainListItem item = (SimpleMainListItem) adapter.getItem(pos);
					if (item instanceof SimpleMainListItem) {
						
						item.getTvShow().toggleWatch();
						 
						MultiMediaUtil.playMedia(item.getTvShow(), getActivity());
						
						// The activity is captured before the thread starts, because getActivity
						// can return null once the fragment is detached.
						final FragmentActivity activity = getActivity();
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								TVProFragmentsUtil.updateLocal(item.getTvShow(), activity);
								
							}
						}
						).start();
						Bundle bundle = new Bundle();
						if(item.getTvShow().isToWatch())
						{
							View mark = v.findViewById(R.id.content_watchlist_toggle);
							if(mark !=null){
								if ( firebaseAnalytics != null ){
									firebaseAnalytics.logEvent("watchlist_add", bundle );
								}
								mark.setVisibility(View.VISIBLE);

							}
						} else 
						{
							View mark = v.findViewById(R.id.content_watchlist_toggle);
							if(mark !=null){
								if ( firebaseAnalytics != null ){
									firebaseAnalytics.logEvent("watchlist_remove", bundle );
								}
								mark.setVisibility(View.GONE);
							}
						}

					}
					// Returning true consumes the long press so the row does not also get a click;
					// false is returned only without an adapter.
					return true;
				}
				return false;
			}
		});

		messageText = (TextView) rootView.findViewById(R.id.search_list_empty_message);
		
		mStickyList.setOnScrollListener(getOnScrollListener());

		// In portrait the detail container is hidden, because onItemClick then opens a separate
		// activity instead of the pane.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			FrameLayout detailsCont = (FrameLayout) rootView.findViewById(R.id.detailFragmentSearchResult);
			if(detailsCont != null)
				detailsCont.setVisibility(View.GONE);
			
		}
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Any items already in the menu are removed, so only this fragment's menu is shown.
		menu.clear();

		inflater.inflate(R.menu.menu_search_result, menu);

		searchMenuItem = menu.findItem(R.id.search);
		// When the menu resource gives no action view, a plain SearchView is created and attached.
		if (searchMenuItem.getActionView() == null) {
			SearchView sv = new SearchView(getActivity());
			searchMenuItem.setActionView(sv);
		}

		searchView = (SearchView) searchMenuItem.getActionView();

		// The field is pre-filled with getTitle, expanded and not iconified, then loses focus so
		// the keyboard does not open.
		if (searchView != null) {
			searchView.setQuery(getTitle(), false);
			configureSearchView();
			searchMenuItem.expandActionView();
			searchView.setIconified(false);
			searchView.clearFocus();
		}
		recommendToggleMeun = menu.findItem(R.id.action_add_recommend);
		updateRecommendViews(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * In landscape a new TVShowDetailFragment replaces the side pane. Otherwise the show goes into
	 * the static TVProMainActivity.showObject and TVProDetailsActivity is started with the
	 * provider's server id as "channelId".
	 */
	@Override
	public void onItemClick(AdapterView<?> av, View v, int pos, long id) {

		if (adapter != null) {
			SimpleMainListItem item = adapter.getItem(pos);

			if (item != null && item instanceof SimpleMainListItem) {
				SimpleMainListItem si = (SimpleMainListItem)item;

				if (item.getTvShow() != null && getActivity() != null) {

					refreshChecked(av,v,pos,item.getTvShow().getShowServerID());
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
						detailsFrag = TVShowDetailFragment.newInstance(item.getTvShow());

						if(getActivity() != null && getActivity().findViewById(R.id.detailFragmentSearchResult) != null)
							getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.detailFragmentSearchResult, detailsFrag).commit();

					}else{
						TVProMainActivity.showObject = item.getTvShow();
						Intent showIntent = new Intent(getActivity(), TVProDetailsActivity.class);
						showIntent.putExtra("channelId", item.getTvShow().getShowProvider().getProviderServerID());
						startActivity(showIntent);
					}
					
					if(TVProBaseActivity.dev_tracking != null){
						TVProBaseActivity.dev_tracking.setScreenName("start/search/results/" + "details");
						TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
					}
				}
			}
		}
	}

	/**
	 * Header taps are ignored.
	 */
	@Override
	public void onHeaderClick(StickyListHeadersListView lv, View header,
							  int pos, long id, boolean dir) {}
	
	
	/**
	 * Update codes are ignored here; the list is refreshed only through getFiltered.
	 */
	@Override
	public void onDataSetUpdateListener(int updateCode) {}

}

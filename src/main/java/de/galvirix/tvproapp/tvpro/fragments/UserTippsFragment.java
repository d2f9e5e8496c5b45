/*
 * Shows a sticky-header list of shows taken from TVProFragmentsUtil.getUserTippsFiltered, passed
 * through FetchUserTipps.freeFilter with an argument of 1 without an active gold subscription and
 * 5 with one, then sorted by period tag and watch-list count. getFiltered is the single refresh
 * path: it runs from onActivityCreated and onResume, and from onwatchListChanged only while the
 * fragment is not paused. onCreateView must run first, because it sets the views and adapter that
 * getFiltered null-checks. Tapping a row fills a detail pane in landscape or hands the show to the
 * selection callback otherwise. A long press toggles the show's watch state, saves it on a
 * background thread and logs the change.
 */
package de.galvirix.tvproapp.tvpro.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.subscription.SubscriptionActivity;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.communication.FetchUserTipps;
import de.galvirix.tvproapp.tvpro.contracts.OnFragmentAttachedListenerInt;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.items.SimpleMainListItem;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class UserTippsFragment extends BaseListFragment implements AdapterView.OnItemClickListener,
StickyListHeadersListView.OnHeaderClickListener{

	/**
	 * variables
	 */
	private boolean pasued;
	private StickyListHeadersListView mStickyList;
	private View messageHeaderHolder;
	private View inProgress;
	private TextView headertext;
	private TextView messageText;
	/**
	 * Only inflated in onCreateView when gold is not active; otherwise it stays null and
	 * initializeShowList's visibility changes skip it.
	 */
	private View footerView;


	/**
	 * Holds the hosting activity between onResume and onPause; onPause sets it back to null.
	 */
	private OnFragmentAttachedListenerInt attachCallback;
	private FirebaseAnalytics firebaseAnalytics;

	/**
	 * methods
	 */

	public void getFiltered(){
		final ArrayList<TVShowToday> showItems;
		showItems = TVProFragmentsUtil.getUserTippsFiltered(getActivity());

		if(showItems == null || showItems.isEmpty()){
			if(adapter != null){
				adapter.getmContent().clear();
				adapter.notifyDataSetChanged();
			}
			if(messageText != null){
				messageText.setText(R.string.user_tipps_empty_message);
				if(messageHeaderHolder != null)messageHeaderHolder.setVisibility(View.GONE);
				if(inProgress != null)inProgress.setVisibility(View.VISIBLE);
			}
			return;
		}

		List<TVShowToday> daylyList;
		if(!SubscriptionManager.getInstance().isGoldActive()){
			daylyList =  FetchUserTipps.freeFilter(showItems,1);
		}else{
			daylyList = FetchUserTipps.freeFilter(showItems,5);
		}

		// Within one period tag, shows sort by watch-list count, highest first. Period tags keep
		// the order in which they first appear in the list freeFilter returned.
		Collections.sort(daylyList, new UserTippsComparator(daylyList));
		
		if(inProgress != null)inProgress.setVisibility(View.GONE);
		
		// The preference counts as on when it has never been set, so the header message shows by
		// default.
		if(TVProPreferenceUtil.getSharedPreference("APPEARANCE_SOUND_HINTS", getActivity(), true)){
			if(messageHeaderHolder != null)messageHeaderHolder.setVisibility(View.VISIBLE);
			if(headertext != null)headertext.setText(R.string.user_tipps_header_message);
		}else{
			if(messageHeaderHolder != null)messageHeaderHolder.setVisibility(View.GONE);
		}

		// Content is cleared first because initializeShowList only appends; each of the two
		// refreshes during start-up (onActivityCreated, then onResume) would otherwise add the
		// shows again.
		if(adapter != null){
			adapter.getmContent().clear();
			initializeShowList(daylyList);
			adapter.notifyDataSetChanged();

			// The detail pane is filled only when this fragment is the activity's main content,
			// the list has rows and the layout is not portrait-only; the cast requires a
			// TVProBaseActivity host. detailsFrag is still null-checked after confDetailsFrag
			// before the transaction.
			if(((TVProBaseActivity)getActivity()).getMainContentFrag() instanceof UserTippsFragment && !adapter.isEmpty() && !getResources().getBoolean(R.bool.portrait_only)){
				confDetailsFrag();
				if(detailsFrag != null
						&& getActivity() != null 
						&& getActivity().findViewById(R.id.detailFragmentUserTipps) != null){
					getActivity().getSupportFragmentManager().beginTransaction()
					.replace(R.id.detailFragmentUserTipps, detailsFrag).commit();
					getActivity().findViewById(R.id.divider).setVisibility(View.VISIBLE);//VISIBLE
				}
			}
		}

	}

	public OnFragmentAttachedListenerInt getFragmentAttachedCallback() {
		return attachCallback;
	}

	public void setFragmentAttachedCallback(OnFragmentAttachedListenerInt attachCallback) {
		this.attachCallback = attachCallback;
	}

	/**
	 * Orders by descending watch-list count between shows whose period tags match, ignoring case.
	 * Other pairs are ordered by the first appearance of their tags in the given list, then by tag.
	 */
	public class UserTippsComparator implements Comparator<TVShowToday> {

		/**
		 * Distinct period tags in the order they first appear in the constructor's list, with
		 * duplicates detected ignoring case.
		 */
		private final List<String> tagOrder = new ArrayList<String>();

		/**
		 * Example: tags "A", "b", "a" give tagOrder ["A", "b"], because rank("a") finds index 0
		 * and is not equal to the size.
		 */
		public UserTippsComparator(List<TVShowToday> shows) {
			for(TVShowToday show : shows){
				String tag = FetchUserTipps.getPeriodTag(show);
				if(rank(tag) == tagOrder.size())tagOrder.add(tag);
			}
		}

		/**
		 * Linear search that returns tagOrder.size() for an unknown tag; the constructor relies on
		 * that value to mean "not seen yet".
		 */
		private int rank(String tag) {
			for(int i = 0; i < tagOrder.size(); i++){
				if(tagOrder.get(i).equalsIgnoreCase(tag))return i;
			}
			return tagOrder.size();
		}

		@Override
		public int compare(TVShowToday sb1, TVShowToday sb2) {

			String tag1 = FetchUserTipps.getPeriodTag(sb1);
			String tag2 = FetchUserTipps.getPeriodTag(sb2);
			// Equal tags sort by descending count: counts 3 and 7 make compare return 1, so the
			// show with 7 comes first.
			if(tag1.equalsIgnoreCase(tag2)){
				if(sb1.getWatchListCount() == sb2.getWatchListCount()){
					return 0;
				}else if (sb1.getWatchListCount() < sb2.getWatchListCount()) {
					return 1;
				} else {
					return -1;
				}
			}

			int r1 = rank(tag1);
			int r2 = rank(tag2);
			// Tags the constructor saw always have distinct ranks here. Only tags that are both
			// missing from tagOrder share the rank size(), and they fall back to alphabetical
			// order ignoring case.
			if(r1 != r2)return r1 < r2 ? -1 : 1;
			return String.CASE_INSENSITIVE_ORDER.compare(tag1, tag2);
		}
	}

	/**
	 * Sends one tracking hit each time scrolling comes to rest; onScroll does nothing.
	 */
	private AbsListView.OnScrollListener getOnScrollListener() {
		return new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(final AbsListView view,
					final int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if(TVProBaseActivity.dev_tracking != null){
						TVProBaseActivity.dev_tracking.setScreenName("start/userTipps/didScroll/");
						TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
					}
				}
			}

			@Override
			public void onScroll(final AbsListView view,
					final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount) {
			}
		};
	}

	@Override
	public String getTitle() {
		return getResources().getString(R.string.header_user_tipps);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if(TVProBaseActivity.dev_tracking != null){
			TVProBaseActivity.dev_tracking.setScreenName("start/userTipps");
			TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	/**
	 * Assumes the host is an AppCompatActivity with an action bar, and writes the title and drawer
	 * state into TVProMainActivity's static fields before loading the list.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		((AppCompatActivity)getActivity()).getSupportActionBar().show();
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.header_user_tipps);

		TVProMainActivity.mTitle = getResources().getString(R.string.header_user_tipps);
		
		TVProMainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
		getFiltered();
	}

	@Override
	public void onResume() {
       TVProMainActivity.shutdownImageTaskPool();
		// Cleared before the refresh so that watch-list changes reported while resumed trigger
		// getFiltered again.
		pasued = false;
		getFiltered();
		
		// The cast fails with ClassCastException unless the host implements
		// OnFragmentAttachedListenerInt; the host receives this fragment's title and the fragment
		// itself.
		setFragmentAttachedCallback((OnFragmentAttachedListenerInt)getActivity());
		getFragmentAttachedCallback().onfragmentAttachedListener(getTitle(),this);
		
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
		pasued = true;
		super.onPause();
	}

	@Override
	public void onDataSetUpdateListener(int updateCode) {

	}

	/**
	 * Creates the adapter if missing, then appends one SimpleMainListItem per show without
	 * clearing, so callers clear first. An empty list hides the footer and adds nothing.
	 */
	public void initializeShowList(final List<TVShowToday> showsItems) {

		if(adapter == null)adapter = getUserListAdapter();

		if(showsItems == null || showsItems.isEmpty()){
			if(footerView != null)footerView.setVisibility(View.GONE);
			return;
		}

		if(footerView != null)footerView.setVisibility(View.VISIBLE);

		for(TVShowToday tvshow : showsItems){
			adapter.getmContent().add(new SimpleMainListItem(tvshow));
		}

		// Called after all rows are added so section headers are built from the complete content.
		adapter.getSectionHeaderInit();
	}

	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header,
			int itemPosition, long headerId, boolean currentlySticky) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(adapter == null)return;

		SimpleMainListItem item = adapter.getItem(position);
		if(item != null && item instanceof SimpleMainListItem && item.getTvShow() != null){
			int serverid = item.getTvShow().getShowServerID();

			refreshChecked(parent,view, position,serverid);
			
			//check orientation
			int orientation =getResources().getConfiguration().orientation;
			// In landscape a new TVShowDetailFragment for the tapped show replaces the detail pane
			// if the pane exists. In any other orientation the show goes to the base class's
			// selection callback instead.
			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
				detailsFrag = TVShowDetailFragment.newInstance(item.getTvShow());
				if(getActivity() != null &&
						getActivity().findViewById(R.id.detailFragmentUserTipps)
						!= null){
					getActivity().getSupportFragmentManager().beginTransaction()
					.replace(R.id.detailFragmentUserTipps, detailsFrag).commit();
				}
			}else{
				if(getShowSelectedCallback() != null && item != null){
					getShowSelectedCallback().onShowItemSelected(item.getTvShow());
				}
			}//landscape end

			if(TVProBaseActivity.dev_tracking != null){
				TVProBaseActivity.dev_tracking.setScreenName("start/userTipps/details");
				TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
			}
		}

	}

	@Override
	public void notifyFilter(View v) {
	}

	/**
	 * Called from outside the fragment; it refreshes only while attached and not paused, so a
	 * paused fragment picks up changes on its next onResume.
	 */
	public void onwatchListChanged(){
		if(getActivity() != null && !pasued){
			getFiltered();
		}
	}


	@Override  
	public void setUserVisibleHint(boolean isVisibleToUser) {  

		super.setUserVisibleHint(isVisibleToUser);  

		// Lets the sensor rotate the activity freely whenever this fragment becomes visible.
		if (isVisibleToUser) {  
			Activity activity = getActivity();
			if(activity != null){
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
		}  
	}  

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootview = inflater.inflate(R.layout.tvpro_user_tipps_list,container,false);

		if(getContext() != null){
			firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
		}

		mStickyList = (StickyListHeadersListView)rootview.findViewById(R.id.list);

		mStickyList.setOnItemClickListener(this);
		mStickyList.setOnHeaderClickListener(this);
		
		// Non-gold users get a tappable footer that opens SubscriptionActivity. The "LaunchFrom"
		// extra is added only when isKindleFire returns false, and the event is logged only when
		// Firebase was obtained.
		if(!SubscriptionManager.getInstance().isGoldActive()){
			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			// inflate the footer
			footerView = layoutInflater.inflate(R.layout.tvpro_gopro_badge_usertipps, null);
			if(footerView != null){
				// The footer is added before setAdapter, which older ListView versions required
				// for footers to appear.
				mStickyList.addFooterView(footerView);
				footerView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//Go to gold subscription activity
						Intent baseActivity = new Intent(getActivity(),SubscriptionActivity.class);
						
						if(!TVProMiscUtil.isKindleFire()){
							baseActivity.putExtra("LaunchFrom", 99999);//REQUEST CODE FOR PURCHASE FLOW
						}
						
						startActivity(baseActivity);

						if(firebaseAnalytics != null) {
							firebaseAnalytics.logEvent("gold_banner_usertipps", new Bundle());
							SubscriptionManager.getInstance().getSubscriptionConfiguration().setPurchaseEventTracker("gold_banner_usertipps");
						}
					}
				});
			}
		}

		adapter = getUserListAdapter();

		if(adapter != null)mStickyList.setAdapter(adapter);

		mStickyList.setLongClickable(true);
		mStickyList.setDrawingListUnderStickyHeader(true);

		mStickyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view,
					int position, long id) {
				if(adapter == null)return false;

				// The watch flag is toggled on the in-memory show first, so the row marker and log
				// event below reflect the new state right away while updateLocal persists it off
				// the UI thread. The handler returns true, which consumes the long press so no
				// item click follows.
				final SimpleMainListItem lItem = adapter.getItem(position);
				if(lItem instanceof SimpleMainListItem){
					lItem.getTvShow().toggleWatch();

					MultiMediaUtil.playMedia(lItem.getTvShow(),getActivity());

					// The activity is captured on the UI thread because getActivity may return
					// null once the fragment detaches while the thread is still running.
					final Activity activity = getActivity();
					Thread lThread = new Thread(new Runnable() {

						@Override
						public void run() {

							TVProFragmentsUtil.updateLocal(lItem.getTvShow(),activity);
						}
					});
					lThread.start();

					Bundle loggingEvt = new Bundle();
					
					if(lItem.getTvShow().isToWatch()){
						View itemView = view.findViewById(R.id.content_watchlist_toggle);
						if(itemView != null){
							if(firebaseAnalytics != null)firebaseAnalytics.logEvent("watchlist_add", loggingEvt);
							itemView.setVisibility(View.VISIBLE);
						}
					}else{
						View itemView = view.findViewById(R.id.content_watchlist_toggle);
						if(itemView != null){
							if(firebaseAnalytics != null)firebaseAnalytics.logEvent("watchlist_remove", loggingEvt);
							itemView.setVisibility(View.GONE);
						}
					}

				}

				return true;
			}
		});

		messageHeaderHolder = rootview.findViewById(R.id.list_message_header_holder);

		inProgress = rootview.findViewById(R.id.in_progress);

		headertext = 	(TextView)rootview.findViewById(R.id.list_message_header);
		messageText =  (TextView)rootview.findViewById(R.id.list_message);
		mStickyList.setOnScrollListener(getOnScrollListener());
		
		// In portrait the detail frame, when the layout has one, is hidden so the list takes the
		// full width.
		int orientation =getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_PORTRAIT){
			FrameLayout layout = (FrameLayout)rootview.findViewById(R.id.detailFragmentUserTipps);
			if(layout != null)layout.setVisibility(View.GONE);
		}
		return rootview;
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Removes menu items added by the activity or other fragments, so this screen shows no
		// options of its own.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}
}

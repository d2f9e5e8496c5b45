/*
 * Shows TV shows grouped by channel in a sticky-header list, with a horizontal strip of channel
 * filters above it and, in landscape on layouts that are not portrait-only, a detail pane beside
 * it. Shows come from the shared data holder. initializeShowList deduplicates, filters and sorts
 * them into the inherited adapter. A tap in the strip reaches notifyFilter, which narrows the
 * shared list to one channel short name through populateFiltered and rebuilds the list. viewParent
 * remembers the chosen filter so onResume and onDataSetUpdateListener can reapply it, and index
 * carries the first visible row from onPause to onResume. Some shows of provider ID 728 are kept
 * out of the list and instead fill a banner ad slot.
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
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import de.galvirix.tvproapp.tvpro.adapters.HorizontalScrollSelectionAdapter;
import de.galvirix.tvproapp.tvpro.adapters.HorizontalScrollSelectionAdapter.ViewHolder;
import de.galvirix.tvproapp.tvpro.communication.FetchShowDetails;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.contracts.OnFragmentAttachedListenerInt;
import de.galvirix.tvproapp.tvpro.customviews.CustomHorizontalScrollView;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.items.HorizontalScrollitem;
import de.galvirix.tvproapp.tvpro.items.SimpleMainListItem;
import de.galvirix.tvproapp.tvpro.model.ShowProvider;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import de.galvirix.tvproapp.tvpro.utils.URLHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView.OnHeaderClickListener;

/**
 * adapter, mStickyList, detailsFrag and tracker are inherited from BaseListFragment. The fragment
 * registers itself as the list's item-click and header-click listener.
 */
public class ListingsChannelFragment extends BaseListFragment implements
		OnItemClickListener, OnHeaderClickListener {
	
	private HorizontalScrollSelectionAdapter horizontalListAdapter;
	private LinearLayout adViewLayout;
    private LinearLayout secondLevelActionBar;
	private OnFragmentAttachedListenerInt attachCallback;
	/**
	 * Holds every ShowProvider row from the senders DAO. If the query fails it is replaced by an
	 * empty list, so the matching loop still runs and only the all-channels item is added.
	 */
	private List<ShowProvider> allSenders;
	/**
	 * Parent of the last tapped filter TextView. Its tag is a ViewHolder whose title text is read
	 * back to reapply that filter.
	 */
	private View viewParent;
	private CustomHorizontalScrollView customHorizontalScrollView;
	private FirebaseAnalytics firebaseAnalytics;
	/**
	 * Set only after onActivityCreated has filled the list and strip from non-empty shared data.
	 * onResume reapplies the stored filter only when it is true.
	 */
	private boolean init;

	@SuppressWarnings("unchecked")
	private ArrayList<TVShowBase> addContentBYTag(CharSequence tag) {
		ArrayList<TVShowBase> resultArray = new ArrayList<TVShowBase>();
		@SuppressWarnings("rawtypes")
		ArrayList<TVShowBase> tmpShows = (ArrayList<TVShowBase>) TVProSharedDataHolder
				.getInstance().getShows();
		CopyOnWriteArrayList<TVShowBase> newList = new CopyOnWriteArrayList<TVShowBase>();
		newList.addAll(tmpShows);
		Iterator<TVShowBase> iterator = newList.iterator();
		while (iterator.hasNext()) {
			TVShowBase show = iterator.next();
			{
				if (show.getShowProvider() != null
						&& show.getShowProvider().getStreamProviderShort() != null
						&& show.getShowProvider().getStreamProviderShort()
								.equalsIgnoreCase((String) tag)) {
					resultArray.add(show);
				} else if (getResources()
						.getString(R.string.filter_all_channels).equalsIgnoreCase(
								(String) tag)) {
					resultArray.add(show);
				}
			}
		}
		return resultArray;
	}

	/**
	 * The first strip item is always the all-channels label with no ID. Then, for each channel in
	 * Channel.getChannels order, an item is added for each provider whose server ID equals that
	 * channel's ID. Providers that match no channel never appear in the strip.
	 */
	private void configureHorizontalScroller() {
		ArrayList<HorizontalScrollitem> horizontaList = new ArrayList<HorizontalScrollitem>();
		horizontaList
				.add(new HorizontalScrollitem(getResources().getString(R.string.filter_all_channels),
						null));

		try {
			allSenders = TVProDBUtil.getDBHelper(getActivity()).getSendersDAO().queryForAll();
			TVProDBUtil.getDBHelper(getActivity()).getSendersDAO().getWrappedIterable().close();
		} catch (SQLException e) {
			// Database errors are only printed. allSenders then stays as it was, and the null
			// check below covers the null case.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (allSenders == null) {
			allSenders = new ArrayList<ShowProvider>();
		}

		for (Channel channel : Channel.getChannels(getActivity())) {
			for (ShowProvider provider : allSenders) {
				if (provider.getProviderServerID() == channel.getID()) {
					horizontaList.add(new HorizontalScrollitem(provider
							.getStreamProviderShort(), null, Integer.valueOf(channel.getID())));
				}
			}
			horizontalListAdapter = new HorizontalScrollSelectionAdapter(
					getActivity(), R.layout.tvpro_horizontal_listings_scroll_item,
					horizontaList, this);
			customHorizontalScrollView.setAdapter(getActivity(),
					horizontalListAdapter);
		}
	}
	
	public OnFragmentAttachedListenerInt getFragmentAttachedCallback() {
		return attachCallback;
	}
	
	public void setFragmentAttachedCallback(
			OnFragmentAttachedListenerInt callback) {
		this.attachCallback = callback;
	}

	/**
	 * Sends a screen view only when scrolling comes to rest and a tracker exists. The adapter's
	 * current header is appended to the path when an adapter is set.
	 */
	private OnScrollListener getOnScrollListener() {
		return new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& TVProBaseActivity.dev_tracking != null) {
					if (adapter != null)
						TVProBaseActivity.dev_tracking
						.setScreenName("start/epg/byChannel/didScroll/"
								+ adapter.getHeader());
					else
						TVProBaseActivity.dev_tracking
						.setScreenName("start/epg/byChannel/didScroll/");

					TVProBaseActivity.dev_tracking
					.send(new HitBuilders.AppViewBuilder().build());
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		};
	}

	/**
	 * The adapter content is cleared first. With null or empty shows the method stops there and
	 * never re-attaches or notifies the list. Shows pass through removeDuplicates, then
	 * filterAndSortByChannels, then the natural order of TVShowBase.
	 */
	public void initializeShowList(ArrayList<TVShowBase> shows) {
		adapter = super.getBaseListAdapter();
		if (adapter != null) {
			adapter.getmContent().clear();
			if ((shows != null) && !shows.isEmpty()) {
				// When the fragment is detached it returns after clearing, because the sorting
				// helpers need an activity.
				if (getActivity() == null)
					return;
				ArrayList<TVShowBase> sortedShows = TVProFragmentsUtil.filterAndSortByChannels(
						TVProFragmentsUtil.removeDuplicates(shows, false),
						getActivity());
				Collections.sort(sortedShows);

				CopyOnWriteArrayList<TVShowBase> newShows = new CopyOnWriteArrayList<TVShowBase>();
				newShows.addAll(sortedShows);

				Iterator<TVShowBase> iterator = newShows.iterator();
				while (iterator.hasNext())
				{		
					final SimpleMainListItem item = new SimpleMainListItem(
							iterator.next());
					// Shows of provider ID 728 whose other-type equals the exact string "Android
					// Liste - Google" never enter the list, because of the continue below. While
					// such a show is on air and gold is not active, it drives the banner instead.
					if(item.getTvShow().getShowProvider().getProviderServerID() == 728){
						final TVShowBase show = item.getTvShow();
						if(show.getShowTypeOther() != null && show.getShowTypeOther().equals("Android Liste - Google")){
							Date start = show.getShowStatus();
							// The duration is taken as minutes. For example, 30 becomes 30*1000*60
							// = 1,800,000 ms after the start time.
							Date end = new Date(start.getTime()+show.getDuration()*1000*60);
							Date now = Calendar.getInstance().getTime();
							// Both comparisons are strict, so at exactly the start or end time the
							// show counts as not airing and no banner is built.
							if(now.after(start) && now.before(end))
							{
								if(!SubscriptionManager.getInstance().isGoldActive()){
									// Details are fetched off the main thread. All view changes
									// are posted to the main looper, because views may only be
									// touched there.
									new Thread(new Runnable() {
										@Override
										public void run() {
											// Details are fetched only for shows not already
											// flagged as info. Fetched fields are copied into the
											// same show object that the posted runnable reads.
											if(!show.isInfo()){
												TVShowBase fetchedShow = FetchShowDetails.getInstance()
														.getDetails(getActivity(),
																UrlConstants.SHOW_DETAILS_BY_ID, show, true);
												if (fetchedShow != null) {
													TVProFragmentsUtil.copyShowDetails(fetchedShow,show);
												}
											}
											new Handler(Looper
													.getMainLooper()).post(new Runnable() {
												
												@Override
												public void run() {
													// The fragment may have detached while the fetch
													// ran, so nothing is built without an activity.
													if(getActivity() != null){

														// The banner URL is used as the ad unit ID. Without
														// one, the ad slot is left as it was.
														if(show.getBannerURL() != null && !show.getBannerURL().isEmpty()){
															// The old AdView is destroyed and the slot emptied,
															// so the slot holds exactly one label and one
															// banner.
															if (adView != null) {
																adView.destroy();
															}
															adViewLayout.removeAllViews();
															TextView textView = new TextView(getContext());
															// getDimension returns pixels, so the size is
															// applied in pixels.
															float textSize = getResources().getDimension(R.dimen.text_sp_med);
															textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
															textView.setText(getResources().getString(R.string.ad_title));
															
															LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
																	LinearLayout.LayoutParams.WRAP_CONTENT,
																	LinearLayout.LayoutParams.WRAP_CONTENT);
															// setMargins takes pixels, so the label is indented
															// 32 px from the left.
															params.setMargins(32,0,0,0);
															textView.setLayoutParams(params);
															adViewLayout.addView(textView);

															adView = new AdView(getActivity());
															
															adView.setAdSize(AdSize.SMART_BANNER);
															adView.setAdUnitId(show.getBannerURL());
															
															adViewLayout.addView(adView);
															
															
															AdRequest adRequest = new AdRequest.Builder().build();
															adView.loadAd(adRequest);
															
															adViewLayout.setVisibility(View.VISIBLE);
														}
													}
													
												}
											});
										}
									}).start();
								}
							}
							continue;
						}
					}
					
					adapter.getmContent().add(item);
				}

				// Section headers are computed after the content is filled and before the adapter
				// is attached, so headers match the new rows.
				adapter.getSectionHeaderInit();
				mStickyList.setAdapter(adapter);
				adapter.notifyDataSetChanged();

				// The detail pane is filled only when this fragment is the activity's main
				// content, the list has rows, and the layout allows landscape. The cast requires
				// the host to be a TVProBaseActivity.
				if (((TVProBaseActivity) getActivity()).getMainContentFrag() instanceof ListingsChannelFragment
						&& !adapter.isEmpty()
						&& !getResources().getBoolean(R.bool.portrait_only)) {
					confDetailsFrag();
					if ((detailsFrag != null) && getActivity() != null
							&& getActivity().findViewById(R.id.detailFragmentListingSender) != null) {
						// commitAllowingStateLoss does not throw if the activity's state was
						// already saved, which can happen when this runs from a data update.
						getActivity().getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.detailFragmentListingSender, detailsFrag)
								.commitAllowingStateLoss();
						getActivity().findViewById(R.id.divider)
								.setVisibility(View.VISIBLE);
					}
					
					if(this.getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE)
					{
						secondLevelActionBar.setVisibility(View.VISIBLE);
					}
					else
					{
						secondLevelActionBar.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	public void notifyFilter(View view) {
		CharSequence tag = ((TextView) view).getText();
		if (tag != null) {
			if(mStickyList.getWrappedList()!=null) mStickyList.getWrappedList().setSelection(-1);
			if (adapter != null){
				adapter.setActivatedIndex(0);
				adapter.setActivatedShowID(0);
			}

			populateFiltered(tag.toString());
			
			if (TVProBaseActivity.dev_tracking != null) {
				TVProBaseActivity.dev_tracking
				.setScreenName("start/epg/byChannel/selected/"+tag.toString());
				TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
			}
			
			
			// Stored last, after filtering, so onResume and data updates can restore this channel.
			viewParent = (View) view.getParent();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		tracker = "start/epg/byChannel";
		if (TVProBaseActivity.dev_tracking != null) {
			TVProBaseActivity.dev_tracking.setScreenName(tracker);
			TVProBaseActivity.dev_tracking
					.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((AppCompatActivity) getActivity()).getSupportActionBar().show();
		((AppCompatActivity) getActivity()).getSupportActionBar()
				.setTitle(R.string.by_channel);
		TVProBaseActivity.mTitle = getResources().getString(
				R.string.by_channel);
		TVProMainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);

		if (!TVProSharedDataHolder.getInstance().getShows().isEmpty()
				&& getActivity() != null) {
			if (adapter != null){
				adapter.setActivatedIndex(0);
				adapter.setActivatedShowID(0);
			}
			initializeShowList((ArrayList<TVShowBase>) TVProSharedDataHolder
					.getInstance().getShows());
			configureHorizontalScroller();
			init = true;
		}
		
		// Arguments restore a prior state once. "listResoreChannel", read under that exact key,
		// selects a strip channel by ID. Otherwise "listRestorePos" scrolls to a row. The bundle
		// is cleared afterwards so a later call does not restore again.
		Bundle args = getArguments();
		if(args != null){
			int sender = args.getInt("listResoreChannel",-1);
			if(sender != -1){
				ViewGroup container = (ViewGroup)customHorizontalScrollView.getChildAt(0);
				for(int i=0;i<container.getChildCount();i++){
					// Each strip child is expected to be a RelativeLayout whose first child is the
					// TextView carrying the channel ID as its tag.
					TextView childView = (TextView)((RelativeLayout)container.getChildAt(i)).getChildAt(0);
					if(childView != null){
						long tag = 0L;
						Object tagObject = childView.getTag();
						if(tagObject != null){
							if(tagObject instanceof Long)
								tag = (long)tagObject;
							else if(tagObject instanceof Integer){
								tag = (int)tagObject;
							}
							else{
								// Tags that are neither Long nor Integer are skipped. A match is
								// clicked, so selection runs through notifyFilter like a user tap.
								continue;
							}
							if(tag == sender){
								childView.performClick();
								break;
							}
						}
					}
				}
			}
			else{
				int pos = args.getInt("listRestorePos",-1);
				if(pos != -1 && mStickyList != null){
					ListView listView = mStickyList.getWrappedList();
					if(listView != null){
						// Only positions below the adapter's row count are applied, so a stale
						// position from a longer list is ignored.
						if(listView.getAdapter().getCount() > pos){
							listView.setSelectionFromTop(pos, 0);
						}
					}
				}
			}
			args.clear();
		}
	}

	@Override
	public void onResume() {
		if(adView != null && !SubscriptionManager.getInstance().isGoldActive()){
			adView.resume();
		}
		this.setFragmentAttachedCallback((OnFragmentAttachedListenerInt) getActivity());
		getFragmentAttachedCallback().onfragmentAttachedListener(getTitle(),
				this);
		if (init) {

			if (viewParent != null) {

				ViewHolder holder = (ViewHolder) viewParent.getTag();
				TextView tag = holder.title;

				populateFiltered(tag.getText().toString());

                horizontalListAdapter.resetViewColor((ViewGroup) customHorizontalScrollView.getChildAt(0));
                setViewColor(tag.getText(), customHorizontalScrollView, getActivity());
			}
		}
        if(mStickyList!= null){
        	ListView listView = mStickyList.getWrappedList();
        	if(listView!= null)
        	{
        		// An index of 0 means nothing to restore. After use it is reset to 0 so the next
        		// resume does not jump again.
        		if(index!= 0){
        			listView.setSelectionFromTop(index, 0);
        			index=0;
        		}
        	}
        }
        // The image task pool is shut down on every resume of this fragment.
        TVProMainActivity.shutdownImageTaskPool();
		super.onResume();
	}

	@Override
	public void onPause() {
		if(adView != null && !SubscriptionManager.getInstance().isGoldActive()){
			adView.pause();
		}
		if (getFragmentAttachedCallback() != null) {
			setFragmentAttachedCallback(null);
		}
		
		if(mStickyList!= null){
        	ListView listView = mStickyList.getWrappedList();
        	if(listView!= null)
        	{
        		index = listView.getFirstVisiblePosition();
        	}
        }
		super.onPause();
	}
	
	/**
	 * First visible list row saved in onPause and consumed once in onResume.
	 */
	private int index;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tvpro_listing_horizontal_scroller,
				container, false);

		if(getContext() != null)
		{
			firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
		}
		
		adViewLayout = (LinearLayout) rootView.findViewById(R.id.adViewLayout);
		
		customHorizontalScrollView = (CustomHorizontalScrollView) rootView
				.findViewById(R.id.scrollView);
		mStickyList = (StickyListHeadersListView) rootView.findViewById(R.id.list);
		mStickyList.setOnItemClickListener(this);
		mStickyList.setOnHeaderClickListener(this);
		mStickyList.getWrappedList().setLongClickable(true);
		mStickyList.setDrawingListUnderStickyHeader(true);
		mStickyList.setFastScrollEnabled(true);
		mStickyList.setFastScrollAlwaysVisible(true);
		mStickyList.setAreHeadersSticky(true);
		mStickyList.getWrappedList().setOnItemLongClickListener(
				new OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							final View view, final int position, long id) {
						if (adapter != null) {
							final SimpleMainListItem item = adapter
									.getItem(position);
							if (item instanceof SimpleMainListItem) {
							
							item.getTvShow().toggleWatch();
							MultiMediaUtil.playMedia(item.getTvShow(),
									getActivity());


							final FragmentActivity activity = getActivity();
							new Thread(new Runnable() {
								@Override
								public void run() {
									TVProFragmentsUtil.updateLocal(item
											.getTvShow(),
											activity);
								}
							}).start();


							// The watchlist marker in the row follows the new flag. A matching add
							// or remove event is logged with an empty bundle when analytics is
							// available.
							Bundle data = new Bundle();
							if (item.getTvShow().isToWatch()) {
								View toggleWatchList = view.findViewById(R.id.content_watchlist_toggle);
								if (toggleWatchList != null) {
									if (firebaseAnalytics != null)
									{
										firebaseAnalytics.logEvent("watchlist_add",data);
									}

									toggleWatchList.setVisibility(View.VISIBLE);
								}

							} else {
								View toggleWatchList = view.findViewById(R.id.content_watchlist_toggle);
								if (toggleWatchList != null) {
									if (firebaseAnalytics != null)
									{
										firebaseAnalytics.logEvent("watchlist_remove",data);
									}
									toggleWatchList.setVisibility(View.GONE);
								}
							}
							}
							return true;
						}
						return false;
					}
				});

		mStickyList.setOnScrollListener(getOnScrollListener());
		// In portrait, the second-level bar and the detail frame are hidden. In other orientations
		// the bar is shown only for landscape.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
			FrameLayout fl = (FrameLayout) rootView.findViewById(R.id.detailFragmentListingSender);
			secondLevelActionBar = (LinearLayout) rootView.findViewById(R.id.customMenuItems);
            if(secondLevelActionBar != null) secondLevelActionBar.setVisibility(View.GONE);
			if(fl != null) {
				fl.setVisibility(View.GONE);
			}
        }
		else {
			secondLevelActionBar = (LinearLayout) rootView.findViewById(R.id.customMenuItems);
			if(secondLevelActionBar!=null){
				if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					secondLevelActionBar.setVisibility(View.VISIBLE);
				else
					secondLevelActionBar.setVisibility(View.GONE);
			}
		}
		return rootView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(adView != null && getActivity() != null && !SubscriptionManager.getInstance().isGoldActive()){
			String adUnitId = adView.getAdUnitId();

			// Remove it from the visible hierarchy and destroy it.
			adView.destroy();
			adView = null;

			adViewLayout.removeAllViews();
			
			TextView textView = new TextView(getContext());
			float textSize = getResources().getDimension(R.dimen.text_sp_med);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			textView.setText(getResources().getString(R.string.ad_title));

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(32,0,0,0);
			textView.setLayoutParams(params);
			adViewLayout.addView(textView);

			adView = new AdView(getActivity());

			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId(adUnitId);

			adViewLayout.addView(adView);


			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

			adViewLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header,
			int itemPosition, long headerId, boolean currentlySticky) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
			inflater.inflate(R.menu.menu_listings, menu);
			updateActionTodayText(menu);
            if(secondLevelActionBar!=null)
				secondLevelActionBar.setVisibility(View.GONE);
			super.onCreateOptionsMenu(menu, inflater);
        }
		else {
			if (secondLevelActionBar != null) {
				secondLevelActionBar.setVisibility(View.VISIBLE);
				updateActionTodayText(secondLevelActionBar);
				addSecondLevelListeners(secondLevelActionBar);
			}
		}
	}

	@Override
	public void onDataSetUpdateListener(int updateCode) {
		if(isAdded()){
			initializeShowList((ArrayList<TVShowBase>) TVProSharedDataHolder
					.getInstance().getShows());
			configureHorizontalScroller();
			// The channel chosen before the refresh stays chosen, as in onResume.
			if (viewParent != null) {
				TextView tag = ((ViewHolder) viewParent.getTag()).title;
				populateFiltered(tag.getText().toString());
				horizontalListAdapter.resetViewColor((ViewGroup) customHorizontalScrollView.getChildAt(0));
				setViewColor(tag.getText(), customHorizontalScrollView, getActivity());
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {
		if(adapter != null){
            final SimpleMainListItem item = adapter.getItem(position);
            if (item != null && item instanceof SimpleMainListItem) {
                if (item != null
                        && item.getTvShow() != null
                        && getShowSelectedCallback() != null) {
                	if(item.getTvShow().getShowProvider().getProviderServerID() == 728){
        				new Thread(new Runnable() {
        					@Override
        					public void run() {
        						TVShowBase goldShow = FetchShowDetails.getInstance()
        								.getDetails(getActivity(),
        										UrlConstants.SHOW_DETAILS_BY_ID, item.getTvShow(),true);
        						if (goldShow != null) {
        							URLHandler.getInstance().handleURL((TVProBaseActivity)getActivity(), goldShow.getBannerURL());
        						}
        						
        					}
        				}).start();
                	}
                	else{

						refreshChecked(parent, view, position, item.getTvShow().getShowServerID());
						if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							refreshChecked(parent, view, position, item.getTvShow().getShowServerID());
							detailsFrag = TVShowDetailFragment.newInstance(item.getTvShow());
							/**
							 * check if still alive
							 */
							if (getActivity() != null && getActivity().findViewById(R.id.detailFragmentListingSender) != null) {

								getActivity().getSupportFragmentManager()
										.beginTransaction()
										.replace(R.id.detailFragmentListingSender, detailsFrag)
										.commit();
							}
						} else {
							getShowSelectedCallback().onShowItemSelected(item.getTvShow());
						}
						if (TVProBaseActivity.dev_tracking != null) {
							TVProBaseActivity.dev_tracking
									.setScreenName("start/epg/byChannel/details");
							TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
						}
                	}
                }
            }
		}
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(adView != null && !SubscriptionManager.getInstance().isGoldActive())
			adView.destroy();
	}
	
	/**
	 * An empty result leaves the current list untouched. For example, choosing a channel with no
	 * shows keeps the previous channel's rows on screen.
	 */
	private void populateFiltered(String tag){
		ArrayList<TVShowBase> resultArray = (ArrayList<TVShowBase>)addContentBYTag(tag);
		if (!resultArray.isEmpty()){
			if (adapter != null){
				adapter.setActivatedIndex(0);
				adapter.setActivatedShowID(0);
			}
			initializeShowList(resultArray);
		}
	}
	/**
	 * Current banner, null until one is built by initializeShowList or onConfigurationChanged;
	 * both replace it.
	 */
	private AdView adView = null;
	
}

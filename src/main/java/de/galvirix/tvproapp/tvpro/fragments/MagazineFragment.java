/*
 * Shows TV shows as a magazine page: each show's view is placed on a grid at its block's x/y
 * position, and a horizontal selector above it switches between pages. Page data lives in
 * TVProSharedDataHolder. If it is null or empty, a FetchMagainzeDataThread is started. Once pages
 * exist, notifyDataAvail or the delayed intiRun fills the selector and shows currentTitle,
 * defaulting to the first page. A page is shown along the chain populateFiltered, addContentBYTag,
 * getShows, initializeView, populateViews, calculateParams. Scroll events periodically refresh the
 * views that are on screen. The init and orientationChange flags, plus the static currentTitle and
 * handleURL, decide when the page is rebuilt.
 */
package de.galvirix.tvproapp.tvpro.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.subscription.SubscriptionActivity;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.adapters.HorizontalScrollSelectionAdapter;
import de.galvirix.tvproapp.tvpro.adapters.TVProMagazineAdapter;
import de.galvirix.tvproapp.tvpro.communication.thread.FetchMagainzeDataThread;
import de.galvirix.tvproapp.tvpro.contracts.OnFragmentAttachedListenerInt;
import de.galvirix.tvproapp.tvpro.contracts.OnShowSelectedListenerInt;
import de.galvirix.tvproapp.tvpro.customviews.CustomHorizontalScrollView;
import de.galvirix.tvproapp.tvpro.customviews.MagazineScrollView;
import de.galvirix.tvproapp.tvpro.fragments.settings.ShowFutureListFragment;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.gridview.ScrollViewListenerInt;
import de.galvirix.tvproapp.tvpro.items.HorizontalScrollitem;
import de.galvirix.tvproapp.tvpro.items.magazine.MagazineOrientation;
import de.galvirix.tvproapp.tvpro.items.magazine.MagazinePage;
import de.galvirix.tvproapp.tvpro.items.magazine.MagazineSecBlock;
import de.galvirix.tvproapp.tvpro.items.magazine.MagazineSections;
import de.galvirix.tvproapp.tvpro.magazine.MagazineView;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fragment for the magazine screen; it receives scroll callbacks from the MagazineScrollView
 * holding the grid of show views.
 */
public class MagazineFragment extends BaseSimpleFragment implements
		ScrollViewListenerInt {

	private OnFragmentAttachedListenerInt attachCallback;
	private FetchMagainzeDataThread fetchMagThread;
	private TVProMagazineAdapter<TVShowBase> mAdapter;
	private RelativeLayout magazineItemHolder;
	private MagazineScrollView magHolderParent;
	private HorizontalScrollSelectionAdapter horizontalListAdapter;
	/**
	 * Title of the page on screen, shared by every instance because it is static; onStop resets it
	 * to null, and the next init then falls back to the first page's title.
	 */
	public static String currentTitle;
	private View progressHolder;
	private ImageView progressImageView;
	private TextView progressMsg;
	/**
	 * Views built for the current page. refreshMagazineItems iterates over them, and
	 * ProcessViewThread workers add to them from pool threads; a copy-on-write list lets both
	 * happen without a ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<MagazineView> magItems;
	/**
	 * True from the start of refreshMagazineItems until run finishes; while set, onScrollChanged
	 * schedules no further refresh.
	 */
	private boolean refreshing;
	/**
	 * Counts scroll events so a refresh is scheduled only on every 20th one.
	 */
	private int updateCounter;
	Handler handle = new Handler();
	/**
	 * Width in pixels of one grid cell, recomputed on each calculateParams call; block coordinates
	 * are multiplied by it.
	 */
	private float columnWidth;
	private CustomHorizontalScrollView customHorizontalScrollView;
	private OnShowSelectedListenerInt showSelectedCallback;
	/**
	 * Set once a page has been populated; notifyDataAvail and intiRun skip their work while it is
	 * true, and onStop clears it.
	 */
	protected boolean init;

	/**
	 * Set by onConfigurationChanged so that notifyDataAvail rebuilds the page even though init is
	 * already true.
	 */
	private boolean orientationChange;

	public static String textColor="#066AA8";

	/**
	 * Argument key for a page title, read once in onCreate.
	 */
	public final static String MAG_TAG="MAGTAG";
	/**
	 * Argument key for a date; together with a title it sends gold users to ShowFutureListFragment
	 * instead of this page.
	 */
	public final static String MAG_DATE="MAGDATE";

	private boolean argumentsRead;

	/**
	 * One-shot flag set in onCreate when the arguments name a page; populateFiltered consumes it
	 * to highlight that page in the selector.
	 */
	public static boolean handleURL;

	/**
	 * Refresh task posted by onScrollChanged and at the end of populateViews; clearing refreshing
	 * afterwards allows the next scroll-driven refresh.
	 */
	Runnable run = new Runnable() {

		@Override
		public void run() {
			refreshMagazineItems();
			refreshing = false;
		}
	};

	private final Handler initHandle=new Handler();

	/**
	 * Fallback initialisation, posted 4000 ms after onActivityCreated and again whenever the
	 * drawer closes. It does nothing unless the page is not yet initialised and magazine data is
	 * already present.
	 */
	private final Runnable intiRun=new Runnable() {
		@Override
		public void run() {
			if(!init && TVProSharedDataHolder.getInstance().getMagazineData()!=null && !TVProSharedDataHolder.getInstance().getMagazineData().isEmpty()){

				configureHorizontalScroller();
				if(currentTitle==null){
					currentTitle=TVProSharedDataHolder.getInstance().getMagazineData().get(0).getTitle();
				}

				// Populating is deferred to a later message so the selector set up just before
				// exists first; isAdded guards against the fragment having been detached in the
				// meantime.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					public void run() {
						if(isAdded()) {
							populateFiltered(currentTitle);
							init = true;
						}
					}
				});
			}
		}
	};


	/**
	 * Closes the navigation drawer through TVProMainActivity's static fields, and only when that
	 * activity hosts this fragment.
	 */
	protected void closeDrawer() {
		if(getActivity()!=null && getActivity() instanceof TVProMainActivity){
			if (TVProMainActivity.mDrawerLayout.isDrawerOpen(TVProMainActivity.mDrawerList)) {
				TVProMainActivity.mDrawerLayout.closeDrawer(TVProMainActivity.mDrawerList);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void configureHorizontalScroller() {
		ArrayList<HorizontalScrollitem> list=new ArrayList<>();
		ArrayList<MagazinePage> magData=TVProSharedDataHolder.getInstance().getMagazineData();
		if (magData != null && !magData.isEmpty()) {
			for (MagazinePage item : magData) {
				list.add(new HorizontalScrollitem(item.getTitle(),item.getText_color(), item));
			}
		}
		int filterItemLayout = R.layout.tvpro_horizontal_listings_scroll_item;
		horizontalListAdapter=new HorizontalScrollSelectionAdapter(getActivity(),filterItemLayout,list, this);
		customHorizontalScrollView.setAdapter(getActivity(), horizontalListAdapter);
	}

	public OnFragmentAttachedListenerInt getFragmentAttachedCallback() {
		return attachCallback;
	}

	public void setFragmentAttachedCallback(OnFragmentAttachedListenerInt attachCallback) {
		this.attachCallback=attachCallback;
	}

	/**
	 * Starts a fetch only when the shared data is null, or empty while an activity is present. Any
	 * running fetch thread is interrupted first so the new one is the live fetch. Gold users fetch
	 * from the SHOW_ENABLED date, everyone else from DEFAULT_DATE.
	 */
	private void getMagazineData() {
		if (TVProSharedDataHolder.getInstance().getMagazineData() == null
				|| (TVProSharedDataHolder.getInstance().getMagazineData().isEmpty() && getActivity()!=null)) {
			if (fetchMagThread != null && fetchMagThread.isAlive()) {
				fetchMagThread.interrupt();
			}
			progressHolder.setVisibility(View.VISIBLE);
			// request data
			if (SubscriptionManager.getInstance().isGoldActive()) {
				fetchMagThread = new FetchMagainzeDataThread(getActivity(), TVProMainActivity.SHOW_ENABLED, this);
			} else {
				fetchMagThread = new FetchMagainzeDataThread(getActivity(),
						TVProMainActivity.DEFAULT_DATE, this);
			}
			fetchMagThread.start();
		}
	}

	/**
	 * Finds the first page whose title matches ignoring case, so "tipps" finds "TIPPS"; returns
	 * null when there is no data or no match.
	 */
	private MagazinePage getMagazinePage(String title) {
		if (TVProSharedDataHolder.getInstance().getMagazineData() != null
				&& !TVProSharedDataHolder.getInstance().getMagazineData().isEmpty()) {
			for (MagazinePage page : TVProSharedDataHolder.getInstance()
					.getMagazineData()) {
				if (page.getTitle().equalsIgnoreCase(title)) {
					return page;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the sections of the first orientation entry typed PORTRAIT or LANDSCAPE, whichever
	 * comes first, whatever the device's current orientation; null when the page has no such
	 * entry.
	 */
	private ArrayList<MagazineSections> getSectionByOrientation(MagazinePage page) {
		if (page.getOrientation() != null && !page.getOrientation().isEmpty()) {
			for (MagazineOrientation item : page.getOrientation()) {
				if (item.getType() == MagazineOrientation.PORTRAIT || item.getType() == MagazineOrientation.LANDSCAPE) {
					return item.getSections();
				}
			}
		}
		return null;
	}

	/**
	 * Shows for the named page, taken from the blocks of its first section only. As a side effect
	 * it sets the selector background to the page colour, or to transparent if none;
	 * Color.parseColor throws IllegalArgumentException on a colour string it cannot parse.
	 */
	private ArrayList<TVShowBase> addContentBYTag(String title) {
		final MagazinePage mPage = getMagazinePage(title);
		if (mPage != null) {
			String bgColor=mPage.getBackground_color();
			if(bgColor!=null) {
				customHorizontalScrollView.setBackgroundColor(Color.parseColor(bgColor));
			}else{
				customHorizontalScrollView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
			ArrayList<MagazineSections>sections=getSectionByOrientation(mPage);
			if(sections!=null && !sections.isEmpty()){
				ArrayList<MagazineSecBlock>blocks=sections.get(0).getBlocks();
				return getShows(blocks);
			}
		}
		return null;
	}

	/**
	 * returns list of all shows matching the blocks and fills their magazineblock,
	 * or null if none match
	 */
	private ArrayList<TVShowBase> getShows(ArrayList<MagazineSecBlock> items) {
		// Gold users match blocks against all shows, others only against today's shows. Blocks
		// whose sendung id is not found are skipped: for blocks with ids A, B, C where only A and
		// C exist, the result is [A, C], each carrying its block.
		CopyOnWriteArrayList<TVShowBase> mShows = new CopyOnWriteArrayList<>();
		CopyOnWriteArrayList<TVShowBase> todayShows=new CopyOnWriteArrayList<>();
		if (SubscriptionManager.getInstance().isGoldActive()) {
			 todayShows.addAll(TVProSharedDataHolder.getInstance().getShows());
		} else {
			 todayShows.addAll(TVProSharedDataHolder.getInstance().getTodaysShow());
		}
		for (MagazineSecBlock item : items) {
			TVShowBase show = TVProFragmentsUtil.getShowByID(item.getSendung_id(),
					todayShows);
			if (show != null) {
				show.setMagazineBlock(item);
				mShows.add(show);
			}
		}
		if (!mShows.isEmpty()) {
			ArrayList<TVShowBase> finalList = new ArrayList<>();
			finalList.addAll(mShows);
			return finalList;
		}
		return null;
	}

	/**
	 * Positions a show view from the MagazineSecBlock on its TVShowBase tag, with coordinates in
	 * grid cells. With columnWidth 120, x=2 and y=3 give leftMargin 240 and topMargin 360. Returns
	 * null when the tag is not a show or has no block, and the caller then leaves that view out.
	 * It changes and returns the view's own LayoutParams, which must already be
	 * RelativeLayout.LayoutParams.
	 */
	private RelativeLayout.LayoutParams calculateParams(RelativeLayout view) {
		RelativeLayout.LayoutParams params = null;
		Object tagInfo = view.getTag();
		columnWidth = TVProMiscUtil.getColumnWidthInt(getActivity());
		if (tagInfo != null && tagInfo instanceof TVShowBase) {
			int x;
			int y;
			MagazineSecBlock magBlock = ((TVShowBase) tagInfo)
					.getMagazineBlock();
			if (magBlock != null) {
				x = magBlock.getX();
				y = magBlock.getY();
				// A zero coordinate is expressed as an align-to-parent rule instead of a zero
				// margin.
				if (x == 0 && y == 0) {
					params = (RelativeLayout.LayoutParams) view
							.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				} else if (x == 0 && y != 0) {
					params = (RelativeLayout.LayoutParams) view
							.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					params.topMargin = (int) (columnWidth * y);
				} else if (x != 0 && y != 0) {
					params = (RelativeLayout.LayoutParams) view
							.getLayoutParams();
					params.leftMargin = (int) (columnWidth * x);
					params.topMargin = (int) (columnWidth * y);
				} else if (x != 0 && y == 0) {
					params = (RelativeLayout.LayoutParams) view
							.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.leftMargin = (int) columnWidth * x;
				}
			}
		}
		return params;
	}

	public OnShowSelectedListenerInt getShowSelectedCallback() {
		return showSelectedCallback;
	}

	public void setShowSelectedCallback(OnShowSelectedListenerInt mCallback) {
		this.showSelectedCallback = mCallback;
	}

	/**
	 * Reuses the adapter by clearing its content. It removes duplicate shows, then keeps only
	 * those with no other-type or with the 2x2 ad type, so every other typed entry is dropped.
	 * After that it clears the holder and builds the views again.
	 */
	private void initializeView(ArrayList<TVShowBase> mContent) {
		if (mAdapter == null) {
			mAdapter = new TVProMagazineAdapter<>(getActivity());
		} else {
			mAdapter.getMContent().clear();
		}
		for(TVShowBase show:TVProFragmentsUtil.removeDuplicates(mContent,true)) {
			if (show.getShowTypeOther() != null && show.getShowTypeOther().equalsIgnoreCase("Android Magazine Ad (2x2)")) {
				mAdapter.getMContent().add(show);
			}else if(show.getShowTypeOther()==null){
				mAdapter.getMContent().add(show);
			}
		}
		if (magazineItemHolder != null) {
			magazineItemHolder.removeAllViews();
		}
		populateViews();

	}

	/**
	 * Worker for populateViewsNew: builds one item's view on a pool thread, then posts the addView
	 * to the holder so the view is attached on the UI thread.
	 */
	public class ProcessViewThread implements Runnable {

		private final int index;

		public ProcessViewThread(int i) {
			index = i;
		}

		@Override
		public void run() {
			final MagazineView view = mAdapter
					.getView(index, MagazineFragment.this);
			if (view != null) {
				magItems.add(view);
				final RelativeLayout item = view.getView();
				if (item != null) {
					final RelativeLayout.LayoutParams params = calculateParams(item);
					if (params != null) {
						magazineItemHolder.post(new Runnable() {
							@Override
							public void run() {
								magazineItemHolder.addView(item, params);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Opens SubscriptionActivity, adding the LaunchFrom extra except on Kindle Fire, and then logs
	 * the gold_banner_magazine event to Firebase and as the subscription purchase event tracker.
	 */
	private void launchGoldPurchase() {
		Intent subscription = new Intent(getActivity(),
				SubscriptionActivity.class);
		if (!TVProMiscUtil.isKindleFire()) {
			subscription.putExtra("LaunchFrom", 99999);
		}
		startActivity(subscription);
		if (getContext() != null) {
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
			Bundle bundle = new Bundle();
			mFirebaseAnalytics.logEvent("gold_banner_magazine", bundle);
			SubscriptionManager.getInstance().getSubscriptionConfiguration().setPurchaseEventTracker("gold_banner_magazine");
		}
	}

	/**
	 * May be called off the UI thread, so the work is moved onto it. It runs only before the first
	 * init or after an orientation change, and only while data and an activity exist.
	 */
	public void notifyDataAvail() {

		if(!init || orientationChange) {

			if (TVProSharedDataHolder.getInstance().getMagazineData() != null
					&& !TVProSharedDataHolder.getInstance().getMagazineData().isEmpty() && getActivity()!=null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The screen may have been left since the data arrived.
						if (getActivity() == null)
							return;
						configureHorizontalScroller();
						if(currentTitle==null) {
							currentTitle = TVProSharedDataHolder.getInstance().getMagazineData().get(0).getTitle();
						}
						populateFiltered(currentTitle);
						init=true;
						orientationChange=false;
					}

				});

			}
		}
	}

	/**
	 * Removing before posting keeps at most one intiRun pending, however often the drawer closes.
	 */
	public void notifyDrawerClosed() {
		initHandle.removeCallbacks(intiRun);
		initHandle.post(intiRun);
	}

	/**
	 * When the page yields no shows, the previous views stay on screen. The handleURL highlight
	 * fires at most once per flag set.
	 */
	private void populateFiltered(String selection) {
		ArrayList<TVShowBase> content = addContentBYTag(selection);
		if (content != null && !content.isEmpty()) {
			initializeView(content);
		}

		if(customHorizontalScrollView!=null && currentTitle!=null && handleURL){

			handleURL=false;
			customHorizontalScrollView.post(new Runnable() {
				@Override
				public void run() {
					// All selector items are deactivated first, so only the page named by
					// currentTitle ends up active.
					HorizontalScrollSelectionAdapter.setInactive(customHorizontalScrollView,true);
					HorizontalScrollSelectionAdapter.setActive(customHorizontalScrollView,currentTitle,true);
				}
			});

		}
	}

	/**
	 * Selector callback. Selecting the page already shown, ignoring case, does nothing; otherwise
	 * the grid scrolls back to the top before the new page is drawn, and the screen is tracked
	 * with the selection in its name.
	 */
	public void notifyFilter(String selection){

		if(selection!=null){
			if(currentTitle!=null && currentTitle.equalsIgnoreCase(selection)){
				return;
			}
			currentTitle=selection;
			magHolderParent.scrollTo(0,0);
			populateFiltered(selection);
			if (TVProBaseActivity.dev_tracking != null) {
				TVProBaseActivity.dev_tracking
						.setScreenName("start/epg/magazine/selected/"+selection);
				TVProBaseActivity.dev_tracking
						.send(new HitBuilders.AppViewBuilder().build());
			}
		}

	}

	/**
	 * The arguments are handled once per instance, guarded by argumentsRead. A title alone makes
	 * gold users open that page unless it is PRO TIPPS. A title with a date sends gold users to
	 * ShowFutureListFragment with both preselected. The magazine screen view is tracked in every
	 * case.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle bundle=getArguments();
		
		if (bundle!=null && !argumentsRead) {
			argumentsRead=true;
            String title=bundle.getString(MAG_TAG);
            String date=bundle.getString(MAG_DATE);
			if(title!=null && date==null){
				if(!title.equalsIgnoreCase("PRO TIPPS")) {
					if (SubscriptionManager.getInstance().isGoldActive()) {
						handleURL=true;
						currentTitle=title;
					}
				}

			}else if(title!=null && date!=null){
				if (getActivity() != null) {

					if (SubscriptionManager.getInstance().isGoldActive()) {
						ShowFutureListFragment fragment = new ShowFutureListFragment();
						Bundle args = new Bundle();
						args.putString("AUTOSELECTIONDATE",date);
						args.putString("AUTOSELECTIONTAG",title);
						fragment.setArguments(args);

						((TVProMainActivity) getActivity()).replaceContentFortransaction(fragment, 0, 0);
						if (TVProBaseActivity.dev_tracking != null) {
							TVProBaseActivity.dev_tracking
									.setScreenName("start/magazine/dayPicker");
							TVProBaseActivity.dev_tracking
									.send(new HitBuilders.AppViewBuilder().build());
						}
					}
				}
			}
		}



		if (TVProBaseActivity.dev_tracking != null) {
			TVProBaseActivity.dev_tracking.setScreenName("start/magazine");
			TVProBaseActivity.dev_tracking
					.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Starts with the loading animation visible and the selector hidden; populateViews
		// reverses both when the first item is added.
		final View rootView = inflater.inflate(
				R.layout.tvpro_magazine_layout, container, false);


		magazineItemHolder = (RelativeLayout) rootView
				.findViewById(R.id.magazine_item_holder);

		progressHolder = rootView.findViewById(R.id.progress_Holder);
		progressImageView = (ImageView) rootView
				.findViewById(R.id.loading_Image);
		progressMsg = (TextView) rootView.findViewById(R.id.loading_Mag_Msg);
		progressHolder.setVisibility(View.VISIBLE);
		startAnimateProgress();
		magHolderParent=(MagazineScrollView) rootView
				.findViewById(R.id.magazine_item_holder_parent);
		customHorizontalScrollView=(CustomHorizontalScrollView) rootView.findViewById(R.id.scrollView);
		customHorizontalScrollView.setVisibility(View.INVISIBLE);
		magHolderParent.setScrollViewListener(this);


		return rootView;
	}

	/**
	 * Sets the action bar title and registers this fragment as the host's main content. It repeats
	 * the fetch check of getMagazineData, without touching the progress view, and schedules
	 * intiRun as a 4 s fallback. When no network is available, the loading image and message
	 * switch to the error state.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((AppCompatActivity)getActivity()).getSupportActionBar().show();
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.header_magazine);
		TVProBaseActivity.mTitle = getResources().getString(R.string.header_magazine);
		// Others Action bar stuff
		if (getActivity() instanceof TVProBaseActivity) {
			((TVProBaseActivity)getActivity()).setMainContentFrag(this);
		}


		TVProMainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
		if (TVProSharedDataHolder.getInstance().getMagazineData() == null
				|| (TVProSharedDataHolder.getInstance().getMagazineData().isEmpty() && getActivity()!=null)) {
			if (fetchMagThread != null && fetchMagThread.isAlive()) {
				fetchMagThread.interrupt();
			}
			// request data
			if (SubscriptionManager.getInstance().isGoldActive()) {
				fetchMagThread = new FetchMagainzeDataThread(getActivity(), TVProMainActivity.SHOW_ENABLED, this);
			} else {
				fetchMagThread = new FetchMagainzeDataThread(getActivity(),
						TVProMainActivity.DEFAULT_DATE, this);
			}
			fetchMagThread.start();
		}
		// Cancelling first keeps a single delayed intiRun, even when the activity is created
		// again.
		initHandle.removeCallbacks(intiRun);
		initHandle.postDelayed(intiRun,4000);

		if (!TVProMiscUtil.isNetworkAvailable(getActivity())) {
			progressImageView.setAnimation(null);
			progressImageView.setBackgroundResource(R.drawable.loading_error);
			progressMsg.setText(getResources().getString(
					R.string.magazine_prepare_error));
		}

	}

	/**
	 * The host activity must implement both callback interfaces. A failed cast for the
	 * show-selected listener is rethrown with a message naming the activity, and a failed attach
	 * cast throws unchanged. getMagazineData then fetches only if data is missing.
	 */
	@Override
	public void onResume() {
		TVProMainActivity.shutdownImageTaskPool();
		setFragmentAttachedCallback((OnFragmentAttachedListenerInt) getActivity());

		// Set the call back from activity
		try {
			setShowSelectedCallback((OnShowSelectedListenerInt) getActivity());
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString()
					+ " must implement OnShowSelectedListener");
		}
		getMagazineData();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Clears the shared page data and the grid so that getMagazineData fetches again;
	 * orientationChange lets the resulting notifyDataAvail rebuild the page although init is
	 * already set.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		orientationChange=true;
		TVProSharedDataHolder.getInstance().getMagazineData().clear();
		if (magazineItemHolder != null) {
			magazineItemHolder.removeAllViews();
		}
		getMagazineData();

	}

	/**
	 * Drops both activity callbacks while paused; onResume sets them again.
	 */
	@Override
	public void onPause() {
		if (getFragmentAttachedCallback() != null) {
			setFragmentAttachedCallback(null);
		}
		if (getShowSelectedCallback() != null) {
			setShowSelectedCallback(null);
		}
		super.onPause();
	}

	/**
	 * Resetting init and the static currentTitle makes the next start initialise again from the
	 * first page, unless the arguments name one.
	 */
	@Override
	public void onStop() {
		super.onStop();
        init=false;
		currentTitle=null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first leaves only the magazine menu items, whatever was inflated before.
		menu.clear();
		inflater.inflate(R.menu.menu_magazine, menu);
		updateActionTodayText(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The drawer toggle gets the first chance at the item. The today action opens the day picker
	 * for gold users and the purchase screen for everyone else.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (TVProMainActivity.mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle action buttons
		switch (item.getItemId()) {
		case R.id.action_today:
			if (SubscriptionManager
					.getInstance().isGoldActive()) {
				closeDrawer();
				ShowFutureListFragment fragment = new ShowFutureListFragment();

				((TVProMainActivity) getActivity())
						.replaceContentFortransaction(fragment, 0, 0);
				if (TVProBaseActivity.dev_tracking != null) {
					TVProBaseActivity.dev_tracking
							.setScreenName("start/magazine/dayPicker");
					TVProBaseActivity.dev_tracking
							.send(new HitBuilders.AppViewBuilder().build());
				}
			} else {
				launchGoldPurchase();
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onScrollChanged(FrameLayout scrollView, int x, int y,
			int oldX, int oldY) {

		// Example: events 1 to 19 do nothing and the 20th posts run and resets the count. If a
		// refresh is still running at 20, the count keeps growing and is checked again at 40.
		updateCounter += 1;
		if (!refreshing && updateCounter % 20 == 0) {
			// Refresh the visible items every 20 scroll events,
			// replacing a refresh that is still pending
			handle.removeCallbacks(run);
			handle.post(run);

			updateCounter = 0;
		}
	}

	/**
	 * Refreshes the attached content of each built view that OverviewFragment.onScreen reports as
	 * visible; views off screen are left unchanged.
	 */
	private void refreshMagazineItems() {
		refreshing = true;
		for (final MagazineView item : magItems) {
			if (item.getView() != null
					&& OverviewFragment.onScreen(item.getView(), getActivity())) {
				item.refreshAttached();
			} else {
				TVProSharedDataHolder.getInstance().getMemoryClass();
			}
		}
	}

	/**
	 * The casted background must be an AnimationDrawable, which the mag_progress_drawable resource
	 * is assumed to be.
	 */
	private void startAnimateProgress() {
		progressImageView
				.setBackgroundResource(R.drawable.mag_progress_drawable);
		((AnimationDrawable) progressImageView.getBackground()).start();
	}

	
	/**
	 * For gold users the today item shows the today label when SHOW_ENABLED is today, the tomorrow
	 * label when it is tomorrow, and otherwise that date as abbreviated weekday plus day.month in
	 * German. Non-gold users always see the today label.
	 */
	protected void updateActionTodayText(Menu menu) {

		Date showEnabledDate = TVProMainActivity.SHOW_ENABLED;
		Calendar selectionDate = Calendar.getInstance();
		Calendar minDate = Calendar.getInstance();
		minDate.setTime(showEnabledDate);
		selectionDate.setTime(new Date());
		selectionDate.add(Calendar.DAY_OF_YEAR, 1);

		if (SubscriptionManager.getInstance().isGoldActive()) {
			if (TVProDateTimeUtil.isToday(minDate.getTime())) {
				menu.findItem(R.id.action_today).setTitle(
						getResources().getString(R.string.actionbar_today));
			} else if (TVProDateTimeUtil.isTomorrow(showEnabledDate)) {
				menu.findItem(R.id.action_today).setTitle(
						getResources().getString(R.string.actionbar_tomorrow));
			} else {
				SimpleDateFormat df = new SimpleDateFormat("EE dd.MM.",
						Locale.GERMANY);
				menu.findItem(R.id.action_today).setTitle(
						df.format(showEnabledDate));
			}
		} else {
			menu.findItem(R.id.action_today).setTitle(
					getResources().getString(R.string.actionbar_today));
		}
	}

	/**
	 * Builds every view on the calling thread and attaches each through runOnUiThread, which runs
	 * at once when already on the UI thread. The first attach hides the progress view and shows
	 * the selector. Posting run afterwards refreshes the visible items after the views are queued.
	 */
	public void populateViews() {
		if (mAdapter != null && !mAdapter.getMContent().isEmpty()) {
			if (magItems == null) {
				magItems = new CopyOnWriteArrayList<>();
			} else {
				magItems.clear();
			}

			for(int i=0;i<mAdapter.getMContent().size();i++){
				final MagazineView view = mAdapter
						.getView(i, MagazineFragment.this);
				if (view != null) {
					magItems.add(view);
					final RelativeLayout item = view.getView();
					if (item != null) {
						final RelativeLayout.LayoutParams params = calculateParams(item);
						if (params != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									magazineItemHolder.addView(item,params);

									if (progressHolder.getVisibility() == View.VISIBLE) {
										progressHolder.setVisibility(View.GONE);
									}
									if(customHorizontalScrollView.getVisibility() == View.INVISIBLE){
										customHorizontalScrollView.setVisibility(View.VISIBLE);
									}
								}
							});
						}
					}
				}
			}

			magHolderParent.post(run);

		}
	}

	/**
	 * Builds the views with one pool thread per item. The order of attaching varies, but each
	 * view's place comes from its rules and margins. shutdown lets the queued workers finish, and
	 * progress is hidden without waiting for them.
	 */
	public void populateViewsNew() {
		if (mAdapter != null && !mAdapter.getMContent().isEmpty()) {
			if (magItems == null) {
				magItems = new CopyOnWriteArrayList<>();
			} else {
				magItems.clear();
			}
			int length = mAdapter.getMContent().size();
			ExecutorService mag = Executors.newFixedThreadPool(length);
			for (int i = 0; i < length; i++) {
				Runnable mWorker = new ProcessViewThread(i);
				mag.execute(mWorker);// calling execute method of ExecutorService
			}
			mag.shutdown();

			if (progressHolder.getVisibility() == View.VISIBLE) {
				progressHolder.setVisibility(View.GONE);
			}
			if(customHorizontalScrollView.getVisibility() == View.INVISIBLE){
				customHorizontalScrollView.setVisibility(View.VISIBLE);
			}

			magHolderParent.post(run);

		}
	}

}

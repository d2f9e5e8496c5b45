/*
 * Shows TV listings grouped by genre: a horizontal bar of genre labels built from the shared show
 * list, above a sticky-header list of the shows whose type matches the chosen label. Tapping a
 * label goes through notifyFilter and populateFiltered to initializeShowList, which rebuilds the
 * adapter and hides entries of one provider ID. While such an entry is airing and gold is not
 * active, initializeShowList fetches its details on a worker thread and posts a banner ad to the
 * main thread. Lifecycle callbacks pause, resume and rebuild the banner, keep the scroll position
 * and the chosen genre, and send screen-view tracking hits.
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
import de.galvirix.tvproapp.tvpro.adapters.HorizontalScrollSelectionAdapter;
import de.galvirix.tvproapp.tvpro.communication.FetchShowDetails;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.contracts.OnFragmentAttachedListenerInt;
import de.galvirix.tvproapp.tvpro.customviews.CustomHorizontalScrollView;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.HorizontalScrollitem;
import de.galvirix.tvproapp.tvpro.items.SimpleMainListItem;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;
import de.galvirix.tvproapp.tvpro.utils.URLHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ListingsGenreFragment extends BaseListFragment implements
        AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener {
	/**
	 * Set to true only in onActivityCreated, after the shared show list was non-empty and the list
	 * was built; onResume reapplies the last genre only when this is set.
	 */
	private boolean init;
	/**
	 * Taken from the host activity in onResume and cleared again in onPause.
	 */
	private OnFragmentAttachedListenerInt attachCallback;
	private CustomHorizontalScrollView customHorizontalScrollView;
	private HorizontalScrollSelectionAdapter horizontalListAdapter;
	private LinearLayout secondLevelActionBar;
	/**
	 * Parent of the last tapped genre label; its tag holds the adapter ViewHolder whose title
	 * onResume reads to filter again.
	 */
	private View viewParent;
	/**
	 * First visible list row, saved in onPause and restored once in onResume, then reset; 0 means
	 * nothing to restore.
	 */
	private int index = 0;
    private FirebaseAnalytics firebaseAnalytics;


	/**
	 * Returns the shows whose type contains the tag, ignoring case, as the genre bar groups them;
	 * the "all genres" label matches every show. The result can be empty.
	 */
	private ArrayList<TVShowBase> addContentBYTag(CharSequence charSequence) {
		ArrayList<TVShowBase> shows = TVProSharedDataHolder.getInstance()
                .getShows();
		ArrayList<TVShowBase> showsWithTag = new ArrayList<TVShowBase>();

		// Iterates over a copy so the loop does not run over the shared list directly. A show with
		// a null type can only be added through the all-genres branch.
		CopyOnWriteArrayList<TVShowBase> showsThreadSafe = new CopyOnWriteArrayList<TVShowBase>();
		showsThreadSafe.addAll(shows);

		for (TVShowBase list : showsThreadSafe) {
			if (list.getShowType() != null && list.getShowType().toLowerCase(Locale.getDefault()).contains(
					charSequence.toString().toLowerCase(Locale.getDefault())))
				showsWithTag.add(list);
			else if (getResources().getString(R.string.filter_all_genre)
					.equalsIgnoreCase(charSequence.toString()))
				showsWithTag.add(list);
		}

		return showsWithTag;

	}

	/**
	 * Builds the genre bar. When the shared show list is empty, nothing is rebuilt and the
	 * previous bar adapter stays.
	 */
	private void configureHeaderList() {
		CopyOnWriteArrayList<String> showTypes = new CopyOnWriteArrayList<String>();

		ArrayList<TVShowBase> itemsFor = TVProSharedDataHolder.getInstance()
				.getShows();

		CopyOnWriteArrayList<TVShowBase> showsThreadSafe = new CopyOnWriteArrayList<TVShowBase>();
		showsThreadSafe.addAll(itemsFor);

		String show_type = null;

		if (!showsThreadSafe.isEmpty()) {

			for (TVShowBase showItem : showsThreadSafe) {
				show_type = showItem.getShowType();
				if (show_type != null)
					showTypes.add(show_type);
			}

			// Removes duplicate types; the leftover types added after the fixed keywords therefore
			// come in HashSet order, which is not defined.
			HashSet<String> uniqueTypes = new HashSet<String>(showTypes);

			CopyOnWriteArrayList<String> keyWords = new CopyOnWriteArrayList<String>();
			keyWords.addAll(uniqueTypes);

			ArrayList<HorizontalScrollitem> scrollItems = new ArrayList<HorizontalScrollitem>();

			// The all-genres item is always first; addContentBYTag treats its label as matching
			// every show.
			scrollItems.add(new HorizontalScrollitem(getResources().getString(
					R.string.filter_all_genre), null));

			// Fixed keywords that set the order of the leading items. A keyword gets one item if
			// any type contains it, ignoring case.
			String[] array = { "Spielfilm", "Serie", "Unterhaltung",
					"Reportage", "Sport", "Talk", "Reise & Kultur", "Kinder",
					"News" };

			// Every type matched by a keyword is removed, so it neither shows up under a later
			// keyword nor as its own item. Example: types {"Spielfilm", "TV-Spielfilm",
			// "Kinderserie", "Quiz"} give All, "Spielfilm", "Serie", "Quiz". "Kinderserie" is used
			// up by "Serie" before "Kinder" is checked.
			for (String key : array) {
				boolean keyAdded = false;
				for (String value : keyWords) {
					if (value.toLowerCase(Locale.getDefault()).contains(
							key.toLowerCase(Locale.getDefault()))) {
						if (!keyAdded)
							scrollItems.add(new HorizontalScrollitem(key, null));
						keyAdded = true;
						// Removing during the loop is allowed because the iterator of a
						// CopyOnWriteArrayList walks the array as it was when the loop started.
						// The next keyword's loop sees the shortened list.
						keyWords.remove(value);
					}
				}
			}
			for (String value : keyWords) {
				scrollItems.add(new HorizontalScrollitem(value, null));
			}

			// The adapter receives this fragment along with the items, and the bar is replaced
			// with it.
			horizontalListAdapter = new HorizontalScrollSelectionAdapter(
					getActivity(),
					R.layout.tvpro_horizontal_listings_scroll_item,
					scrollItems, this);
			customHorizontalScrollView.setAdapter(getActivity(),
					horizontalListAdapter);
		}
	}

	public OnFragmentAttachedListenerInt getFragmentAttachedCallback() {
		return attachCallback;
	}

	public void setFragmentAttachedCallback(
			OnFragmentAttachedListenerInt fragmentAttachedCallback) {
		this.attachCallback = fragmentAttachedCallback;
	}
	/**
	 * Banner currently in adViewLayout; it is replaced whenever a new banner is built.
	 */
	private AdView adView = null;

    /**
     * Sends a screen-view hit only when scrolling comes to rest. The screen name ends with the
     * adapter's current header, or with nothing if there is no adapter.
     */
    private AbsListView.OnScrollListener getOnScrollListener() {
        final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if(TVProBaseActivity.dev_tracking != null) {
                        if (adapter != null)
                            TVProBaseActivity.dev_tracking.setScreenName("start/epg/byGenre/didScroll/" + adapter.getHeader());
                        else
                            TVProBaseActivity.dev_tracking.setScreenName("start/epg/byGenre/didScroll/");

                        TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                    }
                }
            }

            @Override public void onScroll(AbsListView view, int firstVisibleItem,
                                           int visibleItemCount, int totalItemCount) {
            }
        };
        return onScrollListener;
    }
    /**
     * Container for the ad title text and the banner, looked up in onCreateView.
     */
    private LinearLayout adViewLayout;
	/**
	 * Rebuilds the list adapter's content from the given shows. The content is cleared first; with
	 * null or empty input, or no activity, it stays cleared and the rest is skipped.
	 */
	public void initializeShowList(ArrayList<TVShowBase> itemsFor) {
		adapter = getBaseListAdapter();

		if ((adapter != null)) {
            adapter.getmContent().clear();
			if (itemsFor != null && !itemsFor.isEmpty() && getActivity() != null) {

                // Duplicates are removed and the shows filtered and ordered by channel through
                // TVProFragmentsUtil, then sorted again by TVShowBase's natural order.
                ArrayList<TVShowBase> filtered = TVProFragmentsUtil.filterAndSortByChannels(TVProFragmentsUtil.removeDuplicates(itemsFor, false), getActivity());
                Collections.sort(filtered);
                CopyOnWriteArrayList<TVShowBase> showsThreadSafe = new CopyOnWriteArrayList<TVShowBase>();
                showsThreadSafe.addAll(filtered);

                for (TVShowBase item : showsThreadSafe) {
                    final SimpleMainListItem mainListItem = new SimpleMainListItem(
                            item);
                // Google ad entries are never listed; while airing they provide the banner for non-gold users
                if ((mainListItem.getTvShow().getShowProvider().getProviderServerID() == 728) && (mainListItem.getTvShow().getShowTypeOther() != null) && mainListItem.getTvShow().getShowTypeOther().equals("Android Liste - Google")) {
                    // Entries that match the provider ID and type-other check are never added to
                    // the adapter. Airing is only checked for them to decide on a banner.
                    final TVShowBase show = mainListItem.getTvShow();


                    Date showStart = show.getShowStatus();
                    // Duration is in minutes and becomes milliseconds. Example: start 20:15 with
                    // duration 90 gives an end of 21:45.
                    Date showEnd = new Date(showStart.getTime() + show.getDuration() * 60000);
                    Date now = Calendar.getInstance().getTime();

                    // Both bounds are strict, so at exactly the start time or end time no banner
                    // is built.
                    if (now.after(showStart) && now.before(showEnd)) {

                        if (!SubscriptionManager.getInstance().isGoldActive()) {

                            // Fetching details is a network call, so it runs off the main thread.
                            // The view work is then posted back to the main looper, because views
                            // may only be changed there.
                            Thread thread = new Thread(new Runnable() {

                                public void run() {
                                    // Details are only fetched when the show is not flagged as
                                    // info. When details come back, they are copied into the same
                                    // show object that the runnable below reads.
                                    if(!show.isInfo()) {
                                        TVShowBase details = FetchShowDetails.getInstance().getDetails(getActivity(), UrlConstants.SHOW_DETAILS_BY_ID, show, true);
                                        if(details != null) TVProFragmentsUtil.copyShowDetails(details, show);
                                    }

                                    Handler mainHandler = new Handler(Looper.getMainLooper());

                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // The fragment may have been detached while the fetch
                                            // ran, and then there is no activity or resources to
                                            // use.
                                            if (getActivity() != null) {
                                                if ((show.getBannerURL() == null) || (show.getBannerURL().isEmpty()))
                                                    ;// do nothing - do not show this banner
                                                else {
                                                    // The old banner is destroyed and the container
                                                    // emptied, so only one title and one AdView are ever
                                                    // in the layout.
                                                    if (adView != null) adView.destroy();
                                                    adViewLayout.removeAllViews();

                                                    TextView text = new TextView(getContext());
                                                    float textSize = getResources().getDimension(R.dimen.text_sp_med);
                                                    // getDimension returns pixels, so the size is
                                                    // applied in pixels.
                                                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                                                    text.setText(getResources().getString(R.string.ad_title));
                                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                                                    // setMargins takes pixels, so the left inset is 32
                                                    // px on any screen density.
                                                    layoutParams.setMargins(32,0,0,0);
                                                    text.setLayoutParams(layoutParams);
                                                    adViewLayout.addView(text);

                                                    adView = new AdView(getActivity());
                                                    adView.setAdSize(AdSize.SMART_BANNER);
                                                    // The show's banner URL field is used as the ad unit
                                                    // ID of the banner.
                                                    adView.setAdUnitId(show.getBannerURL());
                                                    adViewLayout.addView(adView);

                                                    AdRequest adRequest = (new AdRequest.Builder()).build();
                                                    adView.loadAd(adRequest);
                                                    adViewLayout.setVisibility(View.VISIBLE);

                                                }
                                            }
                                        }
                                    };

                                    mainHandler.post(myRunnable);

                                }
                            });
                            thread.start();


                        }
                    }
                    // Skips the add below, whether or not a banner was started.
                    continue;
                }

                    adapter.getmContent().add(mainListItem);

                }

				// Section headers are computed from the new content before the adapter is attached
				// to the list.
				adapter.getSectionHeaderInit();
                mStickyList.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                // The side pane is only filled when this fragment is the activity's main content,
                // the list has rows, and the device is not limited to portrait.
                if (((TVProBaseActivity) getActivity()).getMainContentFrag() instanceof ListingsGenreFragment
                        && !adapter.isEmpty() && !getResources().getBoolean(R.bool.portrait_only)) {

                    confDetailsFrag();

                    if (detailsFrag != null
                            && getActivity() != null
                            && getActivity().findViewById(
                            R.id.detailFragmentListingSender) != null) {

                        // Allowing state loss keeps the commit from throwing when this runs after
                        // the activity saved its state, for example from a data update.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.detailFragmentListingSender, detailsFrag)
                                .commitAllowingStateLoss();

                        getActivity().findViewById(R.id.divider).setVisibility(
                                View.VISIBLE);
                        }

                    // Second level action bar is only shown in landscape mode
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        secondLevelActionBar.setVisibility(View.VISIBLE);
                    } else {
                        secondLevelActionBar.setVisibility(View.GONE);
                    }

                }

			}

		}

	}

	/**
	 * Receives the tapped genre label, which must be a TextView. Clears the list selection and
	 * activated row before filtering, so no old row stays highlighted.
	 */
	@Override
	public void notifyFilter(View v) {
		CharSequence charSequence = ((TextView) v).getText();

		if (charSequence != null) {

			if (mStickyList.getWrappedList() != null) {
				// -1 moves the selection off every row.
				mStickyList.getWrappedList().setSelection(-1);
			}

			if (adapter != null) {
				adapter.setActivatedIndex(0);
				adapter.setActivatedShowID(0);
			}

			// Recreate the content based on the tag
			populateFiltered(charSequence.toString());

            if(TVProBaseActivity.dev_tracking != null) {
                TVProBaseActivity.dev_tracking.setScreenName("start/epg/byGenre/selected/" + charSequence.toString());
                TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
            }

			// Kept so onResume can read the label again and reapply the same genre.
			viewParent = (View) v.getParent();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
		// Base screen name for this view; scroll, genre and detail hits append to the same prefix.
		tracker = "start/epg/byGenre";
         if(TVProBaseActivity.dev_tracking != null) {
             TVProBaseActivity.dev_tracking.setScreenName(tracker);
             TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
         }
	}

	/**
	 * Sets the action bar title to the genre screen and turns the drawer indicator on. The title
	 * is also stored in a static field on the base activity.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		((AppCompatActivity) getActivity()).getSupportActionBar().show();
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.by_genre);
		TVProBaseActivity.mTitle = getResources().getString(R.string.by_genre);
		TVProMainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);

        // The list and genre bar are only built when shows are already loaded; otherwise init
        // stays false and onDataSetUpdateListener builds them later.
        if (!TVProSharedDataHolder.getInstance().getShows().isEmpty()) {

            if (adapter != null) {
                adapter.setActivatedIndex(0);
                adapter.setActivatedShowID(0);
            }

            initializeShowList((ArrayList<TVShowBase>) TVProSharedDataHolder
                    .getInstance().getShows());
            configureHeaderList();
            init = true;
        }

        Bundle bundle = this.getArguments();
        if(bundle != null) {
            // A position from the fragment arguments is restored only when it is non-zero and the
            // list holds more rows than that position. Example: position 12 with 30 rows scrolls
            // to row 12; with 10 rows nothing happens.
            int pos = bundle.getInt("listRestorePos");
            if(pos != 0) {
                if(mStickyList!= null) {
                    ListView lv = mStickyList.getWrappedList();
                    if (lv != null) {
                        if(lv.getAdapter().getCount() > pos) {
                            lv.setSelectionFromTop(pos, 0);
                            // Clearing the arguments stops the same position from being applied
                            // again the next time the view is created.
                            bundle.clear();
                        }
                    }
                }
            }
        }

        super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {

        if (adView != null && !SubscriptionManager.getInstance().isGoldActive()) {
            adView.resume();
        }

        // The host activity must implement OnFragmentAttachedListenerInt; otherwise this cast
        // throws. It is told this fragment's title on each resume.
        setFragmentAttachedCallback((OnFragmentAttachedListenerInt) getActivity());
		getFragmentAttachedCallback().onfragmentAttachedListener(getTitle(),
				this);

		// Filters again by the last chosen genre, then resets the colors of the bar's labels and
		// marks the matching label.
		if (init && viewParent != null) {
			HorizontalScrollSelectionAdapter.ViewHolder holder = (HorizontalScrollSelectionAdapter.ViewHolder) viewParent.getTag();
			CharSequence charSequence = holder.title.getText();
			populateFiltered(charSequence.toString());
			horizontalListAdapter
					.resetViewColor((ViewGroup) customHorizontalScrollView
							.getChildAt(0));

			setViewColor(charSequence, customHorizontalScrollView,
					getActivity());

		}

        // Restore the list position saved in onPause
        if(mStickyList != null) {
            ListView lv = mStickyList.getWrappedList();
            // A saved position of 0 is never restored, since 0 means nothing was saved.
            if (lv != null && (index != 0)) {
                lv.setSelectionFromTop(index, 0);
                index = 0;
            }
        }

        TVProMainActivity.shutdownImageTaskPool();
		super.onResume();

	}

	@Override
    public void onPause() {
        // The banner is only paused when gold is not active, matching the resume in onResume.
        if (adView != null && !SubscriptionManager.getInstance().isGoldActive()) {
            adView.pause();
        }

        if (getFragmentAttachedCallback() != null) {
            setFragmentAttachedCallback(null);
        }

        // Remember the first visible list position
        if(mStickyList != null && mStickyList.getWrappedList() != null) {
            // Saved here and applied in onResume.
            index = mStickyList.getWrappedList().getFirstVisiblePosition();
        }

        super.onPause();
    }




    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout holds the ad container, the genre bar, the sticky list and, in landscape, the
		// detail pane and the second-level bar.
		View rootView = inflater.inflate(
                R.layout.tvpro_listing_horizontal_scroller, container, false);

        if(getContext() != null) {
            // Without a context the analytics field stays null, and the watchlist events below are
            // skipped.
            firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        adViewLayout = (LinearLayout) rootView.findViewById(R.id.adViewLayout);
		customHorizontalScrollView = (CustomHorizontalScrollView) rootView
				.findViewById(R.id.scrollView);

		mStickyList = (StickyListHeadersListView) rootView
				.findViewById(R.id.list);
		mStickyList.setOnItemClickListener(this);
		mStickyList.setOnHeaderClickListener(this);
		// Long clicks on the inner list are enabled, so the long-click listener below receives
		// them.
		mStickyList.getWrappedList().setLongClickable(true);
		 mStickyList.setDrawingListUnderStickyHeader(true);
		 mStickyList.setFastScrollEnabled(true);
		 mStickyList.setFastScrollAlwaysVisible(true);
		 mStickyList.setAreHeadersSticky(true);

        // Long press toggles the show's watchlist flag, starts its media, saves it on a worker
        // thread, shows or hides the row's checkbox and logs an add or remove event.
        mStickyList.getWrappedList().setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, final int position, long id) {

                        if (adapter != null) {
                            final SimpleMainListItem mainListItem = adapter.getItem(position);

                            if (mainListItem instanceof SimpleMainListItem) {
                                // Toggle the watchlist state of the show
                                mainListItem.getTvShow().toggleWatch();

                                MultiMediaUtil
                                        .playMedia(mainListItem.getTvShow(),
                                                getActivity());

                                // The activity is read on the UI thread before the worker starts,
                                // so the save uses a fixed reference.
                                final FragmentActivity activity = getActivity();
                                Thread thread = new Thread(new Runnable() {

                                    public void run() {

                                        TVProFragmentsUtil.updateLocal(
                                                mainListItem.getTvShow(),
                                                activity);
                                    }
                                });
                                thread.start();

                                Bundle bundle = new Bundle();

                                if (mainListItem.getTvShow().isToWatch()) {

                                    View checkBox = view
                                            .findViewById(R.id.content_watchlist_toggle);
                                    if (checkBox != null) {

                                        if(firebaseAnalytics != null)firebaseAnalytics.logEvent("watchlist_add", bundle);
                                        checkBox.setVisibility(View.VISIBLE);
                                    }
                                } else {

                                    View checkBox = view
                                            .findViewById(R.id.content_watchlist_toggle);
                                    if (checkBox != null) {

                                        if(firebaseAnalytics != null)firebaseAnalytics.logEvent("watchlist_remove", bundle);
                                        checkBox.setVisibility(View.GONE);
                                    }

                                }

                            }

                            // Returning true consumes the long press, so no ordinary item click
                            // follows it.
                            return true;
                        }

                        return false;
                    }
                });

		mStickyList.setOnScrollListener(getOnScrollListener());
		// In portrait the detail pane and the second-level bar are hidden; show selection then
		// goes through the callback in onItemClick.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			FrameLayout detailFragmentLayout = (FrameLayout) rootView
					.findViewById(R.id.detailFragmentListingSender);
			LinearLayout actionBar = (LinearLayout) rootView.findViewById(R.id.customMenuItems);
			secondLevelActionBar = (LinearLayout) actionBar;
			if (secondLevelActionBar != null) secondLevelActionBar.setVisibility(View.GONE);
			if(detailFragmentLayout != null) {
				detailFragmentLayout.setVisibility(View.GONE);
			}
		} else {
			secondLevelActionBar = (LinearLayout) rootView.findViewById(R.id.customMenuItems);
			if (secondLevelActionBar != null) {
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    secondLevelActionBar.setVisibility(View.VISIBLE);
                }
                else {
                    secondLevelActionBar.setVisibility(View.GONE);
                }
            }
		}
		return rootView;
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A new AdView with the same ad unit ID is built, because a smart banner's size depends on
        // the screen width, which can change with the new configuration.
        if (adView != null && getActivity() != null && !SubscriptionManager.getInstance().isGoldActive()) {

            String ad_id = adView.getAdUnitId();

            adView.destroy();
            adView = null;
            adViewLayout.removeAllViews();

            TextView text = new TextView(getContext());
            float textSize = getResources().getDimension(R.dimen.text_sp_med);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            text.setText(getResources().getString(R.string.ad_title));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(32,0,0,0);
            text.setLayoutParams(layoutParams);
            adViewLayout.addView(text);

            adView = new AdView(getActivity());

            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(ad_id);
            adViewLayout.addView(adView);

            AdRequest adRequest = (new AdRequest.Builder()).build();
            adView.loadAd(adRequest);
            adViewLayout.setVisibility(View.VISIBLE);

        }
    }


    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clear the items you do not want
		menu.clear();

		// In portrait the actions come from the inflated menu; otherwise they live in the
		// second-level bar, which gets its today text and listeners here.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			inflater.inflate(R.menu.menu_listings, menu);
            updateActionTodayText(menu);

			if (secondLevelActionBar != null)
                secondLevelActionBar.setVisibility(View.GONE);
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
	@Override
	public void onDataSetUpdateListener(int updateCode) {
		// Only rebuilds while the fragment is attached, since getResources and getActivity are
		// needed during the rebuild.
		if (isAdded()) {
			initializeShowList((ArrayList<TVShowBase>) TVProSharedDataHolder
					.getInstance().getShows());
			configureHeaderList();
		}
	}

	/**
	 * Header taps take no action.
	 */
	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header,
                              int itemPosition, long headerId, boolean currentlySticky) {

	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
                            final int position, final long id) {
		if (adapter != null) {
			final SimpleMainListItem mainListItem = adapter
					.getItem(position);

			if (mainListItem != null
					&& mainListItem instanceof SimpleMainListItem) {
				if (mainListItem != null && mainListItem.getTvShow() != null
						&& getShowSelectedCallback() != null) {
                    // For entries of this provider ID, details are fetched on a worker thread and
                    // their banner URL goes to URLHandler; no detail view is opened for them.
                    if(mainListItem.getTvShow().getShowProvider().getProviderServerID() == 728) {
                        Thread thread = new Thread(new Runnable() {

                            public void run() {
                                TVShowBase details = FetchShowDetails.getInstance().getDetails(getActivity(), UrlConstants.SHOW_DETAILS_BY_ID, mainListItem.getTvShow(), true);
                                if (details != null) {
                                    URLHandler.getInstance().handleURL((TVProBaseActivity) getActivity(), details.getBannerURL());
                                }
                            }
                        });
                        thread.start();
                    }
                    else {
                        // For other shows, the tapped row is marked as checked, then the detail
                        // view is shown in the side pane in landscape or through the show-selected
                        // callback otherwise.
                        refreshChecked(parent, view, position, mainListItem
                                .getTvShow().getShowServerID());

                        // Detail fragment only visible in landscape mode,
                        // otherwise use callback
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            detailsFrag = TVShowDetailFragment.newInstance(mainListItem
                                    .getTvShow());
                            if (getActivity() != null
                                    && getActivity().findViewById(R.id.detailFragmentListingSender) != null) {

                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.detailFragmentListingSender, detailsFrag)
                                        .commit();

                            }
                        } else {

                            getShowSelectedCallback().onShowItemSelected(mainListItem.getTvShow());

                        }
                        if(TVProBaseActivity.dev_tracking != null) {
                            TVProBaseActivity.dev_tracking.setScreenName("start/epg/byGenre/details");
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
        // The banner is only destroyed when gold is not active, the same condition used to pause
        // and resume it.
        if (adView != null && !SubscriptionManager.getInstance().isGoldActive())
            adView.destroy();
    }

	/**
	 * Filters the shared shows by the given label and rebuilds the list. When nothing matches, the
	 * list and its selection keep showing the previous content.
	 */
	private void populateFiltered(String charSequence) {

		// Add contents from array to the list
		ArrayList<TVShowBase> itemsFor = addContentBYTag(charSequence);
		if (!itemsFor.isEmpty()) {

			if (adapter != null) {
				adapter.setActivatedIndex(0);
				adapter.setActivatedShowID(0);
			}

			initializeShowList(itemsFor);

		}
	}

}

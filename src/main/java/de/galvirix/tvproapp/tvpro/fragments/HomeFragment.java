/*
 * Builds the home screen's swipeable pager of tip pages from the shared show lists, with an
 * optional daily theme banner above it. prepareDataSet pulls tips from TVProSharedDataHolder and
 * dedupes, filters and sorts them through prepareShows. It then puts the theme tip, or an empty
 * TVShowToday placeholder, first and hands the list to populateView on the UI thread. populateView
 * turns each accepted show into a SimpleParallaxItem in the shared ParallaxPageAdapter and queues
 * background detail fetches. The lifecycle methods decide when the adapter is dropped and rebuilt
 * and keep the host-activity callbacks attached only between onResume and onPause.
 */
package de.galvirix.tvproapp.tvpro.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.adapters.ParallaxPageAdapter;
import de.galvirix.tvproapp.tvpro.constants.TVProGenericConstants;
import de.galvirix.tvproapp.tvpro.contracts.OnDataSetUpdateListenerInt;
import de.galvirix.tvproapp.tvpro.contracts.OnFragmentAttachedListenerInt;
import de.galvirix.tvproapp.tvpro.contracts.OnShowSelectedListenerInt;
import de.galvirix.tvproapp.tvpro.customviews.ViewPagerParallax;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.fragments.util.TVShowComparator;
import de.galvirix.tvproapp.tvpro.items.SimpleParallaxItem;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.multimedia.TVProImage;
import de.galvirix.tvproapp.tvpro.utils.ShowDetailFetchBG;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;
import de.galvirix.tvproapp.tvpro.utils.URLHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

public class HomeFragment extends Fragment implements OnDataSetUpdateListenerInt {

	/**
	 * Doubles as the rebuild flag: onResume and onConfigurationChanged set it to null, and
	 * prepareDataSet then fills a fresh adapter through populateView.
	 */
	private ParallaxPageAdapter parallaxPagerAdapter;

	private ViewPagerParallax pager;

	/**
	 * Page index selected after the adapter is attached, and the index passed to the adapter in
	 * onResume.
	 */
	private int lastItem;

	/**
	 * Measured height of the theme layout, written by populateView each time a theme tip is shown;
	 * it is public and static so other classes can read it without a reference to this fragment.
	 */
	public static int sThemaTextHeight;

	private TextView themaText, werbungLogo;

	/**
	 * The theme tip currently shown in the banner; the banner's click listener reads this field
	 * when clicked, not when the listener is created.
	 */
	private SimpleParallaxItem themaTextItem;

	private RelativeLayout themaLayout;

	private ImageView galvirixLogo;

	/**
	 * Set from the host activity in onResume and cleared in onPause, so it is non-null only while
	 * the fragment is resumed.
	 */
	private OnShowSelectedListenerInt showSelectedCallback;

	private OnFragmentAttachedListenerInt attachCallback;

	/** Prepare Tvshow list */
	public static ArrayList<TVShowToday> prepareShows(ArrayList<TVShowToday> inputDataSet, FragmentActivity activity) {
		// Dedupe and the today-filter always run; the sort is skipped when no activity is given,
		// and then the result stays in ascending server-ID order from removeDuplicates.
		ArrayList<TVShowToday> removedDupeDataSet = removeDuplicates(inputDataSet);

		if (activity != null) {
			// Sort the data set
			Collections.sort(removedDupeDataSet, new TVShowComparator(activity));
		}

		return removedDupeDataSet;
	}

	/** Remove shows with duplicate server IDs and keep only today's shows */
	public static ArrayList<TVShowToday> removeDuplicates(ArrayList<TVShowToday> todaysShowData) {
		// Two shows count as equal when their server IDs match, so the TreeSet keeps one show per
		// ID and iterates in ascending ID order; for example, IDs 7, 3, 7, -1 yield -1, 3, 7.
		Set<TVShowToday> set = new TreeSet<TVShowToday>(new Comparator<TVShowToday>() {

			@Override
			public int compare(TVShowToday first, TVShowToday second) {
				return Integer.valueOf(first.getShowServerID()).compareTo(Integer.valueOf(second.getShowServerID()));
			}
		});

		// TreeSet.add ignores an element equal to one already present, so the first show seen for
		// each ID wins and later duplicates are dropped.
		set.addAll(todaysShowData);

		final List<TVShowToday> listedTvShows = Arrays.asList(set.toArray(new TVShowToday[0]));
		final ArrayList<TVShowToday> newTvShows = new ArrayList<TVShowToday>();

		for (TVShowToday tvShow : listedTvShows) {
			// Filtering runs after deduplication, so a duplicate that is from today is lost if an
			// earlier show with the same ID is not.
			if (TVProDateTimeUtil.isToday(tvShow.getShowStatus())) {
				newTvShows.add(tvShow);
			}
		}

		return newTvShows;
	}

	public OnFragmentAttachedListenerInt getFragmentAttachedCallback() {
		return attachCallback;
	}

	public void setFragmentAttachedCallback(OnFragmentAttachedListenerInt attachCallback) {
		this.attachCallback = attachCallback;
	}

	public OnShowSelectedListenerInt getShowSelectedCallback() {
		return showSelectedCallback;
	}

	public void setShowSelectedCallback(OnShowSelectedListenerInt showSelectedCallback) {
		this.showSelectedCallback = showSelectedCallback;
	}

	public String getTitle() {
		return getResources().getString(R.string.header_home);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// SEND VIEW ANALYTICS TRACKING DATA
		if (TVProBaseActivity.dev_tracking != null) {
			// Records a homescreen screen view, but only when the tracker on the base activity has
			// been created.
			TVProBaseActivity.dev_tracking.setScreenName("start/homescreen");
			TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
		}

		// Needed so onCreateOptionsMenu is called; that callback clears the menu and leaves the
		// home screen without action items.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflator.inflate(R.layout.tvpro_parallax_home_layout, container, false);

		pager = (ViewPagerParallax) rootView.findViewById(R.id.parallax_pager);

		themaText = (TextView) rootView.findViewById(R.id.thema_des_tagges_text);

		themaLayout = (RelativeLayout) rootView.findViewById(R.id.anzeige_container);

		galvirixLogo = (ImageView) rootView.findViewById(R.id.galvirixLogo);

		werbungLogo = (TextView) rootView.findViewById(R.id.werbungLogo);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Any failure is logged and swallowed, whether a null action bar or a host that is not an
		// AppCompatActivity, so a missing bar never blocks the screen.
		try {
			((AppCompatActivity) getActivity()).getSupportActionBar().show();
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.header_proTipps);

		} catch (Throwable exep) {
			Log.d("TVPRO", "Actionbar error : " + exep.toString());
		}

		// The title is also stored in the activity's static field, apparently for the activity's
		// own title handling.
		TVProMainActivity.mTitle = getResources().getString(R.string.header_proTipps);
	}

	@Override
	public void onResume() {

		// The shared image task pool is shut down before the pages are built; detail fetches use
		// the separate taskThreadPool in fetchMoreDetails.
		TVProMainActivity.shutdownImageTaskPool();

		// Enable icon
		TVProMainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);

		// Defensive code
		try {

			// When the background image changed elsewhere, the adapter is discarded and the flag
			// reset, so the pages below are rebuilt with the new background.
			if (TVProMainActivity.backgroundChanged) {
				// Background image changed so removing old adapter
				parallaxPagerAdapter = null;
				TVProMainActivity.backgroundChanged = false;
			}

			// This makes sure that the container activity has implemented
			// the callback interface. If not, it throws an exception
			setShowSelectedCallback(((OnShowSelectedListenerInt) getActivity()));

			setFragmentAttachedCallback(((OnFragmentAttachedListenerInt) getActivity()));

			// Tells the host activity which fragment is now showing and passes its title.
			getFragmentAttachedCallback().onfragmentAttachedListener(getTitle(), this);


		} catch (ClassCastException e) {

			// Either failed cast ends here with a clearer message naming the activity; the
			// fragment cannot run without both interfaces.
			throw new ClassCastException(getActivity().toString() + " must implement OnShowSelectedListener");
		}

		// onResume runs on the UI thread, so prepareDataSet's runOnUiThread calls run populateView
		// at once, and the adapter exists again before notifyResumed below.
		if (parallaxPagerAdapter == null) {

			prepareDataSet();
		}

		parallaxPagerAdapter.notifyResumed(lastItem);

		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		if (parallaxPagerAdapter != null) {

			// The current page is saved first because the rebuild ends with
			// setCurrentItem(lastItem); restoring it afterwards keeps the user on the same page
			// across rotation.
			int currentItem = pager.getCurrentItem();

			parallaxPagerAdapter = null;

			prepareDataSet();

			pager.setCurrentItem(currentItem);
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {

		// Defensive code
		if (getShowSelectedCallback() != null) {
			// Dropping the activity references while paused means nothing reaches the activity
			// until onResume sets them again.
			setShowSelectedCallback(null);
		}

		if (getFragmentAttachedCallback() != null) {
			setFragmentAttachedCallback(null);
		}

		if (parallaxPagerAdapter != null) {
			// The adapter may still be null if onResume never built it, hence the check.
			parallaxPagerAdapter.notifyPause();
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (getActivity() != null) {
			// Clears the in-memory image cache when the fragment is destroyed; it is skipped once
			// the fragment no longer has an activity.
			TVProImage.getImageCache(getActivity()).clearMem();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clear menu items
		menu.clear();

		super.onCreateOptionsMenu(menu, inflater);
	}

	private void populateView(int itemsOffScreen, ArrayList<TVShowToday> dataSet) {

		// Any view not captured in onCreateView is looked up in the activity's hierarchy instead,
		// so populateView also works when the fields are null.
		if (pager == null) {
			pager = (ViewPagerParallax) getActivity().findViewById(R.id.parallax_pager);
		}

		if (themaText == null) {
			themaText = (TextView) getActivity().findViewById(R.id.thema_des_tagges_text);
		}

		if (themaLayout == null) {
			themaLayout = (RelativeLayout) getActivity().findViewById(R.id.anzeige_container);
		}

		if (galvirixLogo == null) {
			galvirixLogo = (ImageView) getActivity().findViewById(R.id.galvirixLogo);
		}

		if (werbungLogo == null) {
			werbungLogo = (TextView) getActivity().findViewById(R.id.werbungLogo);
		}

		// Defensive code
		if (pager != null) {

			// An existing adapter is reused and the items below are appended to its content;
			// callers that want a fresh page set null it first.
			if (parallaxPagerAdapter == null) {
				// Create an adapter with the fragments we show on the ViewPager
				parallaxPagerAdapter = new ParallaxPageAdapter(getActivity(), pager);
			}

			// Sets how many pages on each side of the current one stay built; prepareDataSet
			// passes 1 or 2.
			pager.setOffscreenPageLimit(itemsOffScreen);

			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int pos) {

					// The position is reduced modulo the content size, so positions past the item
					// count map back onto the list; with 5 items, position 7 shows item 2.
					SimpleParallaxItem imageItem = (SimpleParallaxItem) parallaxPagerAdapter.getmContent().get(
							pos % parallaxPagerAdapter.getmContent().size());

					// Any of these four type names hides the logo and shows the werbungLogo label;
					// every other page, including the empty placeholder, shows the logo.
					if (imageItem != null && imageItem.getTvShow().getShowTypeOther() != null
							&& (imageItem.getTvShow().getShowTypeOther().equalsIgnoreCase("Android Thema des Tages ohne Details")
							|| imageItem.getTvShow().getShowTypeOther().equalsIgnoreCase("Android Thema des Tages")
							|| imageItem.getTvShow().getShowTypeOther().equalsIgnoreCase("Android Tagestipp Tablet")
							|| imageItem.getTvShow().getShowTypeOther().equalsIgnoreCase("Android Tagestipp"))) {
						// Hide the logo and show the werbung label
						galvirixLogo.setVisibility(View.INVISIBLE);
						werbungLogo.setVisibility(View.VISIBLE);
					} else {
						werbungLogo.setVisibility(View.INVISIBLE);
						galvirixLogo.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});

			for (TVShowToday showElem : dataSet) {

				// A show becomes a virtual page when its server ID is -1, or when it comes from a
				// virtual provider and its type is an accepted banner or equals
				// androidVirtualTipps[5]. Real pages need a non-virtual provider and the pro-tip
				// flag; all other shows get no page.
				if (showElem.getShowServerID() == -1
						|| (showElem.getShowProvider() != null && showElem.getShowProvider().isVirtual()
								&& showElem.getShowTypeOther() != null && (TVProMiscUtil.isAcceptableBanner(showElem
										.getShowTypeOther(), true) || showElem.getShowTypeOther().equals(
										TVProGenericConstants.androidVirtualTipps[5])))) {

					SimpleParallaxItem virtualShowElem = new SimpleParallaxItem(showElem, true);

					// The literal text "null" is treated the same as a missing type.
					if (showElem.getShowTypeOther() != null && !showElem.getShowTypeOther().equalsIgnoreCase("null")) {

						if (showElem.getShowTypeOther().equalsIgnoreCase("Android Thema des Tages ohne Details")
								|| showElem.getShowTypeOther().equalsIgnoreCase("Android Thema des Tages")) {

							themaTextItem = virtualShowElem;

							// The first "##" in the show name opens a colour tag and the second
							// closes it, so "A ##B## C" shows B coloured; without markers the name
							// is shown unchanged.
							String replacedString = virtualShowElem.getTvShow().getShowName().replaceFirst("##", " <font color=\"#0E6FC0\">")
									.replaceFirst("##", "</font>  ");

							// Display the theme for today
							themaText.setText(Html.fromHtml(replacedString));
							themaLayout.setVisibility(View.VISIBLE);
							// Measuring with 0, 0 (unspecified size in both directions) gives the
							// layout's natural height before it is laid out, which is then stored
							// in sThemaTextHeight.
							themaLayout.measure(0, 0);

							sThemaTextHeight = themaLayout.getMeasuredHeight();

							// Hide the logo and show the werbung label
							galvirixLogo.setVisibility(View.INVISIBLE);

							werbungLogo.setVisibility(View.VISIBLE);

							// The listener is attached when a theme item is found, but it acts on
							// whichever item themaTextItem holds at click time.
							themaText.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									// Send analytics data for the click
									if (themaTextItem != null) {

										if (TVProBaseActivity.dev_tracking != null) {
											TVProBaseActivity.dev_tracking.setScreenName("start/homescreen/showSelected/bannerShow");
											TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());

											TVProBaseActivity.dev_tracking.send(new HitBuilders.EventBuilder()
													.setCategory(themaTextItem.getTvShow().getShowTypeOther()).setAction("Click")
													.setLabel(Integer.toString(themaTextItem.getTvShow().getShowServerID())).build());
										}

										// Only the type "Android Thema des Tages" opens the show
										// through the activity; the "ohne Details" type sends its
										// banner URL to URLHandler.
										if (themaTextItem.getTvShow().getShowTypeOther().equalsIgnoreCase("Android Thema des Tages")) {
											if (getActivity() != null) {
												((TVProMainActivity) getActivity())
														.onShowItemSelected(themaTextItem.getTvShow());
											}

										} else {
											URLHandler.getInstance().handleURL(((TVProBaseActivity) getActivity()),
													themaTextItem.getTvShow().getBannerURL());
										}
									}
								}
							});

						}
					}
					// Virtual pages are added whether or not they are the theme, so the theme tip
					// is also a page in the pager.
					parallaxPagerAdapter.getmContent().add(virtualShowElem);

					// Load show details
					if (showElem.getShowProvider() != null && showElem.getShowProvider().isVirtual() && !showElem.isInfo()) {
						// Virtual pages marked as info get no detail fetch.
						fetchMoreDetails(showElem);
					}

				} else if (showElem.getShowProvider() != null && !showElem.getShowProvider().isVirtual() && showElem.isProTipp()) {

					// The false flag separates real pro-tip pages from virtual ones built above.
					SimpleParallaxItem realShowElem = new SimpleParallaxItem(showElem, false);

					parallaxPagerAdapter.getmContent().add(realShowElem);

					// Load show details
					fetchMoreDetails(showElem);

				}
			}

			// The adapter is attached only after all items are added, and the pager then jumps to
			// lastItem.
			pager.setAdapter(parallaxPagerAdapter);
			pager.setCurrentItem(lastItem);
		}
	}

	private void fetchMoreDetails(TVShowToday showElem) {

		// Each show gets its own background task bound to the current activity.
		ShowDetailFetchBG fetchBG = new ShowDetailFetchBG(showElem, getActivity());

		try {
			// A rejected task is only logged, so page building goes on and that show keeps the
			// data it already has.
			TVProMainActivity.taskThreadPool.submit(fetchBG);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}

	}

	private void prepareDataSet() {

		// Stays true unless the sorted tip list already holds a theme tip, either pro tip or
		// virtual, of one of the two theme types.
		boolean isThemaMissing = true;

		final ArrayList<TVShowToday> completeDataSet;
		ArrayList<TVShowToday> inputDataSet;

		inputDataSet = TVProSharedDataHolder.getInstance().getTippsShows();
		completeDataSet = HomeFragment.prepareShows(inputDataSet, getActivity());
		final ArrayList<TVShowToday> dataSet;

		// Check for thema des tages
		for (TVShowToday showElem : completeDataSet) {

			// The checks run in order, so the type string is only compared after the pro-tip or
			// virtual-provider test passes and the type is non-null.
			if ((showElem.isProTipp()
					|| (showElem.getShowProvider() != null && showElem.getShowProvider().isVirtual()))
					&& showElem.getShowTypeOther() != null && (showElem.getShowTypeOther()
					.equalsIgnoreCase("Android Thema des Tages") || showElem.getShowTypeOther()
					.equalsIgnoreCase("Android Thema des Tages ohne Details"))) {

				isThemaMissing = false;
			}
		}

		// Add the thema as well
		if (isThemaMissing) {

			// Add the Thema des tages
			inputDataSet = TVProSharedDataHolder.getInstance().getTodaysShow();

			for (TVShowToday showElem : inputDataSet) {

				// Theme tips from today's full show list must also pass isShowValid; they are
				// appended after the sort, so they sit at the end of completeDataSet.
				if (TVProDateTimeUtil.isShowValid(showElem)
						&& (showElem.isProTipp() || (showElem.getShowProvider() != null && showElem.getShowProvider().isVirtual()))
						&& showElem.getShowTypeOther() != null && (showElem.getShowTypeOther().equalsIgnoreCase("Android Thema des Tages")
								|| showElem.getShowTypeOther().equalsIgnoreCase("Android Thema des Tages ohne Details"))) {

					completeDataSet.add(showElem);
				}
			}

		}

		// An empty tip list falls back to today's full show list and rebuilds the tips from it.
		if (completeDataSet.isEmpty()) {

			final ArrayList<TVShowToday> tvShowToday = TVProSharedDataHolder.getInstance().getTodaysShow();

			if (!tvShowToday.isEmpty()) {
				// CopyOnWriteArrayList iterators walk a snapshot, so the later loops can remove
				// elements from the list they are iterating without a
				// ConcurrentModificationException.
				final List<TVShowToday> tempList = new CopyOnWriteArrayList<TVShowToday>();

				final List<TVShowToday> filteredList = new CopyOnWriteArrayList<TVShowToday>();

				TVShowToday indiDay = null;

				tempList.addAll(tvShowToday);

				for (TVShowToday showElem : tempList) {

					if (showElem.isProTipp()
							|| (showElem.getShowProvider() != null && showElem.getShowProvider().isVirtual())) {

						filteredList.add(showElem);

						if (showElem.getShowTypeOther() != null
								&& (showElem.getShowTypeOther().equalsIgnoreCase(TVProGenericConstants.androidVirtualTipps[1]) || showElem
										.getShowTypeOther().equalsIgnoreCase(TVProGenericConstants.androidVirtualTipps[2]))) {

							// If several shows match, the last one in list order becomes the first
							// page.
							indiDay = showElem;
						}
					}
				}

				final ArrayList<TVShowToday> newTvShows = new ArrayList<TVShowToday>();

				newTvShows.addAll(filteredList);

				// The filtered list is written back as the shared tip list, so later calls find
				// tips there and skip this fallback.
				TVProSharedDataHolder.getInstance().setTippsShows(newTvShows);

				final ArrayList<TVShowToday> reAllocatePopulateDataSet = HomeFragment.prepareShows(newTvShows, getActivity());

				// Populate the fetched dataset
				if (reAllocatePopulateDataSet.size() > 1) {

					// A copy is filtered so entries can be removed while looping over it.
					final List<TVShowToday> populateDataSetTemp = new CopyOnWriteArrayList<TVShowToday>();

					populateDataSetTemp.addAll(reAllocatePopulateDataSet);

					for (TVShowToday showElem : populateDataSetTemp) {

						if (showElem.isProTipp()
								|| (showElem.getShowProvider() != null && showElem.getShowProvider().isVirtual())) {

							if (showElem.getShowTypeOther() != null) {
								// On a tablet drop tips of virtual type 0
								if (showElem.getShowTypeOther().equalsIgnoreCase(TVProGenericConstants.androidVirtualTipps[0])
										&& TVProMiscUtil.isTablet(getActivity())) {

									populateDataSetTemp.remove(showElem);
								}

								// On a handset drop tips of virtual type 5
								if (showElem.getShowTypeOther().equalsIgnoreCase(TVProGenericConstants.androidVirtualTipps[5])
										&& !TVProMiscUtil.isTablet(getActivity())) {

									populateDataSetTemp.remove(showElem);
								}
							}
						}
					}

					// The first page is always the remembered theme tip or an empty placeholder,
					// followed by the remaining tips; the theme is removed from the rest so it
					// appears once.
					dataSet = new ArrayList<TVShowToday>();

					if (indiDay != null) {

						dataSet.add(indiDay);
						populateDataSetTemp.remove(indiDay);

					} else {

						// A blank TVShowToday keeps the first page slot taken when no theme tip
						// exists.
						dataSet.add(new TVShowToday());
					}

					dataSet.addAll(populateDataSetTemp);

					// prepareDataSet needs an attached fragment, since getActivity() is used
					// without a null check.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// A memory class above 48 keeps two pages built on each side of the
							// current one; otherwise one.
							if (TVProSharedDataHolder.getInstance().getMemoryClass() > 48) {

								populateView(2, dataSet);

							} else {
								populateView(1, dataSet);
							}
						}
					});

				} else {

					// Zero or one remaining tip produces a pager with a single empty page instead.
					final ArrayList<TVShowToday> fakeShow = new ArrayList<TVShowToday>();

					fakeShow.add(new TVShowToday());

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {

							populateView(1, fakeShow);
						}
					});
				}

			} else {

				final ArrayList<TVShowToday> fakeShow = new ArrayList<TVShowToday>();

				fakeShow.add(new TVShowToday());

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						populateView(1, fakeShow);
					}
				});
			}
		} else {

			// Same selection as indiDay in the fallback branch: the last tip of type 1 or 2
			// becomes the first page.
			TVShowToday thema = null;

			for (TVShowToday showElem : completeDataSet) {

				if (showElem.isProTipp()
						|| (showElem.getShowProvider() != null && showElem.getShowProvider().isVirtual())) {

					// Remember the last tip of virtual type 1 or 2
					if (showElem.getShowTypeOther() != null) {
						if (showElem.getShowTypeOther().equalsIgnoreCase(TVProGenericConstants.androidVirtualTipps[1])
								|| showElem.getShowTypeOther().equalsIgnoreCase(TVProGenericConstants.androidVirtualTipps[2])) {

							thema = showElem;
						}
					}
				}
			}

			// With exactly one show the list is not used, and the pager gets a single placeholder
			// page, as in the fallback branch.
			if (completeDataSet.size() > 1) {

				final List<TVShowToday> completeDataSetTemp = new CopyOnWriteArrayList<TVShowToday>();

				completeDataSetTemp.addAll(completeDataSet);

				for (TVShowToday showElem : completeDataSetTemp) {

					if (showElem.isProTipp()
							|| (showElem.getShowProvider() != null && showElem.getShowProvider().isVirtual())) {

						if (showElem.getShowTypeOther() != null) {

							// On a tablet drop tips of virtual type 0
							if (showElem.getShowTypeOther().equalsIgnoreCase(TVProGenericConstants.androidVirtualTipps[0])
									&& TVProMiscUtil.isTablet(getActivity())) {

								completeDataSetTemp.remove(showElem);
							}

							// On a handset drop tips of virtual type 5
							if (showElem.getShowTypeOther()
									.equalsIgnoreCase(TVProGenericConstants.androidVirtualTipps[5])
									&& !TVProMiscUtil.isTablet(getActivity())) {

								completeDataSetTemp.remove(showElem);
							}
						}
					}
				}

				dataSet = new ArrayList<TVShowToday>();

				// The theme is removed from the copy so the first page is not repeated later in
				// the list.
				if (thema != null) {
					dataSet.add(thema);
					completeDataSetTemp.remove(thema);

				} else {
					dataSet.add(new TVShowToday());
				}

				dataSet.addAll(completeDataSetTemp);

				// Populate on the UI thread
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if (TVProSharedDataHolder.getInstance().getMemoryClass() > 48) {

							populateView(2, dataSet);

						} else {
							populateView(1, dataSet);
						}
					}
				});

			} else {

				// The single placeholder page gets an off-screen limit of 1 whatever the memory
				// class.
				final ArrayList<TVShowToday> fakeShow = new ArrayList<TVShowToday>();

				fakeShow.add(new TVShowToday());

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						populateView(1, fakeShow);
					}
				});
			}
		}
	}

	/**
	 * Update codes are ignored; the pages are rebuilt only through onResume and
	 * onConfigurationChanged.
	 */
	@Override
	public void onDataSetUpdateListener(int updateCode) {
	}
}

/*
 * Static helpers for the fragments. They merge show details from one show object into another and
 * pick a channel's current show from the shared today list. They deduplicate and order channels,
 * images, ratings and shows, read and write search terms as a delimited preference string, and
 * collect tip shows from the database and from memory. A change to a show's watch flag is pushed
 * through in-memory copies, the stored row, the watched-ID preference, notifications and widgets,
 * in that order. Several methods read lists from the TVProSharedDataHolder singleton, and
 * getRatinginit refills the channel list it gets from there.
 */
package de.galvirix.tvproapp.tvpro.fragments.util;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.appwidget.TVProWidgetProvider;
import de.galvirix.tvproapp.tvpro.appwidget.TVProWidgetService;
import de.galvirix.tvproapp.tvpro.asynctasks.AsyncFetchShowImage;
import de.galvirix.tvproapp.tvpro.asynctasks.AsyncWatchListUpdate;
import de.galvirix.tvproapp.tvpro.constants.TVProGenericConstants;
import de.galvirix.tvproapp.tvpro.fragments.SearchFragment;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.items.SimpleSearchItems;
import de.galvirix.tvproapp.tvpro.model.ChannelMap;
import de.galvirix.tvproapp.tvpro.model.Image;
import de.galvirix.tvproapp.tvpro.model.Rating;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.model.TVShowUpcoming;
import de.galvirix.tvproapp.tvpro.multimedia.DownloadedDrawable;
import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static methods and no fields, so nothing here keeps state between calls.
 */
public final class TVProFragmentsUtil {

	/**
	 * Merges srcShow into dstShow using four rules. Most scalar fields are overwritten, even with
	 * null. Provider, status, teaser URL and sender ID are copied only to fill a gap in dst.
	 * Banner URL and text are copied only when src has them. The watch and server-update flags can
	 * only be raised from false to true.
	 */
	public static void copyShowDetails(TVShowBase srcShow, TVShowBase dstShow) {
		dstShow.setInfo(srcShow.isInfo());
		dstShow.setShowDescription(srcShow.getShowDescription());
		dstShow.setShowHinterGrund(srcShow.getShowHinterGrund());
		dstShow.setShowTypeOther(srcShow.getShowTypeOther());

		if ((dstShow.getShowProvider() == null)
				&& (srcShow.getShowProvider() != null)) {
			dstShow.setShowProvider(srcShow.getShowProvider());
		}

		if (srcShow.isServerWatchListUpdated()
				&& !dstShow.isServerWatchListUpdated()) {
			dstShow.setServerWatchListUpdated(srcShow
					.isServerWatchListUpdated());
		}

		// The watch flag is copied only when it is true, so a merge never clears a watch mark
		// already on dstShow.
		if(srcShow.isToWatch()){
			dstShow.setWatch(srcShow.isToWatch());
		}
		
		dstShow.setStaffelNr(srcShow.getStaffelNr());

		if ((dstShow.getShowStatus() == null)
				&& (srcShow.getShowStatus() != null)) {
			dstShow.setShowStat(srcShow.getShowStatus());
		}
		// A sender ID of 0 counts as unset: a src ID of 12 fills a dst ID of 0, but never replaces
		// a dst ID of 7.
		if ((srcShow.getSenderID() != 0) && (dstShow.getSenderID() == 0)) {
			dstShow.setSenderID(srcShow.getSenderID());
		}

		dstShow.setFolgeNr(srcShow.getFolgeNr());
		dstShow.setFolgenAnzahl(srcShow.getFolgenAnzahl());
		dstShow.setFsk(srcShow.getFsk());
		dstShow.setShowExtraDescription(srcShow.getShowExtraDescription());
		dstShow.setOtherTitle(srcShow.getOtherTitle());
		dstShow.setOriginalTitle(srcShow.getOriginalTitle());
		dstShow.setLand(srcShow.getLand());
		dstShow.setReleaseYear(srcShow.getReleaseYear());
		dstShow.setOriginalLength(srcShow.getOriginalLength());

		if ((dstShow.getTeaserURL() == null)
				&& (srcShow.getTeaserURL() != null)) {
			dstShow.setTeaserURL(srcShow.getTeaserURL());
		}

		if (srcShow.getBannerURL() != null) {
			dstShow.setBannerURL(srcShow.getBannerURL());
		}

		if (srcShow.getBannerText() != null) {
			dstShow.setBannerText(srcShow.getBannerText());
		}

		// Ratings, people and flags are cleared and then replaced with src's entries. Images are
		// cleared only when dst is a TVShowToday, so for other show types src's images are
		// appended to those dst already has.
		dstShow.getRatings().clear();
		dstShow.getMenschen().clear();
		dstShow.getFlags().clear();
		if (dstShow instanceof TVShowToday) {
			dstShow.getTvShowImages().clear();
		}
		dstShow.getTvShowImages().addAll(srcShow.getTvShowImages());
		dstShow.getRatings().addAll(srcShow.getRatings());
		dstShow.getMenschen().addAll(srcShow.getMenschen());
		dstShow.getFlags().addAll(srcShow.getFlags());

	}

	/**
	 * Starts a download only when cancelPotentialDownload returns true. The view first gets a
	 * DownloadedDrawable holding the task and the given bitmap, and only then is the task executed
	 * with the URL.
	 */
	public static void fetchImageAsync(String url, ImageView view, Bitmap bitmap, Context context) {
		if (MultiMediaUtil.cancelPotentialDownload(url,view)) {
			 AsyncFetchShowImage task = new AsyncFetchShowImage(view);
			            DownloadedDrawable downloadedDrawable =
			                new DownloadedDrawable(task, context, bitmap);
			            view.setImageDrawable(downloadedDrawable);
			            task.execute(url);
		}
	}

	/**
	 * Returns the first show in the shared today list for the given short provider name
	 * (case-insensitive) that passes isShowValid. Its getShowStatus date must fall on the current
	 * year and day of year, with its hour not later than the current hour. Returns null when the
	 * list is null or empty or nothing matches.
	 */
	public static TVShowToday getCurrentShow(String streamProviderShort,
			Activity fragmentActivity) {
		ArrayList<TVShowToday> tvShows = TVProSharedDataHolder.getInstance()
				.getTodaysShow();
		if (tvShows != null && !tvShows.isEmpty()) {
			// Works on a copy of the shared list, so the loop does not iterate the holder's list
			// itself.
			ArrayList<TVShowToday> allShows = new ArrayList<TVShowToday>();
			allShows.addAll(tvShows);
			TVShowToday currentShow = null;
			Calendar now = Calendar.getInstance(Locale.getDefault());
			for (TVShowToday show : allShows) {
				if ((show.getShowProvider() != null)
						&& (show.getShowProvider().getStreamProviderShort() != null)) {
					if (show.getShowProvider().getStreamProviderShort()
							.equalsIgnoreCase(streamProviderShort)) {
						if (TVProDateTimeUtil.isShowValid(show)) {
							Calendar cal = Calendar.getInstance(Locale
									.getDefault());
							cal.setTime(show.getShowStatus());
							if ((now.get(Calendar.YEAR) == cal
									.get(Calendar.YEAR))
									&& (now.get(Calendar.DAY_OF_YEAR) == cal
											.get(Calendar.DAY_OF_YEAR))) {
								// Only hours are compared: at 14:20 a show dated 14:55 has hour 14
								// <= 14 and is accepted. A show dated 15:05 is skipped.
								if (cal.get(Calendar.HOUR_OF_DAY) <= now
										.get(Calendar.HOUR_OF_DAY)) {
									currentShow = show;
									break;
								}
							}
						}
					}
				}
			}
			return currentShow;
		}
		return null;
	}

	/**
	 * Maps rating category codes 1 to 6 to localized names. Any other code yields an empty string.
	 */
	private static String getratingCategory(int i, FragmentActivity activity) {
		String rating = "";
		switch (i) {
		case 1:
			rating = activity.getResources().getString(R.string.rating_overall);
			break;
		case 2:
			rating = activity.getResources().getString(R.string.rating_thrill);
			break;
		case 3:
			rating = activity.getResources().getString(R.string.rating_humor);
			break;
		case 4:
			rating = activity.getResources().getString(R.string.rating_quality);
			break;
		case 5:
			rating = activity.getResources().getString(R.string.rating_action);
			break;
		case 6:
			rating = activity.getResources().getString(R.string.rating_erotic);
			break;

		default:
			break;
		}
		return rating;
	}

	/**
	 * Returns the shared channel list deduplicated by name and ordered by rating, highest first.
	 * The list returned by getChannelMap is cleared and refilled with that result. Returns null
	 * when activity is null or the list is null or empty.
	 */
	public static ArrayList<ChannelMap> getRatinginit(Activity activity) {
		if (activity != null) {
			ArrayList<ChannelMap> ch = TVProSharedDataHolder.getInstance()
					.getChannelMap();
			if (ch != null && !ch.isEmpty()) {
				List<Object> tempList = removeChannelDuplicates(ch);
				// highest channel rating first
				class ChannelMapComparator implements Comparator<Object> {

					@Override
					public int compare(Object lhs, Object rhs) {
						int leftRating = ((ChannelMap) lhs).getChannelRating();
						int rightRating = ((ChannelMap) rhs).getChannelRating();
						// Descending order: ratings 3, 8, 5 sort as 8, 5, 3. Collections.sort is
						// stable, so channels with equal ratings keep the alphabetical order that
						// removeChannelDuplicates produced.
						return leftRating > rightRating ? -1
								: leftRating < rightRating ? 1 : 0;
					}

				}
				Collections.sort(tempList, new ChannelMapComparator());
				ch.clear();
				for (Object c : tempList) {
					ch.add((ChannelMap) c);
				}

				return ch;
			}

		}
		return null;
	}

	/**
	 * Each entry has the form "term#flag", the same form saveSearchTerms writes. Splitting
	 * "news#true;sport#false;" gives two entries, because String.split drops the trailing empty
	 * piece.
	 */
	public static ArrayList<String> getSearchTerms(Activity activity) {
		ArrayList<String> searchTerms = new ArrayList<String>();
		String s = TVProPreferenceUtil.getStringPrefByKey(
				"SEARCH_TERMS", activity);
		if (s != null) {
			String[] parts = s.split(";");
			for (String str : parts) {
				searchTerms.add(str);
			}
		} else {
			// With nothing stored, the list starts with the two tip terms, followed by every
			// default recommendation, and every entry is marked "#false".
			String[] recom = activity.getResources().getStringArray(
					R.array.default_search_recom);
			searchTerms.add("isTagesTipp#false");
			searchTerms.add("isProTipp#false");
			for (String str : recom) {
				searchTerms.add(str + "#false");
			}
		}
		return searchTerms;
	}

	/**
	 * Linear scan that returns the first show with the given server ID, or null.
	 */
	public static TVShowBase getShowByID(int showID,
			CopyOnWriteArrayList<TVShowBase> shows) {
		for (TVShowBase show : shows) {
			if (show.getShowServerID() == showID) {
				return show;
			}
		}
		return null;
	}

	/**
	 * Returns today's date at HH:30 in the device time zone for the named period, as whole hours
	 * since the epoch. The value is truncated, and it stays the same for every call on the same
	 * day and period. An unknown period name returns 0.
	 */
	public static long getTippsHeader(String from) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		if (from.equalsIgnoreCase("TimePeriodMorning")) {
			cal.set(Calendar.HOUR_OF_DAY, 6);
			cal.set(Calendar.MINUTE, 30);
			// toHours truncates: at UTC+1, 06:30 local is 05:30 UTC, so the result counts hours up
			// to 05:00 UTC that day.
			return TimeUnit.MILLISECONDS.toHours(cal.getTimeInMillis());
		}

		if (from.equalsIgnoreCase("TimePeriodAfternoon")) {
			cal.set(Calendar.HOUR_OF_DAY, 12);
			cal.set(Calendar.MINUTE, 30);
			return TimeUnit.MILLISECONDS.toHours(cal.getTimeInMillis());
		}

		if (from.equalsIgnoreCase("TimePeriodEvening")) {
			cal.set(Calendar.HOUR_OF_DAY, 17);
			cal.set(Calendar.MINUTE, 30);
			return TimeUnit.MILLISECONDS.toHours(cal.getTimeInMillis());
		}

		if (from.equalsIgnoreCase("TimePeriodPrimetime")) {
			cal.set(Calendar.HOUR_OF_DAY, 20);
			cal.set(Calendar.MINUTE, 30);
			return TimeUnit.MILLISECONDS.toHours(cal.getTimeInMillis());
		}

		if (from.equalsIgnoreCase("TimePeriodNight")) {
			cal.set(Calendar.HOUR_OF_DAY, 22);
			cal.set(Calendar.MINUTE, 30);
			return TimeUnit.MILLISECONDS.toHours(cal.getTimeInMillis());
		}
		return 0;
	}

	/**
	 * Appends to the caller's finalTipps and returns nothing. Any tippType other than the two
	 * handled leaves it unchanged. A null database result is treated as an empty list.
	 */
	public static void getTippsShow(ArrayList<TVShowBase> finalTipps,
			String tippType, Activity fragmentActivity) {
		ArrayList<TVShowBase> pTV = TVProDBUtil.findTippShows(fragmentActivity,
				tippType);
		if (pTV == null) {
			pTV = new ArrayList<TVShowBase>();
		}
		// For pro tips, in-memory shows come first, then database shows. Both must be pro tips and
		// not day tips. A show present in both sources is added once per source.
		if (tippType.equalsIgnoreCase("isProTipp")) {
			for (TVShowToday t : TVProSharedDataHolder.getInstance()
					.getTippsShows()) {
				if (t.isProTipp()) {
					if (!t.isTagesTipp()) {
						finalTipps.add(t);
					}
				}
			}
			for (TVShowBase t : pTV) {
				if (t.isProTipp() && !t.isTagesTipp()) {
					finalTipps.add(t);
				}
			}
		} else if (tippType.equalsIgnoreCase("isTagesTipp")) {
			// For day tips, the in-memory matches are appended to the database list. The combined
			// list is then filtered, so database shows come before in-memory ones.
			for (TVShowToday t : TVProSharedDataHolder.getInstance()
					.getTippsShows()) {
				if (t.isTagesTipp()) {
					pTV.add(t);
				}
			}
			for (TVShowBase t : pTV) {
				if (t.isTagesTipp()) {
					finalTipps.add(t);
				}
			}
		}
	}

	/**
	 * Returns null when the shared user-tip list is null or empty. Otherwise it returns the user
	 * tips with a positive watch-list count, which may be an empty list.
	 */
	public static ArrayList<TVShowToday> getUserTippsFiltered(
			Activity fragmentActivity) {
		ArrayList<TVShowToday> userTips = TVProSharedDataHolder.getInstance()
				.getUserTippsShow();
		if (userTips != null && !userTips.isEmpty()) {
			ArrayList<TVShowToday> filtered = new ArrayList<TVShowToday>();
			for (TVShowToday tvShow : userTips) {
				if (tvShow.isUserTip() && tvShow.getWatchListCount() > 0) {
					filtered.add(tvShow);
				}
			}
			return filtered;
		}
		return null;
	}

	/**
	 * Hides the soft keyboard for the window that the view is attached to.
	 */
	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * True when any of the four detail collections has entries. copyShowDetails fills the same
	 * collections.
	 */
	public static boolean isCompleteShowAvailable(TVShowBase show) {
		if (!show.getTvShowImages().isEmpty() || !show.getMenschen().isEmpty()
				|| !show.getFlags().isEmpty() || !show.getRatings().isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Decides which store URL openInLiveTvApp uses when the live TV app is missing.
	 */
	public static boolean isKindleFire() {
		return Build.MANUFACTURER.equals("Amazon")
				&& (Build.MODEL.equals("Kindle Fire") || Build.MODEL
						.startsWith("KF"));
	}

	/**
	 * True when any scalar detail field is set, or either of the two flags is raised. Other-title,
	 * teaser URL, provider, status and sender ID are not checked.
	 */
	public static boolean isPartialShowAvailable(TVShowBase show) {
		if (show.getShowDescription() != null
				|| show.getShowHinterGrund() != null
				|| show.getShowTypeOther() != null
				|| show.isServerWatchListUpdated() || show.isToWatch()
				|| show.getStaffelNr() != null || show.getFolgeNr() != null
				|| show.getFolgenAnzahl() != null || show.getFsk() != null
				|| show.getShowExtraDescription() != null
				|| show.getOriginalTitle() != null || show.getLand() != null
				|| show.getReleaseYear() != null
				|| show.getOriginalLength() != null
				|| show.getBannerURL() != null || show.getBannerText() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the toRecommend flag of the first item whose query term matches case-insensitively.
	 * Returns false when there are no items or no match.
	 */
	public static boolean isToRecommend(Activity activity, String queryTerm) {
		ArrayList<SimpleSearchItems> searchItems = SearchFragment
				.getSearchReommendItems(activity);
		if (searchItems != null && !searchItems.isEmpty()) {
			for (SimpleSearchItems searchItem : searchItems) {
				if (searchItem.queryTerm.equalsIgnoreCase(queryTerm)) {
					return searchItem.toRecommend;
				}
			}
		}
		return false;
	}

	/**
	 * Starts the widget service with the widget IDs currently held in TVProWidgetProvider's static
	 * field.
	 */
	public static void notifyWidgets(Context context) {
		Intent widgetIntent = new Intent(context, TVProWidgetService.class);
		widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				TVProWidgetProvider.appWidgetIDs);
		context.startService(widgetIntent);
	}

	/**
	 * Deduplicates by channel name, ignoring case with the default locale. TreeSet.add keeps the
	 * first channel of each name, and the result comes out in alphabetical order. The list from
	 * Arrays.asList cannot grow, but it can be sorted in place, which getRatinginit relies on.
	 */
	public static List<Object> removeChannelDuplicates(
			ArrayList<ChannelMap> originalList) {
		ArrayList<ChannelMap> asList = new ArrayList<ChannelMap>();
		asList.addAll(originalList);
		class hsComparator implements Comparator<ChannelMap> {

			@Override
			public int compare(ChannelMap lhs, ChannelMap rhs) {
				return lhs.getChannelName().toLowerCase()
						.compareTo(rhs.getChannelName().toLowerCase());
			}

		}

		Set<ChannelMap> hs = new TreeSet<ChannelMap>(new hsComparator());
		hs.addAll(asList);

		return Arrays.asList(hs.toArray());
	}

	/**
	 * Keeps the first show for each server ID among the shows that pass the validity check. A
	 * SparseIntArray serves as the seen-set, where -1 means unseen.
	 */
	public static ArrayList<TVShowBase> removeDuplicates(
			ArrayList<TVShowBase> shows, boolean onlyForRecom) {
		SparseIntArray lookUPTable = new SparseIntArray(shows.size());
		ArrayList<TVShowBase> filteredArray = new ArrayList<TVShowBase>(
				shows.size());
		if (!onlyForRecom) {
			for (TVShowBase show : shows) {
				int serverID = show.getShowServerID();
				// An ID is recorded only when a show is kept. So if ID 42 first appears as an
				// invalid show, a later valid show with ID 42 is still accepted.
				if (lookUPTable.get(serverID, -1) == -1) {
					if (TVProDateTimeUtil.isShowValid(show)) {
						lookUPTable.put(serverID, 1);
						filteredArray.add(show);
					}
				}

			}
		} else {
			for (TVShowBase show : shows) {
				int serverID = show.getShowServerID();
				if (lookUPTable.get(serverID, -1) == -1) {
					// For recommendations, a show dated today is kept even when isShowValid
					// rejects it.
					if (TVProDateTimeUtil.isShowValid(show)
							|| TVProDateTimeUtil.isToday(show.getShowStatus())) {
						lookUPTable.put(serverID, 1);
						filteredArray.add(show);
					}

				}

			}
		}
		return filteredArray;
	}

	/**
	 * Deduplicates images by server ID, keeping the first of each. The result is in ascending ID
	 * order.
	 */
	public static List<Object> removeImageDuplicates(Collection<Image> original) {
		ArrayList<Image> asList = new ArrayList<Image>();
		asList.addAll(original);
		class hsComparator implements Comparator<Image> {

			@Override
			public int compare(Image lhs, Image rhs) {
				return Integer.valueOf(lhs.getImageServerID()).compareTo(
						rhs.getImageServerID());
			}

		}

		Set<Image> hs = new TreeSet<Image>(new hsComparator());
		hs.addAll(asList);

		return Arrays.asList(hs.toArray());
	}

	/**
	 * Returns exactly six ratings, one entry per position of defaultratingSort, in that order.
	 * Duplicates by server ID are dropped first.
	 */
	public static CopyOnWriteArrayList<Rating> removeRatingDuplicates(
			Collection<Rating> original, FragmentActivity activity) {
		class hsComparator implements Comparator<Rating> {

			@Override
			public int compare(Rating lhs, Rating rhs) {
				return Integer.valueOf(lhs.getServerID()).compareTo(
						rhs.getServerID());
			}

		}

		Set<Rating> hs = new TreeSet<Rating>(new hsComparator());
		hs.addAll(original);
		List<Object> temp = Arrays.asList(hs.toArray());
		CopyOnWriteArrayList<Rating> asList = new CopyOnWriteArrayList<Rating>();
		for (Object r : temp) {
			asList.add((Rating) r);
		}
		// When the deduplicated count is not six, each ID from 1 to 6 is looked up. Existing
		// ratings get their category name, and a missing ID gets a new rating of 0. Input IDs
		// {1,3,3,5} become {1,3,5}, which gain categories, plus placeholders for 2, 4 and 6. When
		// the count is already six, categories are left as they were.
		if (asList.size() != 6) {
			for (int i = 1; i <= 6; i++) {
				boolean addCode = false;
				for (Iterator<Object> iterator = temp.iterator(); iterator
						.hasNext();) {
					Rating rating = (Rating) iterator.next();
					if (rating.getServerID() == i) {
						rating.setCategory(getratingCategory(i, activity));
						addCode = true;
						break;
					}
				}
				if (!addCode) {
					Rating rt = new Rating();
					rt.setServerID(i);
					rt.setRating(0);
					rt.setCategory(getratingCategory(i, activity));
					asList.add(rt);
				}
			}
		}
		// Indexing by server ID lets the final loop pick ratings in the constant's order
		// regardless of their current order.
		Map<Integer, Rating> map = new HashMap<Integer, Rating>();
		for (Rating rating : asList) {
			map.put(rating.getServerID(), rating);
		}

		CopyOnWriteArrayList<Rating> finalRating = new CopyOnWriteArrayList<Rating>();
		for (int i = 0; i < 6; i++) {
			finalRating.add(map
					.get(TVProGenericConstants.defaultratingSort[i]));
		}

		return finalRating;
	}

	/**
	 * Writes the items as "term#flag;" pairs, each ending in a semicolon, in the form
	 * getSearchTerms reads. It then calls BackupManager.dataChanged, which asks the platform to
	 * schedule a backup of the changed data.
	 */
	public static void saveSearchTerms(ArrayList<SimpleSearchItems> tmpFinal,
			Activity activity) {
		StringBuffer result = new StringBuffer();
		for (SimpleSearchItems item : tmpFinal) {
			result.append(item.queryTerm + "#" + item.toRecommend + ";");
		}
		TVProPreferenceUtil.storeStringPrefByKey(
				"SEARCH_TERMS", result.toString(), activity);
		BackupManager bman = new BackupManager(activity);
		bman.dataChanged();
	}

	public static ArrayList<TVShowBase> filterAndSortByChannels(
			ArrayList<TVShowBase> originalTvShowList, Activity activity) {
		// The lookup maps a provider ID to its sort position: the user's channels get 1, 2, 3 and
		// so on, in the order getChannels returns them. For channels [id 5, id 9], 5 maps to 1 and
		// 9 maps to 2. If 728 is also among those channels, the loop replaces its 0 with that
		// channel's position.
		List<Channel> mainChannels = Channel.getChannels(activity);
		final SparseIntArray lookup = new SparseIntArray(mainChannels.size());
		// channel 728 always sorts first
		lookup.put(728, 0);

		int index = 1;
		for (Channel ch : mainChannels) {
			lookup.put(ch.getID(), index);
			index++;
		}
		ArrayList<TVShowBase> filteredList = new ArrayList<TVShowBase>(
				originalTvShowList.size());
		// Drops shows that have no provider, a provider ID of -1, a provider not in the lookup, or
		// a type other than null or the two list labels.
		for (TVShowBase show : originalTvShowList) {
			if (show.getShowProvider() == null) {
				continue;
			}
			int providerID = show.getShowProvider().getProviderServerID();
			if (providerID != -1 && lookup.get(providerID, -1) != -1) {

				String typeOther = show.getShowTypeOther();
				// Show from android
				if (typeOther == null
						|| typeOther.equals("Android Liste") || typeOther
								.equals("Android Liste - Google")) {
					filteredList.add(show);
				}
			}
		}

		// Sorts by channel position in ascending order. The positions are small, so the
		// subtraction cannot overflow. The sort is stable, so shows on the same channel keep their
		// input order.
		Collections.sort(filteredList, new Comparator<TVShowBase>() {

			@Override
			public int compare(TVShowBase lhs, TVShowBase rhs) {
				int leftIndex = lhs.getShowProvider().getProviderServerID();
				int rightIndex = rhs.getShowProvider().getProviderServerID();
				return lookup.get(leftIndex) - lookup.get(rightIndex);
			}

		});
		return filteredList;
	}

	/**
	 * Applies the watch flag to every in-memory copy, then to the stored row. It looks in today's
	 * table first and in upcoming only when not found there. The watched-ID preference set and the
	 * show's notification follow the new flag. Calls run one at a time, so none loses another's id.
	 */
	public static synchronized void updateLocal(TVShowBase tvShow, Context context) {
		// A missing preference set starts empty, so the first watched ID creates it.
		HashSet<Integer> set = TVProPreferenceUtil.getIntSetPreference(
				"TV_PRO_PREFS_WATCHITEMS", context);
		if (set == null) {
			set = new HashSet<Integer>();
		}
		// Every in-memory copy with the same server ID is updated; the loop does not stop at the
		// first match.
		for (TVShowBase tv : TVProSharedDataHolder.getInstance().getShows()) {
			if (tv.getShowServerID() == tvShow.getShowServerID()) {
				tv.setWatch(tvShow.isToWatch());
				if (!tv.isServerWatchListUpdated()) {
					tv.setServerWatchListUpdated(true);
				}
			}
		}

		TVShowToday tvShowToday = TVProDBUtil.findShowbyID(context,
				tvShow.getShowServerID());
		if (tvShowToday != null) {
			tvShowToday.setWatch(tvShow.isToWatch());
			// The preference set is stored before the database update, so a later database failure
			// leaves the preference and the notification already changed.
			if (tvShowToday.isToWatch()) {
				set.add(tvShowToday.getShowServerID());
				TVProPreferenceUtil.storeIntSetPreference(set,
						"TV_PRO_PREFS_WATCHITEMS", context);
				TVProMainActivity.scheduleNotification(tvShowToday, context);
			} else {
				set.remove(tvShowToday.getShowServerID());
				TVProPreferenceUtil.storeIntSetPreference(set,
						"TV_PRO_PREFS_WATCHITEMS", context);
				TVProMainActivity.cancelShowsNotification(tvShowToday, context);
			}
			// The server update task starts only when this row's server-update flag is still
			// false. Because the flag is raised at the same time, later calls for the same row do
			// not start it again.
			if (!tvShowToday.isServerWatchListUpdated()) {
				tvShowToday.setServerWatchListUpdated(true);
				callUpdateTask(tvShowToday.getShowServerID());
			}
			// SQL and IO failures are only printed. The method carries on and still notifies the
			// widgets.
			try {
				TVProDBUtil.getDBHelper(context).getTVShowTodayDAO()
						.update(tvShowToday);
				TVProDBUtil.getDBHelper(context).getTVShowTodayDAO()
						.getWrappedIterable().close();
			} catch (SQLException e1) {
				e1.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		} else {
			// The upcoming table is searched only when the today table has no row for the ID. The
			// steps that follow are the same as for today's shows.
			TVShowUpcoming tvUpcoming = TVProDBUtil.findUpcomingShowbyID(
					context, tvShow.getShowServerID());
			if (tvUpcoming != null) {
				tvUpcoming.setWatch(tvShow.isToWatch());
				if (tvUpcoming.isToWatch()) {
					set.add(tvUpcoming.getShowServerID());
					TVProPreferenceUtil.storeIntSetPreference(set,
							"TV_PRO_PREFS_WATCHITEMS",
							context);
					TVProMainActivity.scheduleNotification(tvUpcoming, context);
				} else {
					set.remove(tvUpcoming.getShowServerID());
					TVProPreferenceUtil.storeIntSetPreference(set,
							"TV_PRO_PREFS_WATCHITEMS",
							context);
					TVProMainActivity.cancelShowsNotification(tvUpcoming,
							context);
				}
				if (!tvUpcoming.isServerWatchListUpdated()) {
					tvUpcoming.setServerWatchListUpdated(true);
					callUpdateTask(tvUpcoming.getShowServerID());
				}
				try {
					TVProDBUtil.getDBHelper(context).getTVShowUpcomingDAO()
							.update(tvUpcoming);
					TVProDBUtil.getDBHelper(context).getTVShowUpcomingDAO()
							.getWrappedIterable().close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
		// Widgets are notified even when neither table holds the show.
		notifyWidgets(context);
	}

	/**
	 * Starts the asynchronous watch-list update for the ID without waiting for it or reading its
	 * result.
	 */
	private static void callUpdateTask(int serverID) {
		AsyncWatchListUpdate task = new AsyncWatchListUpdate();
		task.execute(serverID);
	}

	/**
	 * When the live TV app is installed and has a launch intent, its main activity is opened with
	 * the resource link followed by the show's provider server ID. Nothing happens if there is no
	 * launch intent or tvShow is null. A non-null tvShow must have a provider. When the app is
	 * missing, a store page is opened instead. A null context does nothing in either branch.
	 */
	public static void openInLiveTvApp(Context context, TVShowBase tvShow) {
		if (context != null
				&& TVProMiscUtil.isPackageInstalled(
						"de.livetvapp.livetv", context)) {
			if (context
					.getPackageManager()
					.getLaunchIntentForPackage(
							"de.livetvapp.livetv") != null) {
				if (tvShow != null) {
					Uri uri = Uri.parse(context
							.getResources().getString(
									R.string.live_tv_app_link)
							+ tvShow.getShowProvider().getProviderServerID());
					Intent startTVIntent = new Intent();
					startTVIntent
							.setComponent(new ComponentName(
									"de.livetvapp.livetv",
									"de.livetvapp.livetv.MainActivity"));
					startTVIntent.setData(uri);
					context.startActivity(startTVIntent);
				}
			}
		} else {
			if (context != null) {
				// isKindleFire chooses between the Amazon and Play store URL for the package.
				Uri uri = TVProFragmentsUtil.isKindleFire() ? Uri
						.parse(TVProGenericConstants.marketURLAMAZON
								+ "de.livetvapp.livetv")
						: Uri.parse(TVProGenericConstants.marketURLPlay
								+ "de.livetvapp.livetv");

				// When no activity can handle the store link, the ActivityNotFoundException is
				// printed and the call returns normally.
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}

			}
		}
	}

}

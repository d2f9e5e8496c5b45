/*
 * Loads today's TV program for a set of channels in parallel, one FetchThread task per channel on
 * a 20-thread pool, and collects the shows into one thread-safe list. getShowsForToday first sets
 * dateString and intArray, which fetch and isVirtual read later. It then moves tip shows (pro
 * tips, shows from virtual providers, and shows whose sender ID is in the virtual_channels
 * resource) into TVProSharedDataHolder and attaches providers from the database.
 * fetchDetailsForToday fills in missing show details on a background thread, and clearOld deletes
 * stored shows from a fixed start day up to early tomorrow.
 */
package de.galvirix.tvproapp.tvpro.communication;

import android.app.Activity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectReader;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.model.ShowProvider;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import de.galvirix.tvproapp.tvpro.utils.JSONUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FetchProgramForToday extends TVShowServerRequest {

	private FetchProgramForToday() {
	}

	public static FetchProgramForToday getInstance() {
		return FetchProgramFordayHolder.INSTANCE;
	}
	/**
	 * This is shared by all callers of the single instance and is overwritten at the start of
	 * every getShowsForToday call.
	 */
	private String dateString;

	/**
	 * Holds the sender IDs from R.array.virtual_channels, loaded in getShowsForToday, so isVirtual
	 * only works after that call.
	 */
	private int[] intArray;

	private static class FetchProgramFordayHolder {
		public static final FetchProgramForToday INSTANCE = new FetchProgramForToday();
	}

	/**
	 * The range ends tomorrow at 04:59, with the seconds and milliseconds left at their current
	 * values. It starts on a fixed day set in the code, at the current time of day.
	 */
	public void clearOld(Activity activity) {
		Calendar rangeEnd = Calendar.getInstance();
		rangeEnd.add(Calendar.DAY_OF_YEAR, 1);
		rangeEnd.set(Calendar.HOUR_OF_DAY, 4);
		rangeEnd.set(Calendar.MINUTE, 59);
		Calendar rangeStart = Calendar.getInstance();
		rangeStart.set(Calendar.YEAR, 2013);
		rangeStart.set(Calendar.MONTH,
				Calendar.SEPTEMBER);
		rangeStart.set(Calendar.DAY_OF_MONTH, 1);			
		TVProDBUtil.clearShowInRange(activity, rangeStart.getTime(),
				rangeEnd.getTime());
	}

	/**
	 * Builds this channel's URL from the shared dateString, and only a non-empty result is
	 * appended to the shared list.
	 */
	@Override
	protected void fetch(Activity activity, String URL,
			CopyOnWriteArrayList<TVShowToday> tvShows, Channel channel) {
		String myURL = processURL(URL, dateString, channel);
		ArrayList<TVShowToday> tvShowsTemp = processRequest(activity, myURL);
		if (tvShowsTemp != null && !tvShowsTemp.isEmpty()) {
			tvShows.addAll(tvShowsTemp);
		}

		
		
	}
	

	/**
	 * Works on a snapshot of today's shows and casts every entry to TVShowToday. It skips info
	 * entries and shows whose details are already partly present, and copies fetched details into
	 * the show object in place.
	 */
	public void fetchDetailsForToday(final Activity activity) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				CopyOnWriteArrayList<Object> copyOfList = new CopyOnWriteArrayList<Object>(
						TVProSharedDataHolder.getInstance().getTodaysShow());
				for (Iterator<Object> iterator = copyOfList.iterator(); iterator
						.hasNext();) {
					TVShowToday show = (TVShowToday) iterator.next();
					if (!show.isInfo()) {
						if (!TVProFragmentsUtil.isPartialShowAvailable(show)) {
							TVShowBase showDetails = FetchShowDetails
									.getInstance().getDetails(
											activity,
											UrlConstants.SHOW_DETAILS_BY_ID,
											show, false);
							if (showDetails != null) {								
								TVProFragmentsUtil.copyShowDetails(showDetails,
										show);
							}
						}
					}
				}

			}
		});
		thread.start();
	}

	public CopyOnWriteArrayList<TVShowToday> getShowsForToday(Activity activity,
			String URL, List<Channel> localChannelsStrings) {
		CopyOnWriteArrayList<TVShowToday> tvShows = new CopyOnWriteArrayList<TVShowToday>();
		dateString = getDate();
		intArray = activity.getResources().getIntArray(
				R.array.virtual_channels);
		// The core and maximum sizes are both 20 and the queue is unbounded, so every channel is
		// queued and tvShows is read only after shutdownAndAwaitTermination returns.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(20, 20, 30,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		for (Channel channelCur : localChannelsStrings) {
			executor.execute(new FetchThread(activity, URL, tvShows, channelCur));
		}
		shutdownAndAwaitTermination(executor);
		// An empty result returns null and leaves both the tips and the cached flag untouched.
		if (!tvShows.isEmpty()) {
			ArrayList<TVShowToday> tippsShows = new ArrayList<TVShowToday>();
			for (TVShowToday tvShowToday : tvShows) {
				if (tvShowToday.isProTipp()
						|| (tvShowToday.getShowProvider() != null && tvShowToday.getShowProvider().isVirtual())
								|| isVirtual(tvShowToday, activity)) {
					tippsShows.add(tvShowToday);
				}
				// A sender ID of -1 skips the lookup, and a provider found in the database
				// replaces the one already set.
				if (tvShowToday.getSenderID() != -1) {
					ShowProvider findShowProviderByID = TVProDBUtil.findShowProviderByID(activity, tvShowToday.getSenderID());
					if (findShowProviderByID != null) {
						tvShowToday.setShowProvider(findShowProviderByID);
					}
				}
			}
			if (!tippsShows.isEmpty()) {
				TVProSharedDataHolder.getInstance().getTippsShows()
						.addAll(tippsShows);
				TVProSharedDataHolder.getInstance().setTippsAvailable(true);
			}
			TVProPreferenceUtil.setCached(fetchdate, activity);
			return tvShows;
		} else {
			return null;
		}
	}

	private boolean isVirtual(TVShowToday tvShowToday, Activity activity) {
		for (int ids : intArray) {
			if (tvShowToday.getSenderID() == ids) {
				return true;
			}
		}
		return false;
	}

	private ArrayList<TVShowToday> processRequest(Activity activity, String URL) {
		return processRequest(activity, URL, 0);
	}

	/**
	 * Makes at most four attempts (trycount 0 to 3). A new attempt follows only when a reply
	 * arrives but fails to parse or parses to an empty list; a null reply ends the calls at once.
	 * Example: four empty replies lead to four requests and then null.
	 */
	private ArrayList<TVShowToday> processRequest(Activity activity,
			String URL, int trycount) {
		if (trycount >= 4) {
			return null;
		}
		String pairsJason = requestServer(activity, URL, false);
		if (pairsJason != null) {
			ObjectReader readerCur = JSONUtil.defaultMapper().reader(
					new TypeReference<ArrayList<TVShowToday>>() {
					});
			if (readerCur != null) {
				ArrayList<TVShowToday> tvShowsTemp;
				try {
					tvShowsTemp = readerCur
							.readValue(pairsJason);
					if (tvShowsTemp != null && !tvShowsTemp.isEmpty()) {
						return tvShowsTemp;
					}
				} catch (JsonProcessingException e) {
					// unparsable response, retried below
				}
				return processRequest(activity, URL, trycount + 1);
			}
		}
		return null;
	}
}

/*
 * Downloads the upcoming shows of every given channel for one date in parallel, gathers them into
 * one shared CopyOnWriteArrayList, attaches each show's stored provider and hands the list to a
 * single background worker that writes providers and shows to the database. getShowsForXDay
 * submits one FetchThread per channel to a 15-thread pool. Each one calls fetch, which builds the
 * request URL from the date and channel and parses the JSON reply in processRequest, retrying on
 * empty or unparsable replies. fetchDetailsForXDay runs separately and fills in details for the
 * shared list of upcoming shows on its own thread.
 */
package de.galvirix.tvproapp.tvpro.communication;

import android.app.Activity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectReader;

import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.model.ShowProvider;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowUpcoming;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import de.galvirix.tvproapp.tvpro.utils.JSONUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class FetchProgramForXDay extends TVShowServerRequest {
	
	/**
	 * One worker thread, so persistence runs off the caller's thread and in submission order.
	 */
	private final ExecutorService persistExecutor = Executors.newFixedThreadPool(1);
	
	/**
	 * Only run() is used: instances are handed to an executor as Runnables and are never started
	 * as threads of their own.
	 */
	class FetchThread extends Thread {
		
		private final CopyOnWriteArrayList<TVShowUpcoming> allshows;
		private final String REQUEST_URL;
		private final Channel item;
		private final Activity activity;
		private final Date date;
		
		public FetchThread(Activity activity, String dateParameter, CopyOnWriteArrayList<TVShowUpcoming> shows, Channel sender, Date forDate) {
			super();
			this.activity = activity;
			// Holds dateParameter, the value later passed to processURL together with the
			// formatted date and the channel.
			REQUEST_URL = dateParameter;
			allshows = shows;
			item = sender;
			date = forDate;
		}
		
		public void run() {
			fetch(this.activity, REQUEST_URL, allshows, item, date);
		}
	}
	
	private void fetch(final Activity activity, final String dateParameter, CopyOnWriteArrayList<TVShowUpcoming> shows, Channel sender, Date forDate) {
		// The pattern gives year-month-day, a literal T, then the time with milliseconds and an
		// offset such as +01:00, taken in the default time zone that Joda's DateTime uses.
		final String REQUEST_URL = processURL(dateParameter, new DateTime(forDate).toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ")), sender);
		final List<TVShowUpcoming> showsOnDate = processRequest(activity, REQUEST_URL);
		// A null result (no response, or four attempts that yield nothing) adds nothing. addAll on
		// the copy-on-write list is atomic, so concurrent channel threads do not overwrite each
		// other's additions.
		if(showsOnDate != null && !showsOnDate.isEmpty()) {
			shows.addAll(showsOnDate);
		}
	}

	/**
	 * Fetches the shows of all given channels in parallel, attaches their providers and
	 * persists them in the background.
	 */
	public CopyOnWriteArrayList<TVShowUpcoming> getShowsForXDay(final Activity activity, final String dateParameter, final Date date, final List<Channel> senderList) {
		
		
		final CopyOnWriteArrayList<TVShowUpcoming> shows = new CopyOnWriteArrayList<TVShowUpcoming>();
		// At most 15 channel requests run at once; further channels wait in the pool's queue.
		final ExecutorService executor = Executors.newFixedThreadPool(15);
		
		for(Channel sender : senderList) {
			executor.execute(new FetchThread(activity, dateParameter, shows, sender, date));
		}

		// shutdown stops new submissions but lets queued channels finish. The wait with
		// Long.MAX_VALUE blocks until all of them have ended; if it is interrupted, it prints the
		// trace and continues with whatever shows were collected.
		executor.shutdown();
		try {
			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
		
		if(!shows.isEmpty()) {
			for(TVShowBase show : shows) {
				// The lookup uses the show's sender ID; a show without a stored match keeps its
				// current provider.
				final ShowProvider provider = TVProDBUtil.findShowProviderByID(activity, show.getSenderID());
				if(provider != null) {
					show.setShowProvider(provider);
				}
			}
		}
		
		final PersistHelperThread dbHelper = new PersistHelperThread(shows, activity, date);
		// The write is asynchronous: the method returns without waiting for it. The worker
		// iterates the same list object and sees a snapshot taken when each of its loops starts.
		persistExecutor.execute(dbHelper);
		persistExecutor.shutdown();
		
		try {
			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
		
		// The log and the cached flag are set only when at least one show came back, so an empty
		// result leaves the date unmarked.
		if(!shows.isEmpty()) {
			TVProPreferenceUtil.saveUpdateLog(date, activity);
			TVProPreferenceUtil.setCached(date, activity);
		}
		
		return shows;
	}
	
	/**
	 * Returns at once. The background thread works on a copy of the holder's list, but the copy
	 * holds the same show objects, so copied details also appear in the holder's shows.
	 */
	public void fetchDetailsForXDay(final Activity activity) {
		
		Thread fetchDetailsThread = new Thread(new Runnable() {
			
			public void run() {
				
				final CopyOnWriteArrayList<TVShowUpcoming> shows = new CopyOnWriteArrayList<TVShowUpcoming>(TVProSharedDataHolder.getInstance().getUpcomingShows());
				
				for(TVShowUpcoming show : shows) {
					// Info entries and shows that are already partially available are skipped; a
					// null detail result leaves the show unchanged.
					if(!show.isInfo() && !TVProFragmentsUtil.isPartialShowAvailable(show)) {
						TVShowBase srShow = FetchShowDetails.getInstance().getDetails(activity, UrlConstants.SHOW_DETAILS_BY_ID, show, false);
						if(srShow != null) {
							TVProFragmentsUtil.copyShowDetails(srShow, show);
						}
					}
				}
			}
		});
		
		fetchDetailsThread.start();
	}
	
	/**
	 * Each show's provider is written first, so the stored provider is attached before the shows
	 * themselves are created.
	 */
	public class PersistHelperThread extends Thread {
		
		private final CopyOnWriteArrayList<TVShowUpcoming> toPersist;
		private final Activity activity;
		
		public PersistHelperThread(CopyOnWriteArrayList<TVShowUpcoming> shows, Activity activity, Date forDate) {
			this.toPersist = shows;
			this.activity = activity;
		}
		
		protected void persistShows() {
			if(toPersist != null && !toPersist.isEmpty()) {
				for(TVShowUpcoming show : toPersist) {
					ShowProvider provider = null;
					try {
						// Without an activity no lookup happens, provider stays null and the
						// show's provider is created as new.
						if(activity != null && show.getShowProvider() != null) {
							provider = TVProDBUtil.findShowProviderByID(activity, show.getShowProvider().getProviderServerID());
						}
						// A provider not yet stored is created. An existing one replaces the
						// show's instance and is updated. A failure on one show prints the trace
						// and moves on to the next.
						if(provider == null && show.getShowProvider() != null) {
							ShowProvider showProvider = show.getShowProvider();
							TVProDBUtil.getDBHelper(activity).getSendersDAO().create(showProvider);
						}
						else if(provider != null) {
							show.setShowProvider(provider);
							TVProDBUtil.getDBHelper(activity).getSendersDAO().update(provider);
						}
						TVProDBUtil.getDBHelper(activity).getSendersDAO().getWrappedIterable().close();
					} catch(SQLException e) {
						e.printStackTrace();
					} catch(IOException e) {
						e.printStackTrace();
					}
				}

				try {
					// All creates run in one batch call. Each failing create is ignored inside the
					// loop, so one duplicate or bad row does not stop the others.
					TVProDBUtil.getDBHelper(activity).getTVShowUpcomingDAO().callBatchTasks(new Callable<Void>() {
						
						@Override
						public Void call() throws Exception {
							for(TVShowUpcoming showUpComing : toPersist) {
								try {
									
									TVProDBUtil.getDBHelper(activity).getTVShowUpcomingDAO().create(showUpComing);
								} catch(SQLException e) {
								}
							}
							return null;
						}
					});
					TVProDBUtil.getDBHelper(activity).getTVShowUpcomingDAO().getWrappedIterable().close();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		public void run() {
			persistShows();
		}
	}
	

	private ArrayList<TVShowUpcoming> processRequest(Activity activity, final String requestURL) {
		return processRequest(activity, requestURL, 0);
	}
	
	/**
	 * Each call makes one server request, so tryCount 0 to 3 allows at most four; a null response
	 * or reader ends the chain at once without retry. Example: if the server answers "[]" every
	 * time, the calls with tryCount 0, 1, 2 and 3 each retry, and the fifth call returns null.
	 */
	private ArrayList<TVShowUpcoming> processRequest(final Activity activity, final String requestURL, int tryCount) {
		if(tryCount >= 4) {
			return null;
		}
		
		
		final String response = requestServer(activity, requestURL, false);
		if(response == null) {
			return null;
		}
		final ObjectReader reader = JSONUtil.defaultMapper().reader(new TypeReference<ArrayList<TVShowUpcoming>>() {
		});
		if(reader == null) {
			return null;
		}
		try {
			final ArrayList<TVShowUpcoming> persons = reader.readValue(response);
			if(persons != null && !persons.isEmpty()) {
				return persons;
			}
		} catch(JsonProcessingException e) {

		} 
			// Reached on an empty list, a null parse result or a JsonProcessingException.
			tryCount++;
			return processRequest(activity, requestURL, tryCount);
	}
}

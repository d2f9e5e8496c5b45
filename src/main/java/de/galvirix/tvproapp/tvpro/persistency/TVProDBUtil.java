package de.galvirix.tvproapp.tvpro.persistency;

import android.app.Activity;
import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import de.galvirix.tvproapp.tvpro.model.ShowProvider;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.model.TVShowUpcoming;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TVProDBUtil {

	/**  
	 * Shared database helper providing the DAOs for the app.
	 */
	private static ORMLiteDBHelper databaseHelper = null;


	/**
	 * Loescht alle eingetragenen Aufnahmen im gewählten Zeitraum.  
	 */
	public static void clearShowInRange(Activity activity, Date fromDate, Date toDate) {
		Dao<TVShowUpcoming, Integer> dao = getDBHelper(activity).getTVShowUpcomingDAO();
		try {
			DeleteBuilder<TVShowUpcoming, Integer> deleteBuilder = dao.deleteBuilder();
			// Removes upcoming rows whose showStatus lies between the two dates, with both ends
			// included. Failures are only printed, so the caller gets no signal that nothing was
			// deleted.
			deleteBuilder.where().between("showStatus", fromDate, toDate);

			// Delete filtered data
			deleteBuilder.delete();

			// Finish working with DAO
			dao.getWrappedIterable().close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param context - The application context
	 * @return Liste der Sender 
	 */
	public static List<ShowProvider> findAllShowProviders(Context context){

		// On any exception the caller receives null rather than an empty list.
		List <ShowProvider> shows = null;

		try {
			Dao<ShowProvider, Integer> dao = getDBHelper(context).getSendersDAO();
			// Retrieve the results
			shows = dao.queryForAll();
			// Finish working with DAO
			dao.getWrappedIterable().close();
		} catch (Exception e) {
			e.printStackTrace();
			shows = null;
		}

		return shows;
	}

	/**
	 * Findet eine Show (today oder upcoming) ueber die ShowServerID
	 * @param context - The application context
	 * @param serverShowID
	 * @return
	 */

	public static TVShowBase findAnyShowByID(Context context, int serverShowID) {
		// The today table is searched first, so if the same showServerID exists in both tables,
		// the today show is returned.
		TVShowBase foundShow = findShowbyID(context, serverShowID);

		if (foundShow == null){
			foundShow = findUpcomingShowbyID(context, serverShowID);
		}

		return foundShow;
	}

	/**
	 * Findet eine today-Show ueber die ShowServerID
	 * @param context - The application context
	 * @param serverShowID
	 * @return
	 */
	public static TVShowToday findShowbyID(Context context, int serverShowID) {

		TVShowToday foundShow = null;
		List <TVShowToday> showList = null;
		Dao<TVShowToday, Integer> dao = getDBHelper(context).getTVShowTodayDAO();

		try {
			QueryBuilder<TVShowToday, Integer> queryBuilder = dao.queryBuilder();
			Where<TVShowToday, Integer> where = queryBuilder.where();
			where.eq("showServerID", serverShowID);

			// Retrieve the result
			showList = queryBuilder.query();
			queryBuilder.reset();
			// Finish working with DAO
			dao.getWrappedIterable().close();

			if (showList != null && !showList.isEmpty()) {
				// If several rows share the showServerID, only the first one returned by the query
				// is used. No match or a caught exception returns null.
				foundShow = showList.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return foundShow;
	}

	/**
	 * liefert das ShowProviderObject
	 * @param context - The application context
	 * @param providerID
	 * @return
	 */
	public static ShowProvider findShowProviderByID(Context context, int providerID) {
		ShowProvider foundShowProvider = null;
		List <ShowProvider> showProviderList = null;
		Dao<ShowProvider, Integer> dao = getDBHelper(context).getSendersDAO();

		try {
			QueryBuilder<ShowProvider, Integer> queryBuilder = dao.queryBuilder();
			Where<ShowProvider, Integer> where = queryBuilder.where();
			where.eq("providerServerID", providerID);

			// Retrieve the result
			showProviderList = queryBuilder.query();
			// queryBuilder.query() has already loaded every row into the list, so closing the
			// wrapped iterable here does not affect showProviderList.
			dao.getWrappedIterable().close();

			if (showProviderList != null && !showProviderList.isEmpty()) {
				// No provider with this providerServerID, or a caught exception, returns null.
				// Otherwise the first match is returned.
				foundShowProvider = showProviderList.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return foundShowProvider;
	}

	/**
	 * Liefert alle Tippsendungen fuer den Timeframe.
	 * @param context - The application context
	 * @param tippString - Name der Tipp-Spalte     
	 * @param fromDate - Beginn des Suchzeitintervalls
	 * @param toDate - Ende des Suchzeitintervalls
	 * @return Liste mit gefundenen Shows
	 */
	public static ArrayList<TVShowBase> findTippOfTheDay(Context context, String tippString, Date fromDate, Date toDate){

		ArrayList<TVShowBase> retval = null;
		List <TVShowToday> showList = null;
		Dao<TVShowToday, Integer> dao = getDBHelper(context).getTVShowTodayDAO();

		try {
			// Retrieve a builder from the dao
			QueryBuilder<TVShowToday, Integer> queryBuilder = dao.queryBuilder();

			// Get the "where" clause from the QueryBuilder to set the criteria
			Where<TVShowToday, Integer> where = queryBuilder.where();

			where.eq(tippString, true).and().between("showStatus", fromDate, toDate);

			// Retrieve the result
			showList = queryBuilder.query();
			// Finish working with DAO
			dao.getWrappedIterable().close();

			// The result is null both when nothing matches and on error, and a non-null list is
			// always passed through filterValid first.
			if (showList != null && !showList.isEmpty()) {
				// das ist der Grund warum showList nicht als Rueckgabewert dient.
				// ArrayList mit generischem TVShowBase-einfach zum Casten in die Implementierung
				retval = new ArrayList<TVShowBase>();
				retval.addAll(showList);
				TVProMiscUtil.filterValid(retval);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retval;
	}

	/**
	 * Liefert alle aktuellen Upcoming-Tippsendungen.
	 * @param activityContext - The activity context
	 * @param tippString - Name der Tipp-Spalte    
	 * @return Liste mit gefundenen Shows
	 */
	public static ArrayList<TVShowBase> findTippShows(Activity activityContext, String tippString){

		ArrayList<TVShowBase> retval = null;
		List <TVShowUpcoming> showUCList = null;
		Dao<TVShowUpcoming, Integer> dao = getDBHelper(activityContext).getTVShowUpcomingDAO();

		try {
			// Retrieve a builder from the dao
			QueryBuilder<TVShowUpcoming, Integer> queryBuilder = getDBHelper(activityContext).getTVShowUpcomingDAO().queryBuilder();


			// Get the "where" clause from the QueryBuilder to set the criteria
			Where<TVShowUpcoming, Integer> where = queryBuilder.where();

			where.eq(tippString,true);

			// Retrieve the result
			showUCList = queryBuilder.query();

			// Finish working with DAO
			dao.getWrappedIterable().close();

			// Null is returned for no match or an error. Otherwise the list goes through
			// filterValid.
			if (showUCList != null && !showUCList.isEmpty()) {
				// das ist der Grund warum showUCList nicht als Rueckgabewert dient.
				// ArrayList mit generischem TVShowBase-einfach zum Casten in die Implementierung
				retval = new ArrayList<TVShowBase>();
				retval.addAll(showUCList);
				TVProMiscUtil.filterValid(retval);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retval;
	}

	/**
	 * Sucht alle upcoming Tippsendungen im Zeitraum
	 * @param context - The application context
	 * @param tippString - Name der Tipp-Spalte
	 * @param fromDate
	 * @param toDate
	 * @return Liste von gefundenen Shows.
	 */
	public static ArrayList<TVShowBase> findTippsInRange(Context context, String tippString, Date fromDate, Date toDate){

		ArrayList<TVShowBase> retVal = null;
		List <TVShowUpcoming> showList = null;
		Dao<TVShowUpcoming, Integer> dao = getDBHelper(context).getTVShowUpcomingDAO();

		try {
			// Retrieve a builder from the dao
			QueryBuilder<TVShowUpcoming, Integer> queryBuilder = dao.queryBuilder();

			// Get the "where" clause from the QueryBuilder to set the criteria
			Where<TVShowUpcoming, Integer> where = queryBuilder.where();

			where.eq(tippString, true).and().between("showStatus", fromDate, toDate);

			// Retrieve the result
			showList = queryBuilder.query();
			// Finish working with DAO
			dao.getWrappedIterable().close();

			if (showList != null && !showList.isEmpty()) {
				// das ist der Grund warum showList nicht als Rueckgabewert dient.
				// ArrayList mit generischem TVShowBase-einfach zum Casten in die Implementierung
				retVal = new ArrayList<TVShowBase>();
				retVal.addAll(showList);
				TVProMiscUtil.filterValid(retVal);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * liefert alle von today zur Aufnahme markierten Sendungen
	 * @param context - The application context
	 * @return
	 */
	public static ArrayList<TVShowBase> findTodaysWatchShow(Context context, boolean checkDate){

		ArrayList<TVShowBase> retVal = null;
		List <TVShowToday> showList = null;
		Dao<TVShowToday, Integer> dao = getDBHelper(context).getTVShowTodayDAO();

		try {
			// Retrieve a builder from the dao
			QueryBuilder<TVShowToday, Integer> queryBuilder = getDBHelper(context).getTVShowTodayDAO().queryBuilder();


			// Get the "where" clause from the QueryBuilder to set the criteria
			Where<TVShowToday, Integer> where = queryBuilder.where();

			where.eq("toWatch", true);

			// Retrieve the result
			showList = queryBuilder.query();
			// Finish working with DAO
			dao.getWrappedIterable().close();

			// The rows are copied into an ArrayList of TVShowBase so callers get one element type
			// for today and upcoming shows. No filterValid step is applied here. The result is
			// null when nothing is marked toWatch.
			if (showList != null && !showList.isEmpty()) {
				// das ist der Grund warum showList nicht als Rueckgabewert dient.
				// ArrayList mit generischem TVShowBase-einfach zum Casten in die Implementierung
				retVal = new ArrayList<TVShowBase>();
				retVal.addAll(showList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retVal;
	}

	/** 
	 * Liefert alle Upcoming-Sendungen, die zur Aufnahme markiert sind. (Vormerken) 
	 * @param context - The application context
	 * @return Liste mit Showobjekten
	 */
	public static ArrayList<TVShowBase> findUpcomingWatchShow(Context context){

		ArrayList<TVShowBase> retVal = null;
		List <TVShowUpcoming> showUCList = null;
		Dao<TVShowUpcoming, Integer> dao = getDBHelper(context).getTVShowUpcomingDAO();

		try {
			// Retrieve a builder from the dao
			QueryBuilder<TVShowUpcoming, Integer> queryBuilder = getDBHelper(context).getTVShowUpcomingDAO().queryBuilder();

			// Get the "where" clause from the QueryBuilder to set the criteria
			Where<TVShowUpcoming, Integer> where = queryBuilder.where();

			where.eq("toWatch", true);

			// Retrieve the result
			showUCList = queryBuilder.query();
			// Finish working with DAO
			dao.getWrappedIterable().close();

			// As with the today variant, the result is unfiltered, and null when nothing is marked
			// toWatch or an error is caught.
			if (showUCList != null && !showUCList.isEmpty()) {
				// das ist der Grund warum showUCList nicht als Rueckgabewert dient.
				// ArrayList mit generischem TVShowBase-einfach zum Casten in die Implementierung
				retVal = new ArrayList<TVShowBase>();
				retVal.addAll(showUCList);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Findet eine upcoming-Show ueber die ShowServerID
	 * @param context - The application context
	 * @param serverShowID
	 * @return
	 */
	public static TVShowUpcoming findUpcomingShowbyID(Context context, int serverShowID) {

		TVShowUpcoming foundShow = null;
		List <TVShowUpcoming> showUCList = null;
		Dao<TVShowUpcoming, Integer> dao = getDBHelper(context).getTVShowUpcomingDAO();

		try {
			// Retrieve a builder from the dao
			QueryBuilder<TVShowUpcoming, Integer> queryBuilder = dao.queryBuilder();

			// Get the "where" clause from the QueryBuilder to set the criteria
			Where<TVShowUpcoming, Integer> where = queryBuilder.where();
			where.eq("showServerID", serverShowID);


			// Retrieve the result
			showUCList = queryBuilder.query();
			// Finish working with DAO
			dao.getWrappedIterable().close();

			// Only the first row with this showServerID is used. No match returns null.
			if (showUCList != null && !showUCList.isEmpty()) {
				foundShow = showUCList.get(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return foundShow;
	}

	/**
	 * Gibt alle eingetragenen Upcoming-Aufnahmen im gewaehlten Zeitraum zurueck.  
	 */
	public static ArrayList<TVShowUpcoming> findUpcomingShowInDateRange(Activity activityContext, Date minDate, Date maxDate) {

		ArrayList<TVShowUpcoming> retVal = new ArrayList<TVShowUpcoming>();

		try {

			Dao<TVShowUpcoming, Integer> showDao = getDBHelper(activityContext).getTVShowUpcomingDAO();


			// showStatus is stored as epoch milliseconds, so the bounds are inserted as longs with
			// %d, and BETWEEN includes both ends. For example, minDate at 0 ms and maxDate at
			// 86400000 ms match rows from 0 up to and including 86400000.
			GenericRawResults<String[]> rawResults = showDao.queryRaw(String.format(Locale.US,
					"SELECT * FROM tvShowUpcoming AS ts INNER JOIN showProvider AS sp " +
							"ON ts.showProvider_id = sp.id WHERE showStatus BETWEEN %d AND %d;", 
							minDate.getTime(), maxDate.getTime()));

			// This closes the DAO's wrapped iterable. The raw results are still read afterwards
			// through rawResults, which is a separate object.
			getDBHelper(activityContext).getTVShowUpcomingDAO().getWrappedIterable().close();

			String[] columnNames = rawResults.getColumnNames();

			// This maps each column name to its index. With SELECT * over a join, the
			// tvShowUpcoming columns come before the showProvider columns. If both tables share a
			// column name, the later put overwrites the earlier one, so a lookup by that name
			// reads the showProvider value.
			HashMap<String, Integer> colIndexMap = new HashMap<String, Integer>();
			int i = 0;
			for (String s : columnNames)
				colIndexMap.put(s, i++);

			// Only SQLException and IOException are caught below. A NumberFormatException or
			// NullPointerException from the row mapping reaches the caller. An empty result gives
			// an empty list, not null.
			List<TVShowUpcoming> upcomingList = getUpcomingShowsfromRawResults(rawResults.getResults(),colIndexMap);  
			if (!upcomingList.isEmpty()) {
				retVal.addAll(upcomingList); 
			}   

		} catch (SQLException e) {
			e.printStackTrace();
			retVal = null;
		} catch (IOException e) {
			e.printStackTrace();
			retVal = null;
		}

		return retVal;
	}

	/**
	 * Gibt alle eingetragenen Aufnahmen im gewaehlten Zeitraum zurueck 
	 */
	public static ArrayList<TVShowToday> findShowInDateRange(Activity activityContext, Date minGueltigShow, Date maxGueltigShow) {

		ArrayList<TVShowToday> retVal = new ArrayList<TVShowToday>();
		GenericRawResults<String[]> rawResults;
		Dao<TVShowToday, Integer> showDao;

		try {
			showDao = getDBHelper(activityContext).getTVShowTodayDAO();


			// This is the same range query as the upcoming variant, but over the tvShows table.
			// Bounds are epoch milliseconds and inclusive at both ends.
			rawResults = showDao.queryRaw(String.format(Locale.US,
					"SELECT * FROM tvShows AS ts INNER JOIN showProvider AS sp " +
							"ON ts.showProvider_id = sp.id WHERE showStatus BETWEEN %d AND %d;", 
							minGueltigShow.getTime(), maxGueltigShow.getTime()));

			getDBHelper(activityContext).getTVShowTodayDAO().getWrappedIterable().close();

			String[] columnNames = rawResults.getColumnNames();

			HashMap<String, Integer> colIndexMap = new HashMap<String, Integer>();
			int i = 0;
			for (String s : columnNames)
				colIndexMap.put(s, i++);

			// The return contract differs from findUpcomingShowInDateRange. A non-empty result
			// returns the list, but no rows or a caught exception both return null, so callers
			// cannot tell the two apart.
			List<TVShowToday> todayList = getShowsfromRawResults(rawResults.getResults(),colIndexMap); 

			if (!todayList.isEmpty()) {
				retVal.addAll(todayList); 
				return retVal;
			}

		} catch (SQLException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();      	                
		}

		return null;
	}

	/**
	 * Returns the shared database helper
	 * @param c - Context
	 * @return DBHelper 
	 */
	public static synchronized ORMLiteDBHelper getDBHelper(Context c){
		// The helper is created once and shared by every caller, so only the first Context ever
		// passed here is handed to OpenHelperManager and later Contexts are ignored. The method is
		// synchronized so that two threads racing on the first call cannot both create a helper.
		if(databaseHelper == null){
			databaseHelper = OpenHelperManager.getHelper(c, ORMLiteDBHelper.class);
		}
		return databaseHelper;
	}

	/**
	 * Hole die Showobjekte aus dem RawResult.
	 * @param results
	 * @param colIndexMap
	 * @return
	 */
	private static List<TVShowToday> getShowsfromRawResults(List<String[]> results, HashMap<String, Integer> colIndexMap) {

		List<TVShowToday> finalList = new ArrayList<TVShowToday>(results.size());

		for (String[] singleResult : results) {

			TVShowToday show = new TVShowToday();

			//Das Show-Object einfuellen
			show.setHashTag(singleResult[colIndexMap.get("hashTag")]);
			show.setBannerText(singleResult[colIndexMap.get("bannerText")]);
			show.setBannerURL(singleResult[colIndexMap.get("bannerURL")]);
			show.setReleaseYear(singleResult[colIndexMap.get("contentReleaseYear")]);
			if (singleResult[colIndexMap.get("duration")] != null) {
				show.setDuration(Integer.parseInt(singleResult[colIndexMap.get("duration")]));        
			}
			show.setFolgeNr(singleResult[colIndexMap.get("folgeNr")]);
			show.setFolgenAnzahl(singleResult[colIndexMap.get("folgenAnzahl")]);
			show.setFsk(singleResult[colIndexMap.get("fsk")]);
			show.setGenre(singleResult[colIndexMap.get("genre")]);
			// Boolean columns arrive as the strings "1" or "0". Calling equals on the cell
			// requires it to be non-null, so a NULL in isInfoAvail, isProTipp, isTagesTipp,
			// serverWatchListUpdated or toWatch throws.
			show.setInfo(singleResult[colIndexMap.get("isInfoAvail")].equals("1"));
			show.setProTipp(singleResult[colIndexMap.get("isProTipp")].equals("1"));
			show.setTagesTipp(singleResult[colIndexMap.get("isTagesTipp")].equals("1"));
			if (singleResult[colIndexMap.get("lastUpdated")] != null) {
				Calendar lastUpdated = Calendar.getInstance();
				// The stored millisecond value is turned back into text in the device's default
				// time zone. With a UTC zone, 0 becomes "1970-01-01 00:00:00". Locale.GERMANY does
				// not change this purely numeric pattern.
				lastUpdated.setTimeInMillis(Long.parseLong(singleResult[colIndexMap.get("lastUpdated")]));
				String lastUpdatedDateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(lastUpdated.getTime());  
				show.setLastUpdated(lastUpdatedDateString);
			}
			show.setOriginalTitle(singleResult[colIndexMap.get("originalTitle")]);
			show.setOtherTitle(singleResult[colIndexMap.get("otherTitle")]);
			show.setServerWatchListUpdated(singleResult[colIndexMap.get("serverWatchListUpdated")].equals("1"));
			show.setShowDescription(singleResult[colIndexMap.get("showDescription")]);
			show.setShowExtraDescription(singleResult[colIndexMap.get("showExtraDescription")]);
			show.setShowHinterGrund(singleResult[colIndexMap.get("showHinterGrund")]);
			show.setLand(singleResult[colIndexMap.get("showLand")]);
			show.setShowName(singleResult[colIndexMap.get("showName")]);
			show.setOriginalLength(singleResult[colIndexMap.get("originalLength")]);
			if (singleResult[colIndexMap.get("showProvider_id")] != null) {
				show.setSenderID(Integer.parseInt(singleResult[colIndexMap.get("showProvider_id")]));  
			}
			if (singleResult[colIndexMap.get("showServerID")] != null) {
				show.setShowServerID(Integer.parseInt(singleResult[colIndexMap.get("showServerID")]));
			}
			if (singleResult[colIndexMap.get("showStatus")] != null) {
				Calendar showStatusCal = Calendar.getInstance();
				showStatusCal.setTimeInMillis(Long.parseLong(singleResult[colIndexMap.get("showStatus")]));
				String showStatusString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(showStatusCal.getTime());  
				show.setShowStatus(showStatusString);
			}
			show.setShowType(singleResult[colIndexMap.get("showType")]);
			show.setShowTypeOther(singleResult[colIndexMap.get("showTypeOther")]);
			show.setStaffelNr(singleResult[colIndexMap.get("staffelNr")]);
			show.setTeaserURL(singleResult[colIndexMap.get("teaserURL")]);
			show.setWatch(singleResult[colIndexMap.get("toWatch")].equals("1"));

			// Das ShowProvider-Object einfuellen
			ShowProvider anbieter = new ShowProvider();

			// After the join, "id" is read as the provider's generated id. This relies on the
			// later showProvider column winning in colIndexMap.
			if (singleResult[colIndexMap.get("id")] != null) {
				anbieter.setGeneratedId(Integer.parseInt(singleResult[colIndexMap.get("id")]));
			}
			if (singleResult[colIndexMap.get("groupID")] != null) {
				anbieter.setGroupID(Integer.parseInt(singleResult[colIndexMap.get("groupID")]));
			}
			anbieter.setGroupTitle(singleResult[colIndexMap.get("groupTitle")]);
			anbieter.setTwitterSender(singleResult[colIndexMap.get("inhalt")]);
			anbieter.setType(singleResult[colIndexMap.get("type")]);
			// Unlike the show flags, a NULL here is read as false instead of throwing.
			anbieter.setLiveTvAvailable(singleResult[colIndexMap.get("liveTvAvailable")] == null ? false : singleResult[colIndexMap.get("liveTvAvailable")].equals("1"));
			anbieter.setVirtual(singleResult[colIndexMap.get("isVirtual")] == null ? false : singleResult[colIndexMap.get("isVirtual")].equals("1"));
			if (singleResult[colIndexMap.get("providerServerID")] != null) {
				anbieter.setProviderServerID(Integer.parseInt(singleResult[colIndexMap.get("providerServerID")]));
			}
			anbieter.setStreamPoviderName(singleResult[colIndexMap.get("streamPoviderName")]);
			anbieter.setStreamProviderShort(singleResult[colIndexMap.get("streamProviderShort")]);

			// das Objekt in der show setzen
			show.setShowProvider(anbieter);

			// show zur Liste hinzufuegen
			finalList.add(show);
		} 
		return finalList;
	}

	/**
	 * Hole die Showobjekte aus dem RawResult.
	 * @param results
	 * @param colIndexMap
	 * @return
	 */
	private static List<TVShowUpcoming> getUpcomingShowsfromRawResults(List<String[]> results, HashMap<String, Integer> colIndexMap) {
		List<TVShowUpcoming> finalList = new ArrayList<TVShowUpcoming>(results.size());

		for (String[] singleResult : results) {

			TVShowUpcoming show = new TVShowUpcoming();

			//Das Show-Object einfuellen
			show.setBannerText(singleResult[colIndexMap.get("bannerText")]);
			show.setBannerURL(singleResult[colIndexMap.get("bannerURL")]);
			show.setReleaseYear(singleResult[colIndexMap.get("contentReleaseYear")]);
			if (singleResult[colIndexMap.get("duration")] != null) {
				show.setDuration(Integer.parseInt(singleResult[colIndexMap.get("duration")]));        
			}
			show.setFolgeNr(singleResult[colIndexMap.get("folgeNr")]);
			show.setFolgenAnzahl(singleResult[colIndexMap.get("folgenAnzahl")]);
			show.setFsk(singleResult[colIndexMap.get("fsk")]);
			show.setGenre(singleResult[colIndexMap.get("genre")]);
			show.setInfo(singleResult[colIndexMap.get("isInfoAvail")].equals("1"));
			show.setProTipp(singleResult[colIndexMap.get("isProTipp")].equals("1"));
			show.setTagesTipp(singleResult[colIndexMap.get("isTagesTipp")].equals("1"));            
			if (singleResult[colIndexMap.get("lastUpdated")] != null) {
				Calendar lastUpdated = Calendar.getInstance();
				lastUpdated.setTimeInMillis(Long.parseLong(singleResult[colIndexMap.get("lastUpdated")]));
				String lastUpdatedDateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(lastUpdated.getTime());  
				show.setLastUpdated(lastUpdatedDateString);
			}
			show.setOriginalTitle(singleResult[colIndexMap.get("originalTitle")]);
			show.setOtherTitle(singleResult[colIndexMap.get("otherTitle")]);
			show.setServerWatchListUpdated(singleResult[colIndexMap.get("serverWatchListUpdated")].equals("1"));
			show.setShowDescription(singleResult[colIndexMap.get("showDescription")]);
			show.setShowExtraDescription(singleResult[colIndexMap.get("showExtraDescription")]);
			show.setShowHinterGrund(singleResult[colIndexMap.get("showHinterGrund")]);
			show.setLand(singleResult[colIndexMap.get("showLand")]);
			show.setShowName(singleResult[colIndexMap.get("showName")]);
			show.setOriginalLength(singleResult[colIndexMap.get("originalLength")]);
			if (singleResult[colIndexMap.get("showProvider_id")] != null) {
				show.setSenderID(Integer.parseInt(singleResult[colIndexMap.get("showProvider_id")]));  
			}
			if (singleResult[colIndexMap.get("showServerID")] != null) {
				show.setShowServerID(Integer.parseInt(singleResult[colIndexMap.get("showServerID")]));
			}
			if (singleResult[colIndexMap.get("showStatus")] != null) {
				Calendar showStatusCal = Calendar.getInstance();
				showStatusCal.setTimeInMillis(Long.parseLong(singleResult[colIndexMap.get("showStatus")]));
				String showStatusString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(showStatusCal.getTime());  
				show.setShowStatus(showStatusString);
			}
			show.setShowType(singleResult[colIndexMap.get("showType")]);
			show.setShowTypeOther(singleResult[colIndexMap.get("showTypeOther")]);
			show.setStaffelNr(singleResult[colIndexMap.get("staffelNr")]);
			show.setTeaserURL(singleResult[colIndexMap.get("teaserURL")]);
			show.setWatch(singleResult[colIndexMap.get("toWatch")].equals("1"));

			// Das ShowProvider-Object einfuellen
			ShowProvider anbieter = new ShowProvider();

			if (singleResult[colIndexMap.get("id")] != null) {
				anbieter.setGeneratedId(Integer.parseInt(singleResult[colIndexMap.get("id")]));
			}
			if (singleResult[colIndexMap.get("groupID")] != null) {
				anbieter.setGroupID(Integer.parseInt(singleResult[colIndexMap.get("groupID")]));
			}
			anbieter.setGroupTitle(singleResult[colIndexMap.get("groupTitle")]);
			anbieter.setTwitterSender(singleResult[colIndexMap.get("inhalt")]);
			anbieter.setType(singleResult[colIndexMap.get("type")]);
			anbieter.setLiveTvAvailable(singleResult[colIndexMap.get("liveTvAvailable")] == null ? false : singleResult[colIndexMap.get("liveTvAvailable")].equals("1"));
			// In this mapper isVirtual is read without a null check, so a NULL in that column
			// throws NullPointerException.
			anbieter.setVirtual(singleResult[colIndexMap.get("isVirtual")].equals("1"));
			if (singleResult[colIndexMap.get("providerServerID")] != null) {
				anbieter.setProviderServerID(Integer.parseInt(singleResult[colIndexMap.get("providerServerID")]));
			}
			anbieter.setStreamPoviderName(singleResult[colIndexMap.get("streamPoviderName")]);
			anbieter.setStreamProviderShort(singleResult[colIndexMap.get("streamProviderShort")]);

			// das Objekt in der show setzen
			show.setShowProvider(anbieter);

			// show zur Liste hinzufuegen
			finalList.add(show);
		} 
		return finalList;
	}

	/**
	 * Sucht Sendungen nach einem Suchbegriff in der angegebenen Spalte (showName, originalTitel, etc)
	 * @param activityContext
	 * @param queryString - Suchbegriff
	 * @param searchByString - Spalte, in der gesucht wird
	 * @param reactFurther
	 * @param exactOrWildcardsearch - 0 = Wildcard-Suche, 1 = exakte Suche
	 * @return Liste der Gefundenen Shows
	 */
	public static ArrayList<TVShowBase> searchShowsByTerm(Activity activityContext, String queryString, String searchByString, boolean reactFurther, int exactOrWildcardsearch) {

		ArrayList <TVShowBase> retval = new ArrayList<TVShowBase>(); 
		List <TVShowToday> todayshows = null;
		List <TVShowUpcoming> upcomingshows = null;

		QueryBuilder<TVShowToday, Integer> todayQueryBuilder = getDBHelper(activityContext).getTVShowTodayDAO().queryBuilder();
		QueryBuilder<TVShowUpcoming, Integer> upcomingQueryBuilder = getDBHelper(activityContext).getTVShowUpcomingDAO().queryBuilder();

		try {
			if (exactOrWildcardsearch == 0) {
				// erst mal mit Wildcard starten
				SelectArg arg = new SelectArg();
				// Mode 0 is a substring match: "abc" becomes "%abc%". A % or _ inside queryString
				// is not escaped and still acts as a LIKE wildcard.
				arg.setValue("%"+queryString+"%");
				upcomingQueryBuilder.where().like(searchByString, arg);
				upcomingshows = upcomingQueryBuilder.query();


				SelectArg likeArg = new SelectArg();
				likeArg.setValue("%"+queryString+"%");
				todayQueryBuilder.where().like(searchByString, likeArg);
				todayshows = todayQueryBuilder.query();
			}
			else if (exactOrWildcardsearch == 1) {
				SelectArg arg = new SelectArg();
				// Mode 1 compares the whole column value for equality, with no wildcards added.
				arg.setValue(queryString);
				upcomingQueryBuilder.where().eq(searchByString, arg);
				upcomingshows = upcomingQueryBuilder.query();

				SelectArg equalsArg = new SelectArg();
				equalsArg.setValue(queryString);
				todayQueryBuilder.where().eq(searchByString, equalsArg);
				todayshows = todayQueryBuilder.query();

				getDBHelper(activityContext).getTVShowTodayDAO().getWrappedIterable().close();
				getDBHelper(activityContext).getTVShowUpcomingDAO().getWrappedIterable().close();

			}

			todayshows = todayQueryBuilder.query();

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


		// ArrayList mit generischem TVShowBase-einfach zum Casten in die Implementierung
		if (upcomingshows != null) {
			retval.addAll(upcomingshows);
		}
		if (todayshows != null) {
			retval.addAll(todayshows);
		}

		TVProMiscUtil.filterValid(retval);

		return retval;
	}
}

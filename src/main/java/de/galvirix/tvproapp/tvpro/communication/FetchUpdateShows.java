/*
 * Fetches each channel's schedule from the server in parallel and merges it into the local
 * database and into the today and tips lists held by TVProSharedDataHolder. getShowsForToday loads
 * the virtual channel IDs and starts one FetchThread per channel, all sharing one
 * CopyOnWriteArrayList. It waits for the pool to finish, then hands the collected shows to
 * cleanRefreshLocal. That merge compares fetched and stored shows by server ID and persists new or
 * newer ones. It drops stored shows the server no longer lists from the shared today list and
 * rebuilds the tips list. The singleton keeps intArray between calls, and isVirtual reads it, so
 * getShowsForToday must set it before the merge helpers run.
 */
package de.galvirix.tvproapp.tvpro.communication;

import android.app.Activity;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.j256.ormlite.dao.CloseableIterator;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.fragments.HomeFragment;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.model.ShowProvider;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import de.galvirix.tvproapp.tvpro.utils.JSONUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class FetchUpdateShows extends TVShowServerRequest {

	/**
	 * Sender IDs from the virtual_channels resource, reloaded on each getShowsForToday call and
	 * matched by isVirtual; being an instance field of the singleton, it is shared by every
	 * caller.
	 */
	private
int[] intArray;
	
	/**
	 * processURL keeps its date in a local variable of the same name, so each call's URL uses only
	 * the value computed within that call.
	 */
	private
Date fetchdate;
	
	/**
	 * Private so that the only instance is the one the holder class creates.
	 */
	private
FetchUpdateShows() {
	}

    public static
    FetchUpdateShows getInstance() {
        // The holder class is loaded, and the instance built, on the first call; Java class
        // initialisation guarantees that happens once.
        return FetchProgramFordayHolder.INSTANCE;
    }

    public
    void getShowsForToday(Activity act,
    String uri,
    List<Channel> importantChanList) {
        intArray = act.getResources().getIntArray(R.array.virtual_channels);
        CopyOnWriteArrayList<TVShowToday> todayShows = new CopyOnWriteArrayList<TVShowToday>();
        ExecutorService executor;
        // The pool has at least 20 threads, or one per channel when there are 20 or more: 35
        // channels get 35 threads, 8 channels get 20 with 12 idle. An empty channel list still
        // creates a 20-thread pool and submits nothing.
        if (!importantChanList.isEmpty() && importantChanList.size() >= 20) {
            executor = Executors.newFixedThreadPool(importantChanList.size());
        } else {
            executor = Executors.newFixedThreadPool(20);
        }
        for (Channel sender : importantChanList) {
            // Every task gets the same thread-safe list, so results from all channels collect in
            // todayShows in whatever order the threads finish.
            executor.execute(new FetchThread(act,
                                             uri,
                                             todayShows,
                                             sender));
        }
        // Blocks until the tasks end, so todayShows is complete before it is read; if nothing was
        // fetched, the merge is skipped and stored data stays as it is.
        shutdownAndAwaitTermination(executor);
        if (!todayShows.isEmpty()) {
            cleanRefreshLocal(act,
                              todayShows);
        }
    }



    private
    void cleanRefreshLocal(Activity act,
    CopyOnWriteArrayList<TVShowToday> todayShows) {
        try {
            // Reads every stored TVShowToday row into memory; the iterator is closed in finally so
            // the database cursor is released even if reading throws.
            ArrayList<TVShowToday> localTodaysShow = new ArrayList<TVShowToday>();
            CloseableIterator<TVShowToday> it = TVProDBUtil.getDBHelper(act)
                                                           .getTVShowTodayDAO()
                                                           .iterator();
            try {
                while (it.hasNext()) {
                    localTodaysShow.add(it.next());
                }
            } finally {
                it.close();
            }
            // With an empty table nothing further happens, so fetched shows are only merged and
            // persisted here once at least one stored row exists.
            if (!localTodaysShow.isEmpty()) {
                for (TVShowToday show : todayShows) {
                    // Removing from todayShows inside this loop is allowed because a
                    // CopyOnWriteArrayList iterates over a snapshot; shows with no showTypeOther
                    // are always kept.
                    if (show.getShowTypeOther() != null && !TVProMiscUtil.isAcceptableBanner(show.getShowTypeOther(),
                                                                                             false)) {
                        todayShows.remove(show);
                    }
                }
                CopyOnWriteArrayList<TVShowToday> tipps = new CopyOnWriteArrayList<TVShowToday>();
                // Gets back the fetched shows that were newly inserted or that replaced a stored
                // row with an older update time; only these drive the list updates below.
                tipps = refreshDBShows(act,
                                       todayShows,
                                       localTodaysShow,
                                       tipps);
                if (!tipps.isEmpty()) {
                    // Runs before refreshMainList: it removes tip entries whose server ID
                    // reappears in tipps and appends the others, after which refreshMainList adds
                    // the pro-tip or virtual ones again and de-duplicates the tips list.
                    refreshTippsList(tipps,
                                     act);
                    CopyOnWriteArrayList<TVShowToday> _freeLocalTodayShows = refreshMainList(tipps,
                                                                                             act);
                    // The merged CopyOnWriteArrayList is copied into a plain ArrayList before it
                    // replaces the shared today list.
                    ArrayList<TVShowToday> freeLocalTodayShow = new ArrayList<TVShowToday>();
                    for (TVShowToday tshow : _freeLocalTodayShows) {
                        freeLocalTodayShow.add(tshow);
                    }
                    TVProSharedDataHolder.getInstance()
                                         .setTodaysShow(freeLocalTodayShow);
                }
            }
        } catch (SQLException e) {
            // Errors are only printed; rows already written stay in the database, and the shared
            // lists remain untouched if the failure came before their update.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private
    void persistLocal(Activity act,
    TVShowToday show) throws SQLException, IOException {
        // Attaches the stored ShowProvider whose ID equals the show's sender ID, when one exists,
        // before the row is created.
        ShowProvider shpob = TVProDBUtil.findShowProviderByID(act,
                                                              show.getSenderID());
        if (shpob != null) {
            show.setShowProvider(shpob);
        }
        TVProDBUtil.getDBHelper(act)
                   .getTVShowTodayDAO()
                   .create(show);
        TVProDBUtil.getDBHelper(act)
                   .getSendersDAO()
                   .update(shpob);
        TVProDBUtil.getDBHelper(act)
                   .getTVShowTodayDAO()
                   .getWrappedIterable()
                   .close();
        TVProDBUtil.getDBHelper(act)
                   .getSendersDAO()
                   .getWrappedIterable()
                   .close();
    }

    private
    boolean removeUnmatchShows(Activity act,
    CopyOnWriteArrayList<TVShowToday> todaysShows,
    ArrayList<TVShowToday> localTodaysShow) {
        // Collects stored shows whose server ID appears in no fetched show: for stored IDs 1 and 2
        // and fetched IDs 1 and 3, only show 2 is collected.
        CopyOnWriteArrayList<TVShowToday> willRemove = new CopyOnWriteArrayList<TVShowToday>();
        boolean containsAll = false;
        for (TVShowToday perShow : localTodaysShow) {
            containsAll = false;
            for (TVShowToday todayShow : todaysShows) {
                if (todayShow.getShowServerID() == perShow.getShowServerID()) {
                    containsAll = true;
                    break;
                }
            }
            if (!containsAll) {
                willRemove.add(perShow);
            }
        }
        // Only the shared today list is pruned; the rows stay in the database. Every matching
        // entry is removed, since the inner loop does not stop at the first hit and iterates a
        // snapshot.
        if (!willRemove.isEmpty()) {
            ArrayList<TVShowToday> _freetodaysShow = TVProSharedDataHolder.getInstance()
                                                                          .getTodaysShow();
            CopyOnWriteArrayList<TVShowToday> tempList = new CopyOnWriteArrayList<TVShowToday>();
            tempList.addAll(_freetodaysShow);
            for (TVShowToday wsp : willRemove) {
                for (TVShowToday _TVShowToday : tempList) {
                    if (_TVShowToday.getShowServerID() == wsp.getShowServerID()) {
                        tempList.remove(_TVShowToday);
                    }
                }
            }
            ArrayList<TVShowToday> freeTempList = new ArrayList<TVShowToday>();
            for (TVShowToday tshow : tempList) {
                freeTempList.add(tshow);
            }
            TVProSharedDataHolder.getInstance()
                                 .setTodaysShow(freeTempList);
        }
        // Returns true on every path, whether or not anything was removed.
        return true;
    }

    private
    CopyOnWriteArrayList<TVShowToday> refreshDBShows(Activity act,
    CopyOnWriteArrayList<TVShowToday> todaysShows,
    ArrayList<TVShowToday> localTodaysShow,
    CopyOnWriteArrayList<TVShowToday> tipps) throws SQLException, IOException {
        // Example: stored show 1 updated at 10:00, fetched show 1 updated at 11:00 plus a new show
        // 3 give tipps [1, 3]; show 1's stored row is deleted and rewritten, and show 3 is
        // inserted.
        boolean isShowExisting = false;
        for (TVShowToday perShow : todaysShows) {
            isShowExisting = false;
            for (TVShowToday todayShow : localTodaysShow) {
                if (perShow.getShowServerID() == todayShow.getShowServerID()) {
                    isShowExisting = true;
                    // we compare now both shows if they have been
                    // updated.
                    if (perShow.getLastUpdated() != null && todayShow.getLastUpdated() != null && perShow.getLastUpdated()
                                                                                                         .after(todayShow.getLastUpdated())) {
                        // Carries a set watch flag from the stored row to its replacement, so a
                        // show the user marked keeps the mark after a server update.
                        if (todayShow.isToWatch()) {
                            perShow.setWatch(todayShow.isToWatch());
                        }
                        // The old row is deleted before the new one is created, so the table never
                        // holds both versions.
                        TVProDBUtil.getDBHelper(act)
                                   .getTVShowTodayDAO()
                                   .delete(todayShow);
                        persistLocal(act,
                                     perShow);
                        tipps.add(perShow);
                        break;
                    }
                }
            }
            if (!isShowExisting) {
                persistLocal(act,
                             perShow);
                tipps.add(perShow);
            }
        }
        // Runs after all inserts and compares the full fetched list against the stored rows read
        // at the start.
        removeUnmatchShows(act,
                           todaysShows,
                           localTodaysShow);
        return tipps;
    }

    private
    CopyOnWriteArrayList<TVShowToday> refreshMainList(CopyOnWriteArrayList<TVShowToday> tipps,
                                                      Activity act) {
        // Works on a copy of the shared today list: a changed show replaces the entry with the
        // same server ID, or is appended when there is none, and the copy is returned for the
        // caller to store.
        ArrayList<TVShowToday> _freetodaysShow = TVProSharedDataHolder.getInstance()
                                                                      .getTodaysShow();
        CopyOnWriteArrayList<TVShowToday> tempList = new CopyOnWriteArrayList<TVShowToday>();

        tempList.addAll(_freetodaysShow);
        boolean isShowExisting = false;
        for (TVShowToday perShow : tipps) {
            isShowExisting = false;
            for (TVShowToday todayShow : tempList) {
                if (todayShow.getShowServerID() == perShow.getShowServerID()) {
                    isShowExisting = true;
                    tempList.remove(todayShow);
                    tempList.add(perShow);
                    // A changed show also goes into the shared tips list when it is a pro tip, its
                    // provider is virtual, or its sender ID is in intArray.
                    if (perShow.isProTipp() || perShow.getShowProvider() != null && perShow.getShowProvider()
                                                                                           .isVirtual() || isVirtual(
    perShow,
    act)) {
                        // Adds straight to the list returned by getTippsShows; duplicates this
                        // creates are removed below before the tips list is set again.
                        TVProSharedDataHolder.getInstance()
                                             .getTippsShows()
                                             .add(perShow);
                    }
                    break;
                }
            }
            if (!isShowExisting) {
                tempList.add(perShow);
                if (perShow.isProTipp() || perShow.getShowProvider() != null && perShow.getShowProvider()
                                                                                       .isVirtual() || isVirtual(perShow,
                                                                                                                 act)) {
                    TVProSharedDataHolder.getInstance()
                                         .getTippsShows()
                                         .add(perShow);
                }
            }
        }
        ArrayList<TVShowToday> _locTipps = HomeFragment.removeDuplicates(TVProSharedDataHolder.getInstance()
                                                                                              .getTippsShows());
        TVProSharedDataHolder.getInstance()
                             .setTippsShows(_locTipps);
        return tempList;
    }


    private
    void refreshTippsList(CopyOnWriteArrayList<TVShowToday> tipps,
    Activity act) {
        // Toggles tips by server ID on a copy of the shared tips list: a changed show whose ID is
        // already present removes that entry and is not added back, while one with a new ID is
        // appended.
        ArrayList<TVShowToday> _freetodaysShow = TVProSharedDataHolder.getInstance()
                                                                      .getTippsShows();
        CopyOnWriteArrayList<TVShowToday> tempList = new CopyOnWriteArrayList<TVShowToday>();
        tempList.addAll(_freetodaysShow);
        boolean isShowExisting = false;
        for (TVShowToday perShow : tipps) {
            isShowExisting = false;
            for (TVShowToday todayShow : tempList) {
                if (todayShow.getShowServerID() == perShow.getShowServerID()) {
                    isShowExisting = true;
                    tempList.remove(todayShow);
                    break;
                }
            }
            if (!isShowExisting) {
                tempList.add(perShow);
            }
        }
        ArrayList<TVShowToday> _freeTempList = new ArrayList<TVShowToday>();
        for (TVShowToday tshow : tempList) {
            _freeTempList.add(tshow);
        }
        TVProSharedDataHolder.getInstance()
                             .setTippsShows(_freeTempList);
    }

    private
    ArrayList<TVShowToday> processRequest(Activity act,
    StringBuilder url,
    int rep) {
        // rep counts attempts, and processResponse raises it once more before retrying, so each
        // retry uses two: starting from 0 the requests run with counts 1, 3 and 5, and after the
        // third failure 5 < 5 is false and null comes back.
        rep++;
        String response = requestServer(act,
                                        url.toString(),
                                        false);
        return processResponse(response,
                               rep,
                               act,
                               url);
    }


    /**
     * Builds basisURL + channel ID + "/sendungen/tvdatum/" + a timestamp. The day boundary is
     * 05:01 local time: at 03:00 the timestamp is the previous day's 05:01, at 14:00 the same
     * day's. Only hour and minute are set, so seconds and milliseconds keep the current clock's
     * values.
     */
    private
    StringBuilder processURL(String basisURL,
    Channel sender) {
        StringBuilder url = new StringBuilder(basisURL);
        url.append(sender.getID())
           .append("/")
           .append("sendungen")
           .append("/")
           .append("tvdatum")
           .append("/");
        Date fetchdate = new Date(); //the current date and time
        Calendar cal = Calendar.getInstance();
        cal.setTime(fetchdate);
        cal.set(Calendar.HOUR_OF_DAY,
                5);
        cal.set(Calendar.MINUTE,
                1);
        Date currentDate = cal.getTime();
        if (fetchdate.before(currentDate)) {
            //we add the first day - todays day less 1
            cal.add(Calendar.DAY_OF_YEAR,
                    -1);
            fetchdate = cal.getTime();
        } else {
            cal = Calendar.getInstance();
            cal.setTime(fetchdate);
            cal.set(Calendar.HOUR_OF_DAY,
                    5);
            cal.set(Calendar.MINUTE,
                    1);
            fetchdate = cal.getTime();
        }
        DateTime dt = new DateTime(fetchdate);
        // Joda-Time's ZZ prints the zone offset with a colon, such as +01:00, after the
        // milliseconds.
        url.append(dt.toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ")));
        return url;
    }

    private
    ArrayList<TVShowToday> processResponse(String serverResponse,
    int repeatAgain,
    Activity act,
    StringBuilder url) {
        //empty or unparsable responses are requested again while the counter stays below 5
        if (serverResponse != null && !serverResponse.isEmpty()) {
            ///do some parsing now
            ArrayList<TVShowToday> tempLocShows = null;
            try {
                // Jackson maps the body to a list of TVShowToday; a parse error is printed and
                // leaves tempLocShows null, which is treated like an empty reply and retried.
                tempLocShows = (ArrayList<TVShowToday>) JSONUtil.defaultMapper()
                                                                 .reader(new TypeReference<ArrayList<TVShowToday>>() {})
                                                                 .readValue(serverResponse);
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (tempLocShows != null && !tempLocShows.isEmpty()) {
                return tempLocShows;
            } else if (repeatAgain < 5) {
                repeatAgain++;
                return processRequest(act,
                                      url,
                                      repeatAgain);
            }
        } else if (repeatAgain < 5) {
            repeatAgain++;
            return processRequest(act,
                                  url,
                                  repeatAgain);
        }
        // Null once the retries are used up; fetch then adds nothing for this channel.
        return null;
    }

    private
    boolean isVirtual(TVShowToday show,
    Activity act) {
        // Linear scan over the IDs that getShowsForToday loaded into intArray.
        for (int _arrMember : intArray) {
            if (show.getSenderID() == _arrMember) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected
    void fetch(Activity act,
    String basisURL,
    CopyOnWriteArrayList<TVShowToday> todayShows1,
    Channel sweeper) {
        // Builds this channel's URL, requests it with a fresh count of 0 and appends the shows to
        // the given shared list; a null or empty result leaves the list unchanged.
        StringBuilder url = processURL(basisURL,
                                       sweeper);
        ArrayList<TVShowToday> todayShows = processRequest(act,
                                                           url,
                                                           0);
        if (todayShows != null && !todayShows.isEmpty()) {
            todayShows1.addAll(todayShows);
        }
    }

    private static
    class FetchProgramFordayHolder {

        public static final FetchUpdateShows INSTANCE = new FetchUpdateShows();

    }
}

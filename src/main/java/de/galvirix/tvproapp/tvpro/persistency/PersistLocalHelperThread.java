package de.galvirix.tvproapp.tvpro.persistency;

import android.app.Activity;

import de.galvirix.tvproapp.tvpro.communication.FetchProgramForToday;
import de.galvirix.tvproapp.tvpro.communication.TVShowServerRequest;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.model.ShowProvider;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.model.TVShowUpcoming;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread helper that stores the given list of "TVShowToday" in the local database.
 */
public class PersistLocalHelperThread extends Thread {
    /**
     * Iteration works on a snapshot of this list, so changes made by other threads while the loop
     * runs do not reach the loop.
     */
    private CopyOnWriteArrayList<TVShowToday> currentShows;
    private Activity activity;

    /**
     * Constructor that stores the list and the current activity to access the persistency methods of
     * our application.
     *
     * @param currentShows List of current ShowsToday that are going to be stored.
     * @param activity Used to access the DB helper
     */
    public PersistLocalHelperThread(CopyOnWriteArrayList<TVShowToday> currentShows, Activity activity) {
        super();

        // store the parameters
        this.currentShows = currentShows;
        // The activity is kept for the whole run as the context for the DB helper and the
        // preferences.
        this.activity = activity;
    }

    /**
     * Checks and updates the "watchList" if it contains a show that is stored as "TVShowUpcoming"
     * with the same id.
     *
     * @param newTvShow The current show that might be contained in the "watchList"
     * @param context  Used to access the database.
     */
    private void checkUpdateWatchList(TVShowToday newTvShow, Activity context) {
        // fetch the upcoming shows marked to watch
        ArrayList<TVShowBase> stored = TVProDBUtil.findUpcomingWatchShow(context);
        // check if we got a valid return
        if(stored != null && !stored.isEmpty()) {
            // loop over the stored shows
            for(TVShowBase b : stored) {

                // A match needs the same server id and a stored entry marked to watch. The today
                // show then inherits the watch flag, and the upcoming copy is deleted so the show
                // is tracked only once.
                if(b.getShowServerID() == newTvShow.getShowServerID() && b.isToWatch()) {
                    newTvShow.setWatch(true);

                    try {
                        // delete the watched show from the "upcoming" table
                        TVProDBUtil.getDBHelper(context).getTVShowUpcomingDAO().delete((TVShowUpcoming)b);
                        // close the iterator to allow other methods to access the database
                        TVProDBUtil.getDBHelper(context).getTVShowUpcomingDAO().getWrappedIterable().close();

                    } catch(SQLException e) {
                        e.printStackTrace();
                    } catch(IOException e) {
                        e.printStackTrace();
                    }

                }

            }

        }

    }

    /**
     * Stores the given list of shows and their senders in the DB.
     */
    private void persisitLocal() {


        // loop over all shows and store senders and shows
        for(TVShowToday currentShow : currentShows) {

            // search for the given sender
            ShowProvider tmpProvider = null;
            // One try per show, so an SQL or close error skips only the rest of that show and the
            // loop goes on with the next one.
            try {
                // When the show has no provider, the lookup is skipped and tmpProvider stays null.
                if (currentShow.getShowProvider() != null)
                    tmpProvider = TVProDBUtil.findShowProviderByID(this.activity,currentShow.getShowProvider().getProviderServerID());
                // check if there are result to this search
                // ToDo: null lieferung abfangen wenn kein Sender gewählt ist
                if(tmpProvider == null) {
                    // nothing found -> store the new object
                    ShowProvider currentProvider = currentShow.getShowProvider();
                    // store the new sender in the database
                    TVProDBUtil.getDBHelper(this.activity).getSendersDAO().create(currentProvider);

                } else {
                    // sender is already stored so update it
                    currentShow.setShowProvider(tmpProvider);
                    // update the stored sender in the database
                    TVProDBUtil.getDBHelper(this.activity).getSendersDAO().update(tmpProvider);

                }
               
                // The sender DAO's iterator is closed before the next lookup, as after every DAO
                // use here.
                TVProDBUtil.getDBHelper(this.activity).getSendersDAO().getWrappedIterable().close();

                // check if this show is already stored
                TVShowToday oldTMPShow = TVProDBUtil.findShowbyID(this.activity, currentShow.getShowServerID());
               
                // checkUpdateWatchList runs before create, so the inserted row already carries the
                // watch flag.
                if(oldTMPShow == null) {
                    // nothing found -> store the new object
                    TVShowToday tmpShow = currentShow;                  
                    
         			// check if the show is in the "upcomingShows" list and mark the
         			// current show accordingly
                    checkUpdateWatchList(currentShow, this.activity);
                    
                    // store the new show in the database
                    TVProDBUtil.getDBHelper(this.activity).getTVShowTodayDAO().create(tmpShow);
                    

                } else {
                    // check if the show is in the "upcomingShows" list and mark the
                    // current show accordingly
                    checkUpdateWatchList(currentShow, this.activity);
                	// show is already stored, copy the show data (and the mark) from the
                	// current show to the stored show
                    TVShowServerRequest.copyShowData(currentShow, oldTMPShow);
                    // update the stored show
                    TVProDBUtil.getDBHelper(this.activity).getTVShowTodayDAO().update(oldTMPShow);

                }
                // close the wrapped iterable to allow further database access from other tools
                TVProDBUtil.getDBHelper(this.activity).getTVShowTodayDAO().getWrappedIterable().close();

            } catch(SQLException e) {

                // Errors are only printed, so clearOld and the update log after the loop still run
                // after a partial store.
                e.printStackTrace();
            } catch(IOException e) {
                // Exception that occurs on closing the iterator

                e.printStackTrace();
            }

        }
        // this part is done, remove old shows from the database
        (FetchProgramForToday.getInstance()).clearOld(this.activity);
        // store the date to the preferences to keep track of the last update

        TVProPreferenceUtil.saveUpdateLog(new Date(), this.activity);

    }

    /**
     * Main method of the thread. Checks that a valid list is given and calls the store method to
     * persist the list locally.
     */
    @Override
    public void run() {
        // For a null or empty list nothing is stored, clearOld does not run, and the
        // persist-pending flag keeps its current value.
        if(this.currentShows != null && !this.currentShows.isEmpty()) {
            persisitLocal();
            // mark the process as done
            (TVProSharedDataHolder.getInstance()).setPersistPending(false);

        }

    }

}

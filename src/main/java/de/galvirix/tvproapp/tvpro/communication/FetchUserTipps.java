/*
 * Fetches the server's list of shows on users' watch lists for the current TV day and marks the
 * matching shows in the shared today and tips lists as user tips with their watch-list count.
 * getUserTipps requests the URL from processURL and parses the JSON. It keeps shows on known
 * channels and matches them by server ID against the lists in TVProSharedDataHolder. The static
 * helpers sort shows into time periods by start hour and cap how many each period keeps.
 */
package de.galvirix.tvproapp.tvpro.communication;

import android.app.Activity;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.utils.JSONUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class FetchUserTipps extends TVShowServerRequest {

	
	private FetchUserTipps(){}
    public static FetchUserTipps getInstance() {
        return FetchUserTippsHolder.INSTANCE;
    }


    //keeps at most threshhold shows per time period for free users
    public static ArrayList<TVShowToday> freeFilter(ArrayList<TVShowToday> todaysShows,int threshhold){
        ArrayList<TVShowToday> _freePeriod = new ArrayList<TVShowToday>();
        boolean morn = false;
        boolean noon = false;
        boolean eve = false;
        boolean prime = false;
        boolean night = false;
        int mencount = 0;
        int noencount = 0;
        int evecount = 0;
        int primecount = 0;
        int nightcount = 0;
        for (TVShowToday show:todaysShows){
            String period = getPeriodTag(show);
            if (period.equalsIgnoreCase("TimePeriodMorning") && !morn){
                _freePeriod.add(show);
                mencount++;
                if (mencount==threshhold){
                    morn = true;
                }
            }
            else if(period.equalsIgnoreCase("TimePeriodAfternoon") && !noon){
                _freePeriod.add(show);
                noencount++;
                if (noencount == threshhold){
                    noon = true;
                }
            }
            else if(period.equalsIgnoreCase("TimePeriodEvening") && !eve){
                _freePeriod.add(show);
                evecount++;
                if (evecount == threshhold){
                    eve = true;
                }
            }
            else if(period.equalsIgnoreCase("TimePeriodPrimetime") && !prime){
                _freePeriod.add(show);
                primecount++;
                if (primecount == threshhold){
                    prime = true;
                }
            }
            else if(period.equalsIgnoreCase("TimePeriodNight") && !night){
                _freePeriod.add(show);
                nightcount++;
                if (nightcount == threshhold){
                    night = true;
                }
            }
        }
        return _freePeriod;
    }

    /**
     * Buckets by the hour of getShowStatus in the default time zone: 6–11 morning, 12–16
     * afternoon, 17–19 evening, 20–21 primetime, and 22 through 5 night, so a show at 05:30 counts
     * as night. A null date returns an empty string.
     */
    public static String getPeriodTag(TVShowBase show){
        String _timePeriod ="";
        Date hour = show.getShowStatus();
        if (hour!=null){
            if (hour.getHours()>=6 && hour.getHours()<12){
                _timePeriod = "TimePeriodMorning";
            }
            else if (hour.getHours()>=12 && hour.getHours()<17){
                _timePeriod = "TimePeriodAfternoon";
            }
            else if(hour.getHours()>=17 && hour.getHours()<20){
                _timePeriod = "TimePeriodEvening";
            }
            else if(hour.getHours()>=20 && hour.getHours()<22){
                _timePeriod = "TimePeriodPrimetime";
            }
            else{
                _timePeriod = "TimePeriodNight";
            }
        }
        return  _timePeriod;
    }

    private static
    class FetchUserTippsHolder {

        public static final FetchUserTipps INSTANCE = new FetchUserTipps();

    }

    public
    boolean getUserTipps(Activity act,
    String basisURL) {
        // Becomes true only when at least one server show with a positive watch-list count matched
        // a show in the shared today list; matches found only in the tips list are still marked
        // but do not make the result true.
        boolean isSynchedTipps = false;
        boolean hasKnownChannel = false;
        String result;
        String url;
        url = processURL(basisURL);

        result = requestServer(act,
                               url,
                               false);
        ArrayList<TVShowToday> show = null;
        // A null reply skips everything and returns false; an unparsable one is printed and ends
        // the same way, since show stays null.
        if (result != null) {
            //parse result
            try {
                show = (ArrayList<TVShowToday>) JSONUtil.defaultMapper()
                                                         .reader(new TypeReference<ArrayList<TVShowToday>>() {})
                                                         .readValue(result);
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ArrayList<TVShowToday> tempList = new ArrayList<TVShowToday>();
            ArrayList<TVShowToday> usertipps = new ArrayList<TVShowToday>();
            if (show != null && !show.isEmpty()) {
                List<Channel> chans = Channel.getChannels(act);
                for (TVShowToday _show : show) {
                    for (Channel sender : chans) {
                        // Keeps server shows whose sender ID belongs to a channel from
                        // Channel.getChannels; a show is added once for each channel with that ID.
                        if (sender.getID() == _show.getSenderID()) {
                            hasKnownChannel = true;
                            tempList.add(_show);
                        }
                    }
                }
            }
            if (hasKnownChannel) {
                ArrayList<TVShowToday> _freetodayShow = TVProSharedDataHolder.getInstance()
                                                                             .getTodaysShow();
                CopyOnWriteArrayList<TVShowToday> tempcopiedList = new CopyOnWriteArrayList<TVShowToday>();
                // The copy holds the same TVShowToday objects as the shared list, so setUserTip
                // and setWatchListCount below change the shared entries directly; the copy itself
                // is never stored.
                tempcopiedList.addAll(_freetodayShow);
                for (TVShowToday serTV : tempList) {
                    for (TVShowToday locTv : tempcopiedList) {
                        if (locTv.getShowServerID() != -1 && serTV.getShowServerID() != -1 && locTv.getShowServerID() == serTV.getShowServerID()) {
                            // Only a positive count makes a show a user tip; these matched today
                            // entries are collected for setUserTippsShows.
                            if (serTV.getWatchListCount() > 0) {
                                locTv.setUserTip(true);
                                locTv.setWatchListCount(serTV.getWatchListCount());
                                usertipps.add(locTv);
                            }
                        }
                    }
                }
                //we now mark the matching shows in all tipps
                ArrayList<TVShowToday> _freetipps = TVProSharedDataHolder.getInstance()
                                                                         .getTippsShows();
                CopyOnWriteArrayList<TVShowToday> tempcopiedList1 = new CopyOnWriteArrayList<TVShowToday>();
                tempcopiedList1.addAll(_freetipps);
                for (TVShowToday serTV : tempList) {
                    for (TVShowToday locTv : tempcopiedList1) {
                        // As in the today list, -1 counts as having no server ID, so such shows never match.
                        if (locTv.getShowServerID() != -1 && serTV.getShowServerID() != -1 && locTv.getShowServerID() == serTV.getShowServerID() && serTV.getWatchListCount() > 0) {
                            locTv.setUserTip(true);
                            locTv.setWatchListCount(serTV.getWatchListCount());
                        }
                    }
                }
                // The user-tips list is replaced only when something matched; otherwise its
                // previous value stays.
                if (!usertipps.isEmpty()) {
                    TVProSharedDataHolder.getInstance()
                                         .setUserTippsShows(usertipps);
                    isSynchedTipps = true;
                }
            }
        }
        return isSynchedTipps;
    }

    /**
     * Uses the same 05:01 day boundary as the per-channel URL in FetchUpdateShows, but appends the
     * timestamp straight to basisURL with no channel path. Before 05:01 the previous day's 05:01
     * is used.
     */
    private
    String processURL(String basisURL) {
        Date fetchdate;
        StringBuilder url = new StringBuilder(basisURL);
        fetchdate = new Date(); //the current date and time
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
        DateTime dt = new org.joda.time.DateTime(fetchdate);
        url.append(dt.toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ")));
        return url.toString();
    }


	
}

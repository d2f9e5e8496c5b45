package de.galvirix.tvproapp.tvpro.utils;


import de.galvirix.tvproapp.tvpro.model.TVShowBase;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * util class for convenience operations with dates and TV days
 */
public final class TVProDateTimeUtil
{

    /**
     * Method that calculates the difference of two dates in millis.
     * @param date1 the first date
     * @param date2 the second date
     * @return the difference between first and second argument
     */
    public static long getTimeDifference(Date date1, Date date2)
    {
        // Positive when date1 is later: 10:30 minus 10:00 gives 1 800 000.
        return date1.getTime() - date2.getTime();
    }

    /**
     * method that checks if the date lies between 0:00 AM and 5:00 AM
     *
     * @param showStatus the date in its raw form
     * @return true only if the hour of the date is before 5 AM
     */
    public static boolean isAfterMidnight(Date showStatus)
    {
        if (showStatus == null)
        {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(showStatus);
        // Uses the default time zone and hours 0 to 4 only, so 4:59 is true and 5:00 is false.
        return calendar.get(Calendar.HOUR_OF_DAY) >= 0 && calendar.get(Calendar.HOUR_OF_DAY) < 5;
    }

    /**
     * method to evaluate whether a show has not ended yet
     *
     * @param tvshow the show to evaluate
     * @return true if yes
     */
    public static boolean isShowValid(TVShowBase tvshow)
    {
        Date status = tvshow.getShowStatus();
        if( status != null )
        {
            final long millis = tvshow.getDuration() * 60000;
            final Date tvShowBaseOutdated = new Date(status.getTime() + millis);
            final Date now = new Date();
            // Must end strictly after now; a show ending exactly now counts as over.
            return tvShowBaseOutdated.after(now);
        }
        return false;
    }

    /**
     * method to evaluate wheter a show actually is running
     *
     * @param tvshow the shows
     * @return true if running otherwise false
     */
    public static boolean isShowRunning(TVShowBase tvshow)
    {
        Date status = tvshow.getShowStatus();
        boolean isRunning = false;
        if( status != null )
        {
            final long millis = tvshow.getDuration() * 60000;
            final Date tvShowBaseOutdated = new Date(status.getTime() + millis);
            final Date left = new Date();
            // Both bounds are exclusive: at exactly the start or end time the show is not running.
            if( left.after(status) && left.before(tvShowBaseOutdated) )
            {
                isRunning = true;
            }
        }

        return isRunning;
    }

    /**
     * method to evaluate whether a show starts in the future
     *
     * @param tvshow the shows
     * @return true if it starts later otherwise false
     */
    public static boolean isShowStartingLater(TVShowBase tvshow)
    {
        final Date status = tvshow.getShowStatus();
        if( status != null )
        {
            final Date current = new Date();
            return status.after(current);
        }
        return false;
    }

    /**
     * A TV day runs from 5:00 to 5:00. For example, 3:00 on the 10th maps to 5:00 on the 9th, and
     * 5:00 on the 10th stays 5:00 on the 10th. Null gives null. Locale.US affects only week rules;
     * the time zone is the default one.
     */
    public static Date getStartOfTVDay(Date rawDate)
    {
        if (rawDate == null)
        {
            return null;
        }

        final Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTime(rawDate);

        Date startOfDay;
        if( calendar.get(Calendar.HOUR_OF_DAY) < 5 )
        {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 5);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        startOfDay = calendar.getTime();
        return startOfDay;
    }

    /**
     * Returns the start of the current TV day (5:00 AM); before 5 AM this is 5:00 AM of the previous calendar day.
     * @see TVProDateTimeUtil#getStartOfTVDay(Date)
     *
     * @return the beginning of today's TV day as a date
     */
    public static Date getStartOfTVDay()
    {
       return getStartOfTVDay(new Date());
    }

    public static boolean isToday(Date query)
    {
        if (query == null)
        {
            return false;
        }

        // Compares TV days, not calendar days: 2:00 tonight still counts as today.
        return getStartOfTVDay(query).equals(getStartOfTVDay());
    }

    public static boolean isSameDay(final Date date1, final Date date2)
    {
        if (date1 == null || date2 == null)
        {
            throw new IllegalArgumentException("The dates must not be null");
        }
        final Calendar cal1   = Calendar.getInstance();
        cal1.setTime(date1);
        final Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return isSameDay(cal1, cal2);
    }

    public static boolean isSameDay(final Calendar cal1, final Calendar cal2)
    {
        if (cal1 == null || cal2 == null)
        {
            throw new IllegalArgumentException("The dates must not be null");
        }
        // Unlike isToday, this compares calendar days, not TV days.
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    public static boolean isTomorrow(Date query)
    {
        if (query == null)
        {
            return false;
        }
        Date today = getStartOfTVDay();

        final Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTime(today);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        // Compares against the next calendar day's 5:00 start, so 23- or 25-hour days at DST
        // changes are handled.
        return getStartOfTVDay(query).equals(getStartOfTVDay(calendar.getTime()));
    }

}

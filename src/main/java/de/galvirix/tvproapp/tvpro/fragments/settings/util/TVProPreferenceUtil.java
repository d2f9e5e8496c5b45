/*
 * Reads and writes values in the "TV_PRO_PREFS" shared preferences file: booleans, strings and
 * longs, plus three lists packed into single string entries. Cached days are kept as
 * "@@#"-separated timestamps under "CACHE_SHOWS_FOR_DAYS". setCached rewrites that list and
 * isCached tests a date against it, and both use the private same-day check. Integer sets are
 * joined with "@@" by storeIntSetPreference and split again by getIntSetPreference. Update times
 * go under "ProgramsFORDAY" separated by "##%%", and saveUpdateLog reads the current set through
 * getAllSaveLogs before writing it back.
 */
package de.galvirix.tvproapp.tvpro.fragments.settings.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class TVProPreferenceUtil {

    /**
     * Returns defaultVal when context is null or the key is absent, and otherwise the stored
     * boolean. defaultVal is unboxed for the primitive return, so a null default throws
     * NullPointerException.
     */
    public static boolean getSharedPreference(String key, Context context, Boolean defaultVal) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("TV_PRO_PREFS", Context.MODE_MULTI_PROCESS);
            if (prefs.contains(key))
                return prefs.getBoolean(key, defaultVal);
            else
                return defaultVal;
        } else
            return defaultVal;

    }

    /**
     * Returns null both for a null context and for a missing key, so callers cannot tell the two
     * apart.
     */
    public static String getStringPrefByKey(String key, Context context) {
        if (context == null)
            return null;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "TV_PRO_PREFS", Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(key, null);
    }

    public static SharedPreferences getTVProPreferences(Context context) {
        return context.getSharedPreferences(
                "TV_PRO_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Returns true as soon as one stored entry parses to the same calendar day as day. Entries
     * that fail to parse are logged and skipped, and a missing list gives false. The trailing
     * separator written by setCached yields no empty token, because String.split drops trailing
     * empty strings.
     */
    public static boolean isCached(Date day, Activity context) {
        String savedSelectedDays = getStringPrefByKey(
                "CACHE_SHOWS_FOR_DAYS", context);
        if (savedSelectedDays != null) {
            String[] list = savedSelectedDays.split("@@#");
            for (String sSDay : list) {
                SimpleDateFormat formatter = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                try {
                    Date sSDate = formatter.parse(sSDay);
                    if (sSDate != null && isSameDay(sSDate, day)) return true;

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Compares year and day-of-year in the default time zone, so the time of day is ignored. 01:00
     * and 23:59 on one day match, while 23:59 and 00:01 the next day do not, and neither does the
     * same day-of-year in another year.
     */
    private static boolean isSameDay(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);

        return calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR) &&
                calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
    }

    /**
     * Each stored entry is kept only if it lies after 05:00 today or on today's date, and day is
     * appended unless an entry already falls on its day. The result is written back with each
     * entry followed by "@@#". When day is already present nothing is written, so the pruning only
     * persists on a call that adds a new day.
     */
    public static void setCached(Date day, Activity context) {
        String savedSelectedDays = getStringPrefByKey(
                "CACHE_SHOWS_FOR_DAYS", context);
        List<String> sSDates = new ArrayList<>();
        boolean alreadyContains = false;
        String[] list;
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        if (savedSelectedDays != null) {
            list = savedSelectedDays.split("@@#");
            for (String sSDay : list) {

                try {
                    Date sSDate = formatter.parse(sSDay);
                    if (sSDate != null && isSameDay(sSDate,day))
                        alreadyContains = true;
                    // Only the hour is set, so nowDate keeps the current minutes and seconds; with
                    // the same-day test below, every entry from today or later survives. Example:
                    // yesterday and tomorrow stored, today added, saves "tomorrow@@#today@@#".
                    Calendar nowDate = Calendar.getInstance();
                    nowDate.set(Calendar.HOUR_OF_DAY, 5);
                    if (sSDate != null && sSDate.getTime() > nowDate.getTime().getTime())
                        sSDates.add(sSDay);
                    else if (sSDate != null && isSameDay(sSDate,nowDate.getTime()))
                        sSDates.add(sSDay);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!alreadyContains) {
                sSDates.add(formatter.format(day));
            StringBuffer finalList = new StringBuffer();
            for (String savedDay : sSDates) {
                finalList.append(savedDay + "@@#");
            }
            storeStringPrefByKey("CACHE_SHOWS_FOR_DAYS",
                    finalList.toString(), context);
        }
    }
    public static void storeUpdateSharedPreference(String key, boolean value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("TV_PRO_PREFS", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void storeIntSetPreference(HashSet<Integer> set, String key, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("TV_PRO_PREFS", Context.MODE_PRIVATE).edit();
        StringBuilder sb = new StringBuilder();
        editor.remove(key);
        for (Integer anInt : set) {
            sb.append(anInt + "@@");
        }

        editor.putString(key, sb.toString());
        editor.apply();
    }

    public static void storeStringPrefByKey(String key, String value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("TV_PRO_PREFS", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static HashSet<Integer> getIntSetPreference(String key, Context context) {
        if (context == null)
            return null;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "TV_PRO_PREFS", Context.MODE_MULTI_PROCESS);
        String intSetStr = sharedPreferences.getString(key, null);
        HashSet<Integer> intSet = new HashSet<>();
        if (intSetStr != null && !intSetStr.isEmpty()) {
            String[] list = intSetStr.split("@@");
            for (String sSInt : list) {
                if (sSInt.length()>3)
                intSet.add(Integer.parseInt(sSInt));
            }
        }

        return intSet;
    }

    public static void storeLongPrefByKey(String key, long value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("TV_PRO_PREFS", Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Formats updateTime to the second with a German locale, adds it to the stored set and
     * rewrites the whole set joined with "##%%". Because it is a HashSet, duplicates collapse and
     * the stored order is not the insertion order.
     */
    public static void saveUpdateLog(Date updateTime, Context context) {
        SharedPreferences prefs = getTVProPreferences(context);
        SharedPreferences.Editor editLogs = prefs.edit();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
        String updateLog = formatter.format(updateTime);
        Set<String> logs = getAllSaveLogs(prefs);
        logs.add(updateLog);
        StringBuilder sb = new StringBuilder();
        for (String update : logs) {
            sb.append(update + "##%%");
        }
        editLogs.putString("ProgramsFORDAY", sb.toString());
        editLogs.apply();
    }


    /**
     * Splits the "ProgramsFORDAY" string on "##%%" into a new set, which is empty when nothing is
     * stored. Parse failures in the loop below are only logged, and the returned set holds every
     * split entry.
     */
    public static Set<String> getAllSaveLogs(SharedPreferences prefs) {
        Set<String> logs = new HashSet<>();
        String logsStr = prefs.getString("ProgramsFORDAY", null);
        if (logsStr != null && !logsStr.isEmpty()) {
            String[] splitedLogs = logsStr.split("##%%");
            if (splitedLogs.length > 0)
                for (int i = 0; i < splitedLogs.length; i++)
                    logs.add(splitedLogs[i]);

            Calendar selectedDay = Calendar.getInstance();
            selectedDay.add(Calendar.DAY_OF_YEAR, -1);
            Calendar dDate = Calendar.getInstance();
            Set<String> toBeDeleted = new HashSet<>();

            for (String log : logs) {
                if (log != null) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
                    try {
                        Date deleteDate = formatter.parse(log);
                        dDate.setTime(deleteDate);
                        if (deleteDate.after(selectedDay.getTime())) {
                            toBeDeleted.add(log);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return logs;
    }

}

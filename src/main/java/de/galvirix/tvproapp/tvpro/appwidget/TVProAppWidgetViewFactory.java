/*
 * Feeds the rows of a home-screen widget list. populateListItem reads this widget's saved
 * "watchlist##tipps" setting and collects watchlist shows and/or pro tips. It keeps only shows
 * whose provider matches a known channel, drops repeated server IDs, and sorts the rest. It then
 * marks the first show of each broadcast day, which runs from 05:00 to 04:59, to carry a day
 * header. onCreate and onDataSetChanged rebuild that list, and getCount and getViewAt read it.
 * getViewAt fills each row, loading the teaser image on the calling thread and falling back to a
 * drawable named after the show type.
 */
package de.galvirix.tvproapp.tvpro.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.galvirix.tvproapp.Settings;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.multimedia.TVProImage;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class TVProAppWidgetViewFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * One widget row: the show, plus whether it is the first of its broadcast day and so displays
     * the day header.
     */
    public class SimpleListItem {
        TVShowBase show;
        public boolean haveHeader;
    }

    /**
     * Read by getCount and getViewAt; populateListItem swaps in a new list on every rebuild, so
     * positions refer to the latest build.
     */
    private ArrayList<SimpleListItem> listItemList = new ArrayList<SimpleListItem>();
    private Context context = null;
    /**
     * Taken from the launching intent, INVALID_APPWIDGET_ID if absent; it picks which "widgetConf"
     * setting populateListItem loads.
     */
    private final int appWidgetId;

    // for the dev tracking
    private final GoogleAnalytics trackerInstance;
    private final Tracker dev_tracking;

    // Common Parameters
    private SimpleDateFormat targetFormat;

    public TVProAppWidgetViewFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        trackerInstance = GoogleAnalytics.getInstance(this.context);
        dev_tracking = this.trackerInstance.newTracker(this.context.getResources().getString(R.string.analytics_widget_live));
    }

    /**
     * Returns a day key that counts 05:00 to 04:59 as one day. For 14:00 on day D, calendarMin is
     * D 05:00 and calendarMax is D+1 04:59, so the key comes from D 05:00. For 02:00 on D, the
     * date is before calendarMin, which moves back to D-1 05:00 and gives the same key as the
     * evening before. Both calendars keep the date's seconds, so a start of exactly 05:00 equals
     * calendarMin and reaches the last return with the same value. The key counts days in UTC and
     * is only compared for equality.
     */
    public static long calculateHeader(Date date) {
        Calendar calDate = Calendar.getInstance();
        calDate.setTime(date);

        Calendar calendarMax = Calendar.getInstance();
        calendarMax.setTime(date);
        calendarMax.add(Calendar.DAY_OF_YEAR, 1);
        calendarMax.set(Calendar.HOUR_OF_DAY, 4);
        calendarMax.set(Calendar.MINUTE, 59);

        Calendar calendarMin = Calendar.getInstance();
        calendarMin.setTime(date);
        calendarMin.set(Calendar.HOUR_OF_DAY, 5);
        calendarMin.set(Calendar.MINUTE, 0);

        if (calDate.before(calendarMax) && calDate.after(calendarMin)) {
            return TimeUnit.MILLISECONDS.toDays(calendarMin.getTimeInMillis());
        } else if (calDate.before(calendarMin)) {
            calendarMin.add(Calendar.DAY_OF_YEAR, -1);
            return TimeUnit.MILLISECONDS.toDays(calendarMin.getTimeInMillis());
        }

        return TimeUnit.MILLISECONDS.toDays(date.getTime());
    }

    /**
     * Picks a drawable named after the lowercased show type; types containing "reise" share the
     * "reisekultur" drawable. Returns null if no such drawable exists or decoding runs out of
     * memory.
     */
    private SoftReference<Bitmap> getBitmapLocal(int position){

        int resID = 0;

        if(context != null) {
            if (listItemList.get(position).show.getShowType().toLowerCase(Locale.getDefault()).contains("reise")) {
                resID = context.getResources().getIdentifier("reisekultur", "drawable", context.getPackageName());
            }
            else {
                resID = context.getResources().getIdentifier(listItemList.get(position).show.getShowType().toLowerCase(Locale.getDefault()), "drawable", context.getPackageName());
            }

            // Image format
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            // The sample size shrinks the decoded image on low-memory devices: a memory class
            // above 32 gives full size, 17 to 32 gives half, 16 or less gives a quarter.
            if(TVProSharedDataHolder.getInstance().getMemoryClass() > 32){
                options.inSampleSize = 1;
            }
            else if(TVProSharedDataHolder.getInstance().getMemoryClass() <= 16){
                options.inSampleSize = 4;
            }
            else if(TVProSharedDataHolder.getInstance().getMemoryClass() > 16 && TVProSharedDataHolder.getInstance().getMemoryClass() <= 32){
                options.inSampleSize = 2;
            }

            // Logo set
            if (resID != -1 && resID != 0) {

                try {
                    Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resID, options);
                    return new SoftReference<>(bmp);

                } catch (OutOfMemoryError oom) {
                    Log.d("TVProImage", oom.toString());
                    TVProImage.getImageCache(context).clearMem();
                }
            }
        }

        return  null;
    }


    /**
     * Header label for a show's start: the "today" string if it is today, the "tomorrow" string if
     * isTomorrow holds, otherwise a weekday and date such as "Monday, 3. March" in the default
     * locale. A null start gives an empty label.
     */
    private String gettextHeader(TVShowBase show) {
        Date dateCompare = show.getShowStatus();

        Calendar calTMP = Calendar.getInstance();
        calTMP.add(Calendar.DAY_OF_YEAR, 1);
        calTMP.set(Calendar.HOUR_OF_DAY, 4);
        calTMP.set(Calendar.MINUTE, 59);

        if (dateCompare != null && TVProDateTimeUtil.isToday(dateCompare)
                || (this.isTomorrow(dateCompare) && (dateCompare.before(calTMP.getTime())))) {
            return context.getResources().getString(R.string.actionbar_today);
        } else if (dateCompare != null && isTomorrow(dateCompare)
                || (isTomorrow(dateCompare) && (dateCompare.before(calTMP.getTime())))) {
            return context.getResources().getString(R.string.actionbar_tomorrow);
        } else if (dateCompare != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d. MMMM", Locale.getDefault());
            return dateFormat.format(dateCompare);
        }

        return "";
    }

    /**
     * Merges today's watchlist shows with upcoming ones, keeping only those isShowValid accepts.
     * Returns null instead of an empty list. A show in both lists appears twice here;
     * removeDuplicates drops the repeat later.
     */
    private ArrayList<TVShowBase> getWatchListShows(){

        // Watchlist-Sendungen von heute und die kommenden holen
        ArrayList<TVShowBase> todaysDiaryShowsValidated = TVProDBUtil.findTodaysWatchShow(context, false);
        ArrayList<TVShowBase> todaysDiaryShows = TVProDBUtil.findUpcomingWatchShow(context);

        ArrayList<TVShowBase> todaysDiaryShows_tmp = new ArrayList();

        // Combine the two arrays
        if(todaysDiaryShowsValidated != null) {
            for(TVShowBase tmp : todaysDiaryShowsValidated){
                if(TVProDateTimeUtil.isShowValid(tmp)) {
                    todaysDiaryShows_tmp.add(tmp);
                }
            }
        }

        if (todaysDiaryShows != null) {
            for (TVShowBase tmp : todaysDiaryShows) {
                if (TVProDateTimeUtil.isShowValid(tmp)) {
                    todaysDiaryShows_tmp.add(tmp);
                }
            }
        }

        if(!todaysDiaryShows_tmp.isEmpty()) {
            return todaysDiaryShows_tmp;
        }

        return null;
    }

    /**
     * Compares calendar day and year against today plus one day, in the device's default time
     * zone, and also checks the hour of aDate.
     */
    public boolean isTomorrow(Date aDate) {
        // Beyond the date match, the hour must be 5 or later, so 03:00 tomorrow is not "tomorrow",
        // matching the 05:00 day start used by calculateHeader.
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(aDate);
        cal2.setTime(new Date());
        cal2.add(Calendar.DAY_OF_YEAR, 1);

        return (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.HOUR_OF_DAY) >= 5);
    }

    @Override
    public void onCreate() {
        Settings.initialize(context);
        populateListItem();
    }

    @Override
    public void onDataSetChanged() {
        // Rebuilds the rows from the database and saved setting each time the widget's list is
        // refreshed, then records a refresh screen view.
        populateListItem();

        // Track the refresh events
        if(this.dev_tracking != null) {
            this.dev_tracking.setScreenName("android/widget/refresh");
            this.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public void onDestroy() {
        // Nothing to do
    }

    @Override
    public int getCount() {
        return listItemList.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {

        // Every row uses this one layout, with the day header inside it shown or hidden, which is
        // why getViewTypeCount returns 1.
        RemoteViews row = new RemoteViews(context.getPackageName(),
                R.layout.tvpro_appwidget_header_row_layout);

        // A position beyond the current list returns null.
        if(position < listItemList.size()) {

            SimpleListItem listItem = listItemList.get(position);
            if (listItem.haveHeader) {

                // Set Header for row
                row.setViewVisibility(R.id.header_holder, View.VISIBLE);
                row.setTextViewText(R.id.widget_header_text, gettextHeader(listItem.show));
            }
            else{
                row.setViewVisibility(R.id.header_holder, View.GONE);
            }

            TVShowBase show = listItem.show;

            // Sendung TITEL
            row.setTextViewText(R.id.app_widget_name_current_content, show.getShowName());

            // Zeigt  BESCHREIBUNG
            if (show.getShowDescription() != null && !show.getShowDescription().isEmpty()) {
                row.setTextViewText(R.id.app_widget_content_description, show.getShowDescription());
                row.setViewVisibility(R.id.app_widget_divider_2, View.VISIBLE);
                row.setViewVisibility(R.id.app_widget_content_description, View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the space of the missing description, so rows
                // keep the same layout.
                row.setViewVisibility(R.id.app_widget_divider_2, View.INVISIBLE);
                row.setViewVisibility(R.id.app_widget_content_description, View.INVISIBLE);
            }

            // Watchlist BOOKMARK
            if (show.isToWatch()) {
                row.setViewVisibility(R.id.app_widget_watchlist, View.VISIBLE);
            } else {
                row.setViewVisibility(R.id.app_widget_watchlist, View.GONE);
            }

            // PROTIPP
            if(show instanceof TVShowBase && show.isProTipp()){
                // A day tip also has the pro-tip flag here; its icon overwrites the pro-tip icon
                // just set.
                row.setImageViewResource(R.id.app_widget_is_Pro_Tipp, R.drawable.protipp_listview);

                if(show.isTagesTipp()){
                    row.setImageViewResource(R.id.app_widget_is_Pro_Tipp, R.drawable.tagestipp_pp);
                }

                row.setViewVisibility(R.id.app_widget_is_Pro_Tipp, View.VISIBLE);
            }
            else{
                row.setViewVisibility(R.id.app_widget_is_Pro_Tipp, View.INVISIBLE);
            }
            if(show.getGenre() != null){
                row.setTextViewText(R.id.app_widget_content_type, show.getGenre());
            }
            // Anbieter
            if(show.getShowProvider() != null) {
                row.setTextViewText(R.id.app_widget_name_content_provider_short, show.getShowProvider().getStreamProviderShort());
            }

            SoftReference<Bitmap> bmpSoft = null;

            // teaser Bild
            if(show.getTeaserURL() != null) {
                // doInBackground is called directly, not through execute, so the download and crop
                // run on the calling thread and the bitmap is ready before the row is returned.
                Bitmap src = new LoadImageTask(row).doInBackground(UrlConstants.BASE_URL_IMAGE_STRETCHED+show.getTeaserURL());
                if(src != null) {
                    row.setImageViewBitmap(R.id.app_widget_teaserImage, src);
                }
                else{
                    // Versuchen Sie, das lokale Bild zu erhalten
                    bmpSoft = getBitmapLocal(position);
                    if (bmpSoft != null && bmpSoft.get() != null) {
                        row.setImageViewBitmap(R.id.app_widget_teaserImage, bmpSoft.get());
                    }
                    else{
                        row.setImageViewBitmap(R.id.app_widget_teaserImage, null);
                    }
                }
            }
            else {
                // Versuchen Sie, das lokale Bild zu erhalten
                bmpSoft = getBitmapLocal(position);
                if (bmpSoft != null && bmpSoft.get() != null) {
                    row.setImageViewBitmap(R.id.app_widget_teaserImage, bmpSoft.get());
                } else {
                    row.setImageViewBitmap(R.id.app_widget_teaserImage, null);
                }
            }

            // Timing
            if (show.getShowStatus() != null) {

                Date start = show.getShowStatus();
                if (targetFormat != null && start != null) {
                    row.setTextViewText(R.id.app_widget_status_current_content_start, targetFormat.format(start));

                    // End time
                    Date end = new Date(start.getTime() + (show.getDuration() * 60000));
                    row.setTextViewText(R.id.app_widget_status_current_content_end, targetFormat.format(end));
                }
            }

            // Next, we set a fill-intent which will be used to fill-in the pending intent template
            // which is set on the collection view.
            Intent fillInIntent = new Intent();
            // The fill-in extras merge into the collection's pending intent template; the show's
            // server ID goes in as a string under "watchShowID". Only the teaser image reacts to
            // clicks.
            Bundle bundle = new Bundle();
            bundle.putString("watchShowID", ""+show.getShowServerID());
            fillInIntent.putExtras(bundle);
            row.setOnClickFillInIntent(R.id.app_widget_teaserImage, fillInIntent);
            return row;
        }
        return null;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // IDs are list positions, so an ID names whatever show sits at that position after the
        // latest rebuild.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    /**
     * Rebuilds listItemList in stages: collect shows per the saved setting, keep those on known
     * channels, drop repeated server IDs, sort, then flag day headers. It also recreates
     * targetFormat, which getViewAt needs for start and end times.
     */
    private void populateListItem() {
        listItemList.clear();

        // Geteilte Parameter
        targetFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        ArrayList<TVShowBase> todaysshows = new ArrayList<>();


        // Laden Sie die Optionen Anzeigen / Nicht sendungen für das Widget
        String shows = TVProAppWidgetConfigure.loadTitlePref(context, appWidgetId);
        if(shows != null) {
            String[] widgetTitleOptions = shows.split("##");

            // Any string that doesn't split into exactly two parts adds no shows, leaving the
            // widget empty.
            if (widgetTitleOptions.length == 2) {

                // Watch liste
                if (Boolean.parseBoolean(widgetTitleOptions[0])) {
                    ArrayList<TVShowBase> _tmpWatchlistShows = getWatchListShows();
                    if (_tmpWatchlistShows != null && !_tmpWatchlistShows.isEmpty()) {
                        for (TVShowBase tmp : _tmpWatchlistShows) {
                            if (TVProDateTimeUtil.isShowValid(tmp)) {
                                todaysshows.add(tmp);
                            }
                        }
                    }
                }

                // ProTipps
                if (Boolean.parseBoolean(widgetTitleOptions[1])) {
                    Calendar startToday = Calendar.getInstance();
                    // Ab 5 Uhr morgens…
                    if (startToday.get(Calendar.HOUR_OF_DAY) >= 5) {

                        startToday.set(Calendar.HOUR_OF_DAY, 5);
                        startToday.set(Calendar.MINUTE, 5);

                        Calendar endToday = Calendar.getInstance();
                        endToday.add(Calendar.DAY_OF_YEAR, 1);
                        endToday.set(Calendar.HOUR_OF_DAY, 4);
                        endToday.set(Calendar.MINUTE, 45);

                        // Asks first for the tip of the day; only if that returns nothing does it
                        // load all pro tips in the window.
                        ArrayList<TVShowBase> shows_Pro_Tipp_Today = TVProDBUtil.findTippOfTheDay(this.context, "isProTipp", startToday.getTime(), endToday.getTime());
                        if (shows_Pro_Tipp_Today != null && !shows_Pro_Tipp_Today.isEmpty()) {
                            todaysshows.addAll(shows_Pro_Tipp_Today);
                        } else {
                            ArrayList<TVShowBase> shows_Pro_Tipp = TVProDBUtil.findTippsInRange(context, "isProTipp", startToday.getTime(), endToday.getTime());
                            if (shows_Pro_Tipp != null && !shows_Pro_Tipp.isEmpty()) {
                                todaysshows.addAll(shows_Pro_Tipp);
                            }
                        }
                    } else if (startToday.get(Calendar.HOUR_OF_DAY) < 5) {
                        startToday.set(Calendar.HOUR_OF_DAY, 4);
                        startToday.set(Calendar.MINUTE, 45);

                        Calendar endToday = Calendar.getInstance();
                        endToday.add(Calendar.DAY_OF_YEAR, -1);
                        endToday.set(Calendar.HOUR_OF_DAY, 5);
                        endToday.set(Calendar.MINUTE, 5);

                        ArrayList<TVShowBase> shows_Pro_Tipp_Today = TVProDBUtil.findTippOfTheDay(this.context, "isProTipp", endToday.getTime(), startToday.getTime());
                        if (shows_Pro_Tipp_Today != null && !shows_Pro_Tipp_Today.isEmpty()) {
                            todaysshows.addAll(shows_Pro_Tipp_Today);
                        } else {
                            ArrayList<TVShowBase> shows_Pro_Tipp = TVProDBUtil.findTippsInRange(context, "isProTipp", endToday.getTime(), startToday.getTime());
                            if (shows_Pro_Tipp != null && !shows_Pro_Tipp.isEmpty()) {
                                todaysshows.addAll(shows_Pro_Tipp);
                            }
                        }
                    }
                }
            }
        }

        // A show is kept only if its provider's server ID matches a channel ID; shows with no
        // provider or an unknown channel are dropped.
        List<Channel> channelArrayList = Channel.getChannels(context);

        ArrayList<TVShowBase> arrayListShow = new ArrayList<>();
        // Prüfen Sie die Sender-Parameter
        for(Channel ch :channelArrayList){

            // gehen Sie durch alle Programme
            for(TVShowBase show : todaysshows){

                // Shows für relevante Anbieter hinzufügen
                if(show.getShowProvider() != null && ch.getID() == show.getShowProvider().getProviderServerID()) {
                    arrayListShow.add(show);
                }
            }
        }

        // Doppelte Elemente entfernen
        arrayListShow = removeDuplicates(arrayListShow);

        // In einem Zeit bestellen
        Collections.sort(arrayListShow);

        //create simple Row
        ArrayList<SimpleListItem> simpleRows = new ArrayList<SimpleListItem>();
        // Starts at a negative key, which no start after 1970 produces, so the first show always
        // gets a header.
        long s = -223;
        boolean header = true;

        for(TVShowBase show : arrayListShow){

            // A new header starts whenever the day key differs from the previous show's. This
            // relies on the list being sorted just above, so each day's shows are adjacent.
            long dateDiff = calculateHeader(show.getShowStatus());

            if(dateDiff != s) {
                header = true;
                SimpleListItem sup = new SimpleListItem();
                sup.show = show;
                sup.haveHeader = header;
                simpleRows.add(sup);
                s = dateDiff;
            }
            else if(dateDiff == s){
                header = false;
                SimpleListItem sup = new SimpleListItem();
                sup.show = show;
                sup.haveHeader = header;
                simpleRows.add(sup);
            }
        }

        this.listItemList = simpleRows;
    }

    /**
     * The TreeSet treats shows with equal server IDs as one and keeps the first one added. Its
     * output is ordered by ascending server ID; the caller re-sorts afterwards.
     */
    private ArrayList<TVShowBase> removeDuplicates(ArrayList<TVShowBase> listArray) {

        // Set mit einem Vergleich über die Server-ID
        Set set1 = new TreeSet(new Comparator<TVShowBase>() {
            @Override
            public int compare(TVShowBase q1, TVShowBase q2) {
                // Sendungen mit unterschiedlicher ID geben einen Wert != 0 zurück (was „ungleich“ bedeutet)
                if(q1.getShowServerID() == q2.getShowServerID())
                    return 0;
                else
                    return q1.getShowServerID() < q2.getShowServerID() ? -1 : 1;
            }
        });

        // Alle Elemente des Arraylist zum Set hinzufügen
        set1.addAll(listArray);
        // toArray yields the set's shows in ascending server ID order.
        List list = Arrays.asList(set1.toArray());

        ArrayList<TVShowBase> list1 = new ArrayList<>();
        for (Object element :list) {
            list1.add((TVShowBase) element);
        }

        return list1;
    }

    /**
     * Fetches and crops a teaser bitmap for one row. getViewAt calls doInBackground directly, so
     * the work is done synchronously.
     */
    class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
        private final RemoteViews view;

        public LoadImageTask(RemoteViews view) {
            this.view = view;
        }
        @Override
        protected Bitmap doInBackground(String... params) {

            Bitmap ret = null;

            // Bildkonvertierungen
            if(this.view != null &&  context != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // The bitmap is taken from the first element of the result that getBitmap returns.
                // If it is null, the method returns null, and getViewAt then falls back to the
                // local drawable.
                Bitmap sourceCopy= (Bitmap) new TVProImage(params[0]).getBitmap(context, false, 0, 0).first;

                if(sourceCopy != null) {
                    Matrix m = new Matrix();
                    m.postScale(0.5f, 0.5f);
                    // Crops from x=10 with width minus 11, then halves both sides. If
                    // getAsDIP(100) gives 200 and the source is 600x400, 250 is below 400, so a
                    // 589x200 band from y=50 is cut and scaled to about 295x100. A shorter source
                    // is cut from (10,10) to its size minus 11 instead.
                    if (50 + TVProMiscUtil.getAsDIP(100, context) < sourceCopy.getHeight()) {
                        ret = Bitmap.createBitmap(sourceCopy, 10, 50, sourceCopy.getWidth()-11, TVProMiscUtil.getAsDIP(100, context), m, true);
                    } else
                        ret = Bitmap.createBitmap(sourceCopy, 10, 10, sourceCopy.getWidth()-11, sourceCopy.getHeight()-11, m, true);
                }
            }

            return ret;
        }
    }
}

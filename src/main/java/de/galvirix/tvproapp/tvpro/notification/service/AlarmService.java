/*
 * Posts reminder notifications for watch-listed TV shows when a scheduled alarm fires, and prunes
 * the watchlist. onHandleIntent runs on the IntentService worker thread and collects show ids from
 * the intent's "show_id" and "##"-separated "show_same_time" extras. It loads every watchlist id
 * from preferences and the database. For each collected id still on the watchlist, it removes that
 * id and calls showWatchNotificationNew if the show starts later than two minutes ago. The
 * remaining set is written back to preferences, and then the wake lock taken by
 * TVProScheduleReceiver is released.
 */
package de.galvirix.tvproapp.tvpro.notification.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;
import de.galvirix.tvproapp.tvpro.multimedia.TVProImage;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

/**
 * This Service is responsible for notifications for scheduled Shows.
 *
 */

public class AlarmService extends IntentService {

    // ----------------------- CLASS VARIABLES -----------------------

    protected Bitmap image;

    // -------------------- CONSTRUCTORS & INIT ----------------------

    public AlarmService(){
        // Android creates the service through this no-argument constructor; the name is given to
        // the IntentService worker thread.
        super("AlarmService");
    }

    public AlarmService(String name) {
        super(name);
    }

    // ------------------ START METHODS --------------------------



    /**
     * Helper method to get correct message.
     *
     * @param show
     * @param diff Minutes to show start
     * @param ct Context for string resources
     */
    private CharSequence getMessage(TVShowBase show, int diff, Context ct){
        // diff is the whole number of minutes until the start, as computed in
        // showWatchNotificationNew. A positive value is shown as diff + 1, so diff 2 (150 s ahead)
        // reads as 3 minutes. Zero covers anything from 119 s ahead to 59 s past and uses the
        // "now" text, and a negative diff gives empty text.
        if(diff > 0) {
            return String.format(ct.getResources().getString(R.string.watchlist_notification_message), Integer.toString(diff + 1), show.getShowProvider().getStreamProviderShort());
        }
        else if(diff == 0) {
            return String.format(ct.getResources().getString(R.string.watchlist_notification_message_now), show.getShowProvider().getStreamProviderShort());
        }
        else{
            return "";
        }

    }


    /**
     * Responsible for showing a notification by given show.
     *
     * @param show show to be displayed
     */
    private void showWatchNotificationNew(TVShowBase show, Context ct, Intent intent) {
        Log.d("AlarmService", "AlarmService notified 3");
        // Reset so that a bitmap from a previously handled show never carries over into this
        // notification.
        image = null;

        if(show.getTeaserURL() != null)
        {
            TVProImage pictureImage_api = new TVProImage(UrlConstants.BASE_URL_IMAGE_TABLET + show.getTeaserURL());
            // Same cache-first, unscaled download as in TVProImage.getBitmap with width 0, run
            // synchronously on the worker thread.
            image = (Bitmap)pictureImage_api.getBitmap(ct, false, 0, 0).first;
        }

        //Create Intent for Intent Queue
        final boolean soundReceived;

        soundReceived = TVProPreferenceUtil.getSharedPreference("PUSH_NOTIFICATION_SOUND", ct, true);

        final Intent intentMainActivity = new Intent(ct, TVProMainActivity.class);
        intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentMainActivity.setAction(Intent.ACTION_MAIN);

        Bundle b2 = new Bundle();
        // The server id is both the extra TVProMainActivity receives and, below, the PendingIntent
        // request code and notification id, so each show keeps one notification that a repeat
        // replaces.
        b2.putInt("watchShowID", show.getShowServerID());
        Log.e("AlarmService : ID", String.valueOf(show.getShowServerID()));
        intentMainActivity.putExtras(b2);

        final PendingIntent pIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT
            // alone.
            pIntent = PendingIntent.getActivity(ct, show.getShowServerID(), intentMainActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            pIntent = PendingIntent.getActivity(ct, show.getShowServerID(), intentMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        //Calculate minutes between show start time and now.
        DateTime date = new DateTime(show.getShowStatus());
        // The division is integer and truncates toward zero before Math.ceil runs, so 150 s ahead
        // gives 2, 30 s past gives 0 and 90 s past gives -1.
        int diff = (int) Math.ceil(Seconds.secondsBetween(new DateTime(), date).getSeconds()/60);

        // create Builder for Notification with basic configuration
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "TV_SHOW_REMINDERS")
                .setSmallIcon(R.drawable.ic_stat_notification_icon_micro)
                .setContentTitle(show.getShowName())
                .setLargeIcon(image)
                .setAutoCancel(true)
                .setWhen(show.getShowStatus().getTime())
                .setContentIntent(pIntent);

        b.setContentText(getMessage(show, diff, ct));

        // add text style to notification
        if(show.getShowDescription() != null && !show.getShowDescription().isEmpty())
        {
            // Replaces no style at first; the picture style below overrides it when an image
            // exists, moving the description to the summary line.
            final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(show.getShowDescription());
            b.setStyle(style);
        }

        // add image style to notification
        if (image != null) {
            final NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(image);

            if(show.getShowDescription() != null && !show.getShowDescription().isEmpty())
            {
                style.setSummaryText(show.getShowDescription());
            }

            b.setStyle(style);
        }


        // When no image was downloaded, the wearable background falls back to a locally stored
        // bitmap held by a SoftReference; both the reference and its bitmap may be null and are
        // checked.
        final NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
        if (image != null) {
            wearableExtender.setBackground(image);
        } else {
            final SoftReference<Bitmap> bitmapSoftReference = MultiMediaUtil.getBitmapLocal(ct, show);
            if (bitmapSoftReference!= null){
                final Bitmap bitmap = bitmapSoftReference.get();
                if (bitmap != null) {
                    wearableExtender.setBackground(bitmap);
                }
            }
        }

        b.extend(wearableExtender);

        // Build the notification
        final Notification n = b.build();

        if(soundReceived){
            // On API 26 and above the channel decides the sound; on older versions this raw
            // resource plays only when the preference is on.
            n.sound = Uri.parse("android.resource://" + ct.getPackageName() + "/" + R.raw.watchlistnotification);
        }
        // Assigning defaults replaces whatever the builder set and leaves out DEFAULT_SOUND, so on
        // older versions the sound field above alone decides, and an off preference means silence.
        n.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;

        // Get an instance of the NotificationManager service
        final NotificationManager mNotifyMgr = (NotificationManager) ct.getSystemService(NOTIFICATION_SERVICE);

        // register channel on api level 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created on every notification; an existing channel keeps its user-changed settings.
            final NotificationChannel tvshowChannel = new NotificationChannel("TV_SHOW_REMINDERS", "TV Show Reminders", NotificationManager.IMPORTANCE_HIGH);
            tvshowChannel.setDescription("TV Show Reminders");
            mNotifyMgr.createNotificationChannel(tvshowChannel);
        }

        // Builds the notification and issues it.
        mNotifyMgr.notify(show.getShowServerID(), n);
    }

    // ------------------ CALLBACKS --------------------------

    @Override
    protected void onHandleIntent(final Intent intent) {
        Log.d("AlarmService", "AlarmService notified");

        // save application context
        Context ct = this.getApplicationContext();

        //Data holder for shows to notify
        final CopyOnWriteArrayList<Integer> alarmIntBuffer = new CopyOnWriteArrayList<>();
        // Holds the shows loaded for each watchlist id, searched later by getShow.
        final ArrayList<TVShowBase> showSet = new ArrayList<>();

        //Build ArrayList with alarms (start with main alarm from intent)
        int extra = intent.getExtras().getInt("show_id");
        int same_time_extra = -1;
        String sameTimeShows = intent.getExtras().getString("show_same_time");
        final String SEPARATOR = "##";

        // -1 marks a missing main show; the notify loop skips -1 as well.
        if (extra != -1)
            alarmIntBuffer.add(extra);

        if (sameTimeShows != null && !sameTimeShows.isEmpty()) {
            // For "12##34" this adds 12 and 34 after the main id; split drops trailing empty
            // pieces, and each remaining piece must parse as an int.
            final String[] ids = sameTimeShows.split(SEPARATOR);
            if (ids.length > 0) {
                for (int i = 0 ; i < ids.length ; i++) {
                    same_time_extra = Integer.parseInt(ids[i]);
                    alarmIntBuffer.add(same_time_extra);
                }
            }
        }

        Log.d("AlarmService", "AlarmService notified 1");

        //And now add all other items from watchlist.
        final HashSet<Integer> watchItems = TVProPreferenceUtil.getIntSetPreference("TV_PRO_PREFS_WATCHITEMS", ct);

        //Create copy of the given collection to remove noti elements while iterating.
        final CopyOnWriteArrayList<Integer> alarmExtaCopy = new CopyOnWriteArrayList<>();
        TVShowBase sameTimeShow;

        if (watchItems != null && !watchItems.isEmpty()) {
            // A CopyOnWriteArrayList lets ids be removed while looping, because each loop walks a
            // snapshot taken when it starts.
            alarmExtaCopy.addAll(watchItems);

            sameTimeShow = null;

            for (Integer item : alarmExtaCopy) {
                //Creating a show set for possible same_times which uses shows for alarms
                TVShowBase show = TVProDBUtil.findAnyShowByID(ct, item);
                // An id whose show isn't found is removed here, so it is missing from the
                // watchlist written back at the end.
                if (show != null)
                    showSet.add(show);
                else if (show == null)
                    alarmExtaCopy.remove(item);

                // The show matching the main "show_id" extra becomes the reference show for the
                // same-time lookup.
                if (show != null && show.getShowServerID() == extra)
                    sameTimeShow = show;
            }

            if (sameTimeShow != null) {
                // Gets the id buffer, the loaded shows and that reference show; it runs before the
                // loop below reads the buffer, so any ids it places there are handled.
                TVProMainActivity.addSameTimeShows(alarmIntBuffer, showSet, sameTimeShow);
            }
        }

        Log.d("AlarmService", "AlarmService notified 2");
        //Now go through all given ints while intent and remove that one from watchlist. add all show ids
        //to the buffer.
        for(Integer item: alarmIntBuffer) {
            if (item != -1) {
                // Only ids still on the watchlist are handled. An empty watchlist means nothing is
                // notified. Removing the id here means a duplicate id in the buffer notifies once,
                // and the id leaves the stored watchlist whether or not a notification follows.
                if (!alarmExtaCopy.isEmpty() && alarmExtaCopy.contains(item)) {
                    alarmExtaCopy.remove(item);
                    TVShowBase show = getShow(item, showSet);
                    if (show != null) {
                        // A show that started more than two minutes ago is dropped without a
                        // notification; an alarm handled 3 minutes after the start posts nothing.
                        if(new DateTime().minusMinutes(2).isBefore(new DateTime(show.getShowStatus()))){
                            showWatchNotificationNew(show, ct, intent);
                        }
                    }
                }
            }
        }

        //Store the remaining watchlist items.
        TVProPreferenceUtil.storeIntSetPreference(new HashSet<>(alarmExtaCopy), "TV_PRO_PREFS_WATCHITEMS", ct);
        // Releases the wake lock that TVProScheduleReceiver acquired with startWakefulService for
        // this intent.
        TVProScheduleReceiver.completeWakefulIntent(intent);
    }

    /**
     * Linear search of the loaded shows; the Integer id is unboxed for the comparison, and null is
     * returned when no show has that server id.
     */
    private TVShowBase getShow(Integer id, ArrayList<TVShowBase> showSet)
    {
        for (TVShowBase show:showSet
                ) {
            if(show.getShowServerID() == id){
                return show;
            }
        }
        return null;
    }
}

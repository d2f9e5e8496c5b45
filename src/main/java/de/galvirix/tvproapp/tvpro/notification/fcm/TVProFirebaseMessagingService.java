/*
 * Turns an incoming push message into a system notification for one TV show. onMessageReceived
 * reads the message's data map as JSON. Only when its "activity" value is "openShow" does it hand
 * the message to handleTvShowNotification. That method looks the show up in the local database by
 * "showID", sets the main activity's static fields, fetches a teaser image and posts a
 * notification on the "EDITORIAL_TOPICS" channel. Tapping it opens TVProMainActivity with the show
 * id.
 */
package de.galvirix.tvproapp.tvpro.notification.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.multimedia.TVProImage;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TVProFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Reset to null at the start of each handleTvShowNotification call, then set from the
     * message's "title" value, or to "" when that value is missing.
     */
    private String title = null;
    /**
     * Set to the show's name once the show has been found, and used as the notification text.
     */
    private String body = null;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Stays null when the data can't be read or has no "activity" key, and then no
        // notification is shown.
        String trigger = null;

        // catch exception
        try {
            Map<String, String> params = remoteMessage.getData();
            // Wrapping the data map in a JSONObject makes getString throw JSONException for a
            // missing key, which the catch below turns into a log line.
            JSONObject cJSONObject = new JSONObject(params);
            Log.e("JSON_OBJECT", cJSONObject.toString());

            trigger = cJSONObject.getString("activity");
        }
        catch (Exception e) {
            Log.e("FCM ERROR", e.toString());
        }

        // handle nofication
        if ( trigger != null && trigger.equals("openShow") ) {
            handleTvShowNotification(remoteMessage);
        }
    }

    private void handleTvShowNotification(RemoteMessage notif){
        Map<String, String> params = notif.getData();
        JSONObject mJSONObject = new JSONObject(params);
        String showID = null;
        title = null;
        TVShowToday show;

        //retrive show id from json file.
        try {
            // remote message fields
            showID  = (mJSONObject.getString("showID"));
            // If "showID" is missing, the exception also skips this line and title stays null; if
            // only "title" is missing, showID is already set.
            title   = (mJSONObject.getString("title"));
        } catch (JSONException aE) {
            aE.printStackTrace();
        }

        if (title == null) {
            title = "";
        }

        if (showID == null) {
            return;
        } else {
            try {
                // A non-numeric id ends up as a null show and so in the early return below.
                show = TVProDBUtil.findShowbyID(this, Integer.parseInt(showID));
            }catch (NumberFormatException aE){
                Log.e("FCM:Invalid notif", String.valueOf(aE));
                show = null;
            }
        }

        // return if nothing loaded
        if (show == null) {
            //no show no notification
            return;
        }

        Bitmap pictureImage = null;
        // display show in application and update title
        TVProBaseActivity.updateTitle = true;

        // update main activity for prompt
        TVProMainActivity.showObject = show;
        // These static fields are set as soon as a show is found, before the image download and
        // the notification.
        TVProMainActivity.killable = true;

        if(show.getTeaserURL() != null)
        {
            TVProImage pictureImage_api = new TVProImage(UrlConstants.BASE_URL_IMAGE_TABLET + show.getTeaserURL());
            // With showOriginal false and width 0, getBitmap checks the ImageCache first and
            // otherwise downloads the whole image unscaled on this thread, within TVProImage's 15
            // s connect and 20 s read timeouts; a null bitmap leaves the notification without a
            // large icon or picture.
            pictureImage = (Bitmap) pictureImage_api.getBitmap(this, false, 0, 0).first;
        }
        body = show.getShowName();

        // create Builder for Notification with basic configuration
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "EDITORIAL_TOPICS")
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(R.drawable.ic_stat_notification_icon_micro)
                .setLargeIcon(pictureImage)
                .setAutoCancel(true);


        // add text style to notification
        if(show.getShowDescription() != null && !show.getShowDescription().isEmpty())
        {
            // Replaces the empty BigTextStyle set in the builder, so the expanded notification
            // shows the description.
            final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(show.getShowDescription());
            b.setStyle(style);
        }

        // add image style to notification
        if (pictureImage != null) {
            // A builder holds one style, so when an image was loaded this picture style replaces
            // the text style and the description moves to the summary line.
            final NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(pictureImage);

            if(show.getShowDescription() != null && !show.getShowDescription().isEmpty())
            {
                style.setSummaryText(show.getShowDescription());
            }

            b.setStyle(style);
        }

        // intent when notification is chosen
        final Intent intent = new Intent(this, TVProMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_MAIN);

        Bundle b2 = new Bundle();
        // showID was already parsed without error above, so these parseInt calls can't throw here.
        b2.putInt("watchShowID", Integer.parseInt(showID));
        intent.putExtras(b2);

        final PendingIntent pIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The show id as request code gives each show its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing one. The same id is the
            // notification id below, so a second message for a show replaces its earlier
            // notification. FLAG_IMMUTABLE exists only from API 23.
            pIntent = PendingIntent.getActivity(this, Integer.parseInt(showID), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            pIntent = PendingIntent.getActivity(this, Integer.parseInt(showID), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if(pIntent != null){
            b.setContentIntent(pIntent);
        }

        // Get an instance of the NotificationManager service
        final NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // register channel on api level 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not recreate it, so running this for
            // every message keeps the user's changed channel settings.
            final NotificationChannel editorialTopicChannel = new NotificationChannel("EDITORIAL_TOPICS", "Editorial Topics", NotificationManager.IMPORTANCE_HIGH);
            editorialTopicChannel.setDescription("Editorial Topics");
            mNotifyMgr.createNotificationChannel(editorialTopicChannel);
        }

        // Builds the notification and issues it.
        mNotifyMgr.notify(Integer.parseInt(showID), b.build());
    }
}

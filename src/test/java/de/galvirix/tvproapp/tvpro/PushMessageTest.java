/*
 * Sends two push messages as ordered broadcasts to the app, as Play services would, and runs the
 * messaging service each one starts. The first carries an unknown show ID and the second a show
 * from today's loaded list. Only the second may yield a notification, and its content intent must
 * open that show's details.
 */
package de.galvirix.tvproapp.tvpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.notification.fcm.TVProFirebaseMessagingService;

/**
 * A push message {activity: openShow, showID, title} delivered as Play services does, through the
 * messaging library's receiver to TVProFirebaseMessagingService: a stored show gets a notification
 * that opens it; an unknown one gets none.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushMessageTest {

    @Test
    public void aPushMessageForAStoredShowPostsANotificationThatOpensIt() throws Exception {
        ActivityController<TVProMainActivity> mainController = AppRunner.startApp();
        TVProMainActivity main = mainController.get();
        // Takes the first of today's shows with no other show type, so it is a stored programme
        // show.
        TVShowToday show = TVProSharedDataHolder.getInstance().getTodaysShow().stream()
                .filter(s -> s.getShowTypeOther() == null).findFirst().get();

        // The unknown ID goes first; with exactly one notification posted afterwards, it shows
        // that this push posted nothing.
        push("999999", "Unbekannt");
        push(String.valueOf(show.getShowServerID()), "Heute empfohlen");

        List<Notification> posted = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        // The notification must use the EDITORIAL_TOPICS channel, with the push title as title and
        // the show name as text.
        assertEquals("EDITORIAL_TOPICS", notification.getChannelId());
        assertEquals("Heute empfohlen", shadowOf(notification).getContentTitle());
        assertEquals(show.getShowName(), shadowOf(notification).getContentText());

        // The notification's saved intent is given to the main activity, which opens the details
        // screen for that show.
        mainController.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        AppRunner.next(main, TVProDetailsActivity.class);
        assertEquals(show.getShowServerID(), TVProMainActivity.showObject.getShowServerID());
    }

    // Play services' part: a high-priority message as an ordered broadcast to the app. Then the
    // service that the library started runs, as Android would run it.
    private static void push(String showId, String title) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The message names the app's package, is sent as a foreground broadcast, and carries the
        // sender and the openShow data fields.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("from", "tvpro@fcm.googleapis.com")
                .putExtra("activity", "openShow").putExtra("showID", showId).putExtra("title", title);
        // A one-element array lets the anonymous receiver store the result code; 0 means no result
        // yet.
        int[] result = {0};
        // Clears the started services so that getNextStartedService below returns the one this
        // push started.
        shadowOf(app).clearStartedServices();
        // The final receiver runs after the app's receivers and sees the result code they left.
        app.sendOrderedBroadcast(message, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultCode();
            }
        }, null, 0, null, null);
        AppRunner.waitFor(() -> result[0] != 0);
        // RESULT_OK means the library's receiver accepted the message.
        assertEquals(Activity.RESULT_OK, result[0]);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TVProFirebaseMessagingService.class.getName(), started.getComponent().getClassName());
        ServiceController<TVProFirebaseMessagingService> service =
                Robolectric.buildService(TVProFirebaseMessagingService.class, started).create().startCommand(0, 1);
        // Waits until the service calls stopSelf, so its work for this message is done before the
        // next push or the checks.
        AppRunner.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }
}

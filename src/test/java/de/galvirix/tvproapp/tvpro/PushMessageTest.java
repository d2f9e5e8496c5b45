package de.galvirix.tvproapp.tvpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.notification.fcm.TVProFirebaseMessagingService;

/**
 * A push message {activity: openShow, showID, title} reaching TVProFirebaseMessagingService: a
 * stored show gets a notification that opens it; an unknown one gets none.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushMessageTest {

    @Test
    public void aPushMessageForAStoredShowPostsANotificationThatOpensIt() throws Exception {
        ActivityController<TVProMainActivity> mainController = AppRunner.startApp();
        TVProMainActivity main = mainController.get();
        TVShowToday show = TVProSharedDataHolder.getInstance().getTodaysShow().stream()
                .filter(s -> s.getShowTypeOther() == null).findFirst().get();
        TVProFirebaseMessagingService service = Robolectric.buildService(TVProFirebaseMessagingService.class).create().get();

        service.onMessageReceived(message("999999", "Unbekannt"));
        service.onMessageReceived(message(String.valueOf(show.getShowServerID()), "Heute empfohlen"));

        List<Notification> posted = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("EDITORIAL_TOPICS", notification.getChannelId());
        assertEquals("Heute empfohlen", shadowOf(notification).getContentTitle());
        assertEquals(show.getShowName(), shadowOf(notification).getContentText());

        mainController.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        AppRunner.next(main, TVProDetailsActivity.class);
        assertEquals(show.getShowServerID(), TVProMainActivity.showObject.getShowServerID());
    }

    private static RemoteMessage message(String showId, String title) {
        return new RemoteMessage.Builder("tvpro@fcm.googleapis.com")
                .addData("activity", "openShow").addData("showID", showId).addData("title", title).build();
    }
}

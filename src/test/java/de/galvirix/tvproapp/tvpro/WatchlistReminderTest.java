/*
 * Sets a 5-minute reminder lead time and marks two of today's shows that start more than ten
 * minutes from now. It checks the first show's alarm time, fires that alarm, and waits for the
 * reminder notification and for the show to leave the pending watch-item set. It then checks the
 * notification's text, sound and content intent. The stored watch-item set is the state shared by
 * marking, the alarm service and the assertions.
 */
package de.galvirix.tvproapp.tvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;

/**
 * The watch-list reminder: marking shows (tvpro2://watchlist) sets alarms at their start less the
 * chosen lead time; the alarm reaches TVProScheduleReceiver, whose AlarmService posts the reminder
 * that opens the show and takes it off the pending set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchlistReminderTest {

    @Test
    public void aMarkedShowIsRemindedOfBeforeItStarts() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The lead time is stored before the app starts, so the alarms set by the marks use 5
        // minutes.
        TVProPreferenceUtil.storeStringPrefByKey("PUSH_NOTIFICATION_REMINDER", "5", app);
        ActivityController<TVProMainActivity> mainController = AppRunner.startApp();
        TVProMainActivity main = mainController.get();
        // Shows must start after now plus 10 minutes, so that start minus 5 minutes is still in
        // the future.
        long soon = System.currentTimeMillis() + 10 * 60000;
        List<TVShowToday> later = TVProSharedDataHolder.getInstance().getTodaysShow().stream()
                .filter(s -> s.getShowTypeOther() == null && s.getShowStatus().getTime() > soon)
                .sorted().collect(Collectors.toList());
        TVShowToday first = later.get(0);
        // The second show has a strictly later start, so the two reminders are at different times.
        TVShowToday second = later.stream().filter(s -> s.getShowStatus().after(first.getShowStatus())).findFirst().get();
        mark(mainController, first);
        mark(mainController, second);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Finds the alarm by the show_id extra of its PendingIntent's saved intent.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getIntExtra("show_id", 0) == first.getShowServerID()).findFirst().get();
        // The trigger is the start less the lead time: a show starting at 20:30 is reminded of at
        // 20:25.
        assertEquals(first.getShowStatus().getTime() - 5 * 60000, alarm.triggerAtTime);

        // The alarm fires: the receiver hands it to AlarmService.
        AppRunner.fireReminder(alarm.operation);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppRunner.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // Waits until the reminded show has been taken off the stored set, leaving one entry.
        AppRunner.waitFor(() -> watchItems(app).size() == 1);

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification reminder = posted.get(0);
        assertEquals(first.getShowName(), shadowOf(reminder).getContentTitle());
        // Whole minutes left, rounded down. The service computed its text a little earlier, so the
        // regex accepts minutes or minutes + 1; for example, 7.5 minutes left gives 7, and the
        // text may say 7 or 8.
        long minutes = (first.getShowStatus().getTime() - System.currentTimeMillis()) / 60000;
        String text = shadowOf(reminder).getContentText().toString();
        assertTrue(text, text.matches("Beginnt in (" + minutes + "|" + (minutes + 1) + ") Min\\. auf " + first.getShowProvider().getStreamProviderShort()));
        // The reminder sound is the app's raw watchlistnotification resource, addressed through an
        // android.resource URI.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.watchlistnotification), reminder.sound);
        // Only the second, not yet reminded show is left pending.
        assertEquals(Set.of(second.getShowServerID()), watchItems(app));

        // Tapping it opens the show.
        mainController.newIntent(shadowOf(reminder.contentIntent).getSavedIntent());
        AppRunner.next(main, TVProDetailsActivity.class);
        assertEquals(first.getShowServerID(), TVProMainActivity.showObject.getShowServerID());
    }

    private static void mark(ActivityController<TVProMainActivity> main, TVShowToday show) {
        // Marks the show through the watchlist deep link and waits until its ID is in the stored
        // set.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tvpro2://watchlist?id=" + show.getShowServerID())));
        AppRunner.waitFor(() -> watchItems(main.get()).contains(show.getShowServerID()));
    }

    private static Set<Integer> watchItems(Context context) {
        // Reads the pending watch-item IDs from the app's preferences.
        return TVProPreferenceUtil.getIntSetPreference("TV_PRO_PREFS_WATCHITEMS", context);
    }
}

/*
 * Walks the settings screens opened from the drawer and the main settings list, acting on one
 * preference per screen and checking the stored value. It covers appearance, clearing the
 * downloaded programme and the image cache, the push reminder lead time, the push topic switches,
 * and the top-channel alert screen opened directly by ID. Before the clear it loads tomorrow's
 * programme and an image, so each clear has data to remove.
 */
package de.galvirix.tvproapp.tvpro;

import static de.galvirix.tvproapp.tvpro.AppRunner.clickPreference;
import static de.galvirix.tvproapp.tvpro.AppRunner.preference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Calendar;

import de.galvirix.tvproapp.tvpro.communication.FetchProgramForXDay;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.multimedia.TVProImage;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import standin.firebase.StandInFirebaseBackend;

/**
 * The settings screens (TVProPreferenceActivity 110, 103, 102, 104, 101), opened from the drawer's
 * Settings row and the main list's rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreensTest {

    @Test
    public void settingsScreensShowTheirPreferencesAndStoreTheChoices() throws Exception {
        // Started before the app so the topic switches on the push screen have a backend to fetch
        // from.
        StandInFirebaseBackend.start();
        TVProMainActivity main = AppRunner.startApp().get();
        AppRunner.openSection(main, R.string.side_nav_item_pref);
        TVProPreferenceActivity settings = AppRunner.next(main, TVProPreferenceActivity.class).get();
        // The about row's summary shows the version and build string.
        assertEquals("Version 2.6 (Build 2680295e)", preference(settings, "main_about").getSummary());

        // Appearance: a checkbox writes its key.
        TVProPreferenceActivity appearance = openRow(settings, "main_appearance");
        // The sound checkbox starts checked (default true), so one tap turns both the preference
        // and its stored key off.
        clickPreference(appearance, "pref_appearance_sounds");
        assertFalse(TVProPreferenceUtil.getSharedPreference("APPEARANCE_SOUND_SOUNDS", main, true));
        assertFalse(((CheckBoxPreference) preference(appearance, "pref_appearance_sounds")).isChecked());

        // Downloaded data: a loaded day goes with "clear downloaded data"; the image cache empties.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 5);
        tomorrow.set(Calendar.MINUTE, 1);
        // 05:01 tomorrow falls inside tomorrow's TV day, so its programme is downloaded into the
        // upcoming-show table.
        new FetchProgramForXDay().getShowsForXDay(main, UrlConstants.GET_PROGRAMS_FOR_THE_DAY, tomorrow.getTime(), Channel.getChannels(main));
        AppRunner.waitFor(() -> upcomingCount(main) > 0);
        // SHOW_ENABLED is moved to tomorrow so the check after the clear can see it was reset to
        // DEFAULT_DATE.
        TVProMainActivity.SHOW_ENABLED = tomorrow.getTime();
        TVProPreferenceActivity data = openRow(settings, "main_downloaded_data");
        clickPreference(data, "pref_auto_download_dialog_preference");
        // Each clear asks for confirmation; confirm taps the dialog's positive button.
        confirm();
        assertEquals(0, upcomingCount(main));
        assertEquals(TVProMainActivity.DEFAULT_DATE, TVProMainActivity.SHOW_ENABLED);
        // The clear also drops the day's cached mark, not only its rows.
        assertFalse(TVProPreferenceUtil.isCached(tomorrow.getTime(), main));

        TVShowToday show = TVProSharedDataHolder.getInstance().getTodaysShow().stream().filter(s -> s.getTeaserURL() != null).findFirst().get();
        // Loading one teaser image puts at least one file in the image cache directory.
        new TVProImage(UrlConstants.BASE_URL_IMAGE_TABLET + show.getTeaserURL()).getBitmap(main, false, 0, 0);
        File cache = new File(main.getCacheDir(), "tvpro_image_cache");
        AppRunner.waitFor(() -> cache.list().length > 0);
        clickPreference(data, "pref_auto_download_clear_cache_preference");
        confirm();
        assertEquals(0, cache.list().length);

        // Push notifications: the chosen reminder lead time is saved and summarised.
        TVProPreferenceActivity push = openRow(settings, "main_push_notification");
        clickPreference(push, "pref_push_notification_reminder");
        // Picks the sixth entry of the lead-time dialog, which the next checks expect to store
        // "30".
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 5, 5);
        AppRunner.waitFor(() -> true);
        assertEquals("30", TVProPreferenceUtil.getStringPrefByKey("PUSH_NOTIFICATION_REMINDER", main));
        assertEquals(main.getString(R.string.pref_push_notification_reminder_titles_30),
                preference(push, "pref_push_notification_reminder").getSummary());

        // Its topic switches come from the remote-config defaults once the fetch from the Firebase
        // stand-in (no template) succeeds; turning one off stores its key and queues the topic
        // unsubscribe in Firebase Messaging's own store (without Play services it stays queued).
        AppRunner.waitFor(() -> preference(push, "news") != null);
        assertEquals("Tages-Tipps", preference(push, "tagestipps").getTitle());
        assertEquals("Sport", preference(push, "sport").getTitle());
        // The sport switch starts on (default true), so one tap turns it off.
        clickPreference(push, "sport");
        assertFalse(TVProPreferenceUtil.getSharedPreference("sport", main, true));
        AppRunner.waitFor(() -> main.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .getString("topic_operation_queue", "").contains("U!sport"));
        AppRunner.screenshot(push, "target/settings-push.png");

        // Top-channel alert (101): its three checkboxes; the alert one writes TOP_CHANNEL_ALERT.
        Intent intent = new Intent(main, TVProPreferenceActivity.class).putExtra("PREF_SCREEN_ID", 101);
        Activity alert = Robolectric.buildActivity(TVProPreferenceActivity.class, intent).setup().get();
        assertNotNull(preference(alert, "pref_top_channel_alert_sound"));
        assertNotNull(preference(alert, "pref_top_channel_alert_awake"));
        clickPreference(alert, "pref_top_channel_alert");
        // The alert checkbox starts off (default false), so one tap stores true.
        assertTrue(TVProPreferenceUtil.getSharedPreference("TOP_CHANNEL_ALERT", main, false));
    }

    /** Taps a row of the main settings list; in portrait it opens its own settings screen. */
    private static TVProPreferenceActivity openRow(TVProPreferenceActivity settings, String key) {
        // The new screen is the activity the settings list started next.
        clickPreference(settings, key);
        return AppRunner.next(settings, TVProPreferenceActivity.class).get();
    }

    private static long upcomingCount(Activity activity) {
        try {
            // SQLException is rethrown as an AssertionError so the count can be used inside
            // lambdas passed to waitFor.
            return TVProDBUtil.getDBHelper(activity).getTVShowUpcomingDAO().countOf();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    private static void confirm() {
        // Presses the positive button of the most recent dialog, then waits once so the work it
        // starts can run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> true);
    }
}

/*
 * Each link is handed to AppRunner.startApp, and the test checks the screen or dialog that
 * results. A show-id open reaches the show's details, and an unknown id raises a dialog. A
 * watchlist link with a title marks every show of that title, stores their ids in a preference set
 * and schedules one reminder each, and firing a reminder posts a notification under the show's id.
 * Search lands on the titles tab and magazine on the named page. A channel id leads to that
 * channel's listings, even when a show id comes with it.
 */
package de.galvirix.tvproapp.tvpro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import de.galvirix.tvproapp.tvpro.AppRunner;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProDetailsActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.fragments.ListingsChannelFragment;
import de.galvirix.tvproapp.tvpro.fragments.MagazineFragment;
import de.galvirix.tvproapp.tvpro.fragments.RealTabHost;
import de.galvirix.tvproapp.tvpro.fragments.SearchResultFragment;
import de.galvirix.tvproapp.tvpro.fragments.SearchTabFragment;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The app's links, each handed to the launcher as a link would be: every one
 * opens what URLHandler says, and a link to a show that isn't stored says so.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp", shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class DeepLinksJobTest {

    // Dismissing the dialog makes isShowing false. The next call therefore waits for a new dialog
    // instead of reading this one again.
    static List<String> dialog() {
        AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = AppRunner.texts(dialog.getWindow().getDecorView());
        dialog.dismiss();
        return texts;
    }

    @Test
    public void eachLinkOpensWhatItNames() throws Exception {
        // Today's shows are read after a plain start. The first whose provider is not virtual is
        // used for the id links, and get() throws if there is none.
        TVProMainActivity main = AppRunner.startApp().get();
        TVShowToday show = TVProSharedDataHolder.getInstance().getTodaysShow().stream()
                .filter(s -> !s.getShowProvider().isVirtual()).findFirst().get();

        main = AppRunner.startApp("tvpro2://open?id=" + show.getShowServerID()).get();
        TVProDetailsActivity details = AppRunner.next(main, TVProDetailsActivity.class).get();
        assertTrue(AppRunner.texts(details.getWindow().getDecorView()).contains(show.getShowName()));

        // The test expects id 1 to match no stored show. The controller is not needed, because
        // dialog() reads the dialog from ShadowDialog.
        AppRunner.startApp("tvpro2://open?id=1");
        assertTrue(dialog().contains(main.getString(R.string.JumpShowNotFoundAlertMessage)));
        // with a channel id as well, the watch list takes the show
        main = AppRunner.startApp("tvpro2://watchlist?id=" + show.getShowServerID() + "&channelid=103").get();
        // The added message is formatted with the show's name.
        assertTrue(dialog().contains(main.getString(R.string.dialog_show_added_msg, show.getShowName())));

        // a title that runs several times: every show is marked, kept in the watch set and reminded of
        String title = "Hinterhof Berlin";
        // Uri.encode turns the space into %20, giving title=Hinterhof%20Berlin, so the whole title
        // arrives as one query value.
        main = AppRunner.startApp("tvpro2://watchlist?title=" + Uri.encode(title)).get();
        assertTrue(dialog().contains(main.getString(R.string.dialog_show_added_msg, title)));
        // main is reassigned later, so the lambda below needs this effectively final copy.
        TVProMainActivity added = main;
        // Marking can finish after the dialog appears, so the test waits until every show found
        // under the title is flagged to watch.
        AppRunner.waitFor(() -> TVProDBUtil.searchShowsByTerm(added, title, "showName", true, 0).stream().allMatch(TVShowBase::isToWatch));
        List<Integer> marked = TVProDBUtil.searchShowsByTerm(main, title, "showName", true, 0).stream()
                .map(TVShowBase::getShowServerID).collect(Collectors.toList());
        // More than one match shows that the title link marks several shows. On failure, the
        // message lists the ids.
        assertTrue(marked.toString(), marked.size() > 1);
        assertTrue(TVProPreferenceUtil.getIntSetPreference("TV_PRO_PREFS_WATCHITEMS", main).containsAll(marked));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        for (int id : marked) {
            // For each marked id, the test finds the alarm whose saved intent carries that
            // show_id, fires its PendingIntent and waits for the notification with the same id.
            // get() throws if no alarm has that id.
            AppRunner.fireReminder(alarms.getScheduledAlarms().stream()
                    .filter(a -> shadowOf(a.operation).getSavedIntent().getIntExtra("show_id", 0) == id).findFirst().get().operation);
            AppRunner.waitFor(() -> shadowOf(notifications).getNotification(id) != null);
        }

        TVProMainActivity search = AppRunner.startApp("tvpro2://search?title=Miami").get();
        AppRunner.waitFor(() -> search.getMainContentFrag() instanceof SearchResultFragment && search.getMainContentFrag().isResumed());
        // TAB_TITLES is compared with getCurrentTab, so it is the tab's index.
        assertEquals(SearchTabFragment.TAB_TITLES, ((TabHost) search.findViewById(android.R.id.tabhost)).getCurrentTab());
        // The one-second idle lets the results fill in before their texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppRunner.texts(search.getMainContentFrag().getView()).contains("Miami Forensics"));

        main = AppRunner.startApp("tvpro2://magazine?page=Spielfilme").get();
        assertTrue(main.getMainContentFrag() instanceof MagazineFragment);
        // The page name reaches MagazineFragment through its arguments, under MAG_TAG.
        assertEquals("Spielfilme", main.getMainContentFrag().getArguments().getString(MagazineFragment.MAG_TAG));

        // the listings by channel, filtered to RTL
        TVProMainActivity channel = AppRunner.startApp("tvpro2://open?channelid=103").get();
        assertTrue(channel.getMainContentFrag() instanceof ListingsChannelFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // getWrappedList gives the plain ListView inside the sticky-header list. Only the rows
        // laid out as its children are checked.
        ListView rows = ((StickyListHeadersListView) channel.findViewById(R.id.list)).getWrappedList();
        assertTrue(rows.getChildCount() > 0);
        // NATIVE graphics mode makes Robolectric draw real pixels, so the screenshot shows the
        // rendered listing.
        AppRunner.screenshot(channel, "target/link-channel.png");
        // The test expects channel 103 to list only RTL, so every visible row's short provider
        // name must read RTL.
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertEquals("RTL", ((TextView) rows.getChildAt(i).findViewById(R.id.name_content_provider_short)).getText().toString());
        }

        // with a channel id as well, open goes to the channel
        main = AppRunner.startApp("tvpro2://open?id=" + show.getShowServerID() + "&channelid=103").get();
        assertTrue(main.getMainContentFrag() instanceof ListingsChannelFragment);
    }
}

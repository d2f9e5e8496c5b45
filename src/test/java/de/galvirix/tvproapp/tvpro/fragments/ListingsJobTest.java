/*
 * Opens the by-time, by-channel and by-genre listings in turn through the side navigation and
 * checks each one against the guide server with check. check relies on the fields guide and main,
 * which the test sets first. In the by-time list the test checks the section headers and where the
 * 20:15 and Now actions scroll. It then narrows the channel listing with the ZDF bar and the genre
 * listing with the Spielfilm bar. It also changes the type of one show object taken from the
 * by-time adapter and expects that same object to appear under the Serie bar.
 */
package de.galvirix.tvproapp.tvpro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import de.galvirix.tvproapp.tvpro.AppRunner;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.adapters.TVProStickyListAdapterBase;
import de.galvirix.tvproapp.tvpro.items.SimpleMainListItem;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import standin.programguide.ProgrammeGuide;
import standin.programguide.ProgrammeGuideServer;

/**
 * Listings: today's shows still to run on the user's channels in time order under time headers,
 * with the Now and Prime jumps; the channel and genre bars filter them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListingsJobTest {

    /**
     * Both fields are set at the start of the test; open, check, tapMenu and tapBar read them.
     */
    private ProgrammeGuideServer guide;
    private TVProMainActivity main;

    @Test
    public void theListingsShowTodaysShowsByTimeByChannelAndByGenre() throws Exception {
        guide = ProgrammeGuideServer.ensureStarted();
        main = AppRunner.startApp().get();

        // The filter s -> true leaves only the listed rule and the time window in force.
        BaseListFragment byTime = open(R.string.side_nav_item_byTime, ListingsTimeFragment.class, s -> true);
        TVProStickyListAdapterBase adapter = byTime.getAdapter();
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Set<Object> labels = new HashSet<>();
        // Each section header must equal the HH:mm start of that section's first item, and no two
        // sections may share a header, because HashSet.add returns false on a repeat.
        for (int i = 0; i < adapter.getSections().length; i++) {
            Date start = adapter.getItem(adapter.getPositionForSection(i)).getTvShow().getShowStatus();
            assertEquals(hhmm.format(start), adapter.getSections()[i]);
            assertTrue(labels.add(adapter.getSections()[i]));
        }
        // Prime: the first show at 20:15 (else the first one in the evening) is at the top.
        int prime = 0;
        // Walks backwards down to index 1, so prime ends as the lowest index starting at hour 20
        // or later; index 0 is never tested, and prime stays 0 if nothing matches.
        for (int i = adapter.getCount() - 1; i > 0; i--) {
            if (adapter.getItem(i).getTvShow().getShowStatus().getHours() >= 20) {
                prime = i;
            }
        }
        // This second pass replaces that result with the lowest index starting exactly at 20:15,
        // if there is one. Example: starts of 19:30, 20:00 and 20:15 at indices 3, 4 and 5 give 4
        // after the first pass and 5 after this one.
        for (int i = adapter.getCount() - 1; i > 0; i--) {
            Date start = adapter.getItem(i).getTvShow().getShowStatus();
            if (start.getHours() == 20 && start.getMinutes() == 15) {
                prime = i;
            }
        }
        // The sticky list wraps a plain ListView, whose first visible position shows where the
        // list has scrolled.
        ListView list = byTime.mStickyList.getWrappedList();
        // The 20:15 action must bring the prime index to the top; Now must scroll back to index 0,
        // whose start time must then be among the list's texts.
        tapMenu("20:15");
        assertEquals(prime, list.getFirstVisiblePosition());
        AppRunner.screenshot(main, "target/listings-prime.png");
        tapMenu(main.getString(R.string.actionbar_now));
        assertEquals(0, list.getFirstVisiblePosition());
        assertTrue(AppRunner.texts(list).contains(hhmm.format(adapter.getItem(0).getTvShow().getShowStatus())));

        // The channel listing must hold the same shows; tapping ZDF must then narrow it to channel
        // 102.
        open(R.string.side_nav_item_bySender, ListingsChannelFragment.class, s -> true);
        tapBar("ZDF");
        check(main.getMainContentFrag(), s -> s.channel().id() == 102);

        // a type that only holds a key is listed under that key, as the bar groups it
        TVShowBase crime = adapter.getmContent().stream().map(SimpleMainListItem::getTvShow)
                .filter(s -> "Serie".equals(s.getShowType())).reduce((a, b) -> b).get();
        // The type is changed on the adapter's own object; the Serie check below looks for that
        // object by identity, not by equality.
        crime.setShowType("Krimiserie");
        open(R.string.side_nav_item_byGenre, ListingsGenreFragment.class, s -> true);
        tapBar("Spielfilm");
        check(main.getMainContentFrag(), s -> "Spielfilm".equals(s.typ()));
        AppRunner.screenshot(main, "target/listings-genre.png");
        tapBar("Serie");
        assertTrue(((BaseListFragment) main.getMainContentFrag()).getAdapter().getmContent().stream()
                .anyMatch(item -> item.getTvShow() == crime));
    }

    /**
     * Opens a side-nav section and waits until its fragment has the given type, is resumed and has
     * at least one row. It then runs check with the filter and returns the fragment.
     */
    private BaseListFragment open(int row, Class<?> type, Predicate<ProgrammeGuide.Show> filter) {
        AppRunner.openSection(main, row);
        AppRunner.waitFor(() -> type.isInstance(main.getMainContentFrag()) && main.getMainContentFrag().isResumed()
                && ((BaseListFragment) main.getMainContentFrag()).getAdapter().getCount() > 0);
        check(main.getMainContentFrag(), filter);
        return (BaseListFragment) main.getMainContentFrag();
    }

    /**
     * The list holds, in time order, the stand-in's shows of the free channels (and the list
     * items of channel 728) that pass the filter and haven't ended.
     */
    private void check(Object fragment, Predicate<ProgrammeGuide.Show> filter) {
        // now is read once, so both time windows below are measured from the same instant.
        LocalDateTime now = LocalDateTime.now();
        List<Integer> shown = new ArrayList<>();
        long last = 0;
        for (SimpleMainListItem item : ((BaseListFragment) fragment).getAdapter().getmContent()) {
            shown.add(item.getTvShow().getShowServerID());
            // Start times must never decrease; last starts at 0, so the first item always passes.
            assertTrue(item.getTvShow().getShowStatus().getTime() >= last);
            last = item.getTvShow().getShowStatus().getTime();
        }
        for (int id : shown) {
            ProgrammeGuide.Show s = guide.show(id);
            // Each listed show must pass listed and the filter and must end after now minus five
            // minutes, which allows shows that ended up to five minutes ago.
            assertTrue(listed(s) && filter.test(s) && s.end().isAfter(now.minusMinutes(5)));
        }
        for (ProgrammeGuide.Show s : guide.shows(ProgrammeGuide.today())) {
            // In the other direction, each of today's matching shows that ends more than 30
            // seconds after now must be listed; shows ending between the two bounds may either
            // appear or not.
            if (listed(s) && filter.test(s) && s.end().isAfter(now.plusSeconds(30))) {
                assertTrue(s.title(), shown.contains(s.id()));
            }
        }
    }

    /**
     * && binds tighter than ||: a show counts if its channel is neither gold nor virtual and it
     * has no type, or if it is a channel 728 entry typed "Android Liste".
     */
    private static boolean listed(ProgrammeGuide.Show s) {
        return !s.channel().gold() && !s.channel().virtual() && s.showType() == null
                || s.channel().id() == 728 && "Android Liste".equals(s.showType());
    }

    /**
     * Finds the action-bar item by its title, clicks it and runs 100 ms of main-looper tasks, so
     * the scroll has taken place before positions are read.
     */
    private void tapMenu(String title) {
        View item = AppRunner.find(main.getWindow().getDecorView(), ActionMenuItemView.class, title);
        item.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Clicks the bar entry with this text inside the fragment's scrollView, then lets waitFor run
     * one pass.
     */
    private void tapBar(String title) {
        AppRunner.find(main.getMainContentFrag().getView().findViewById(R.id.scrollView), TextView.class, title).performClick();
        AppRunner.waitFor(() -> true);
    }
}

/*
 * Opens the listings by time, then uses the day action and the picker list to switch first to
 * tomorrow and then to the day after. For each chosen day, pickDay waits until the listings
 * fragment is resumed and the activity's static SHOW_ENABLED date matches that day. It then
 * compares the listed show ids with the guide server's shows for that day, filtered by channel and
 * type, and checks that each id is stored in the database as an upcoming show.
 */
package de.galvirix.tvproapp.tvpro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import de.galvirix.tvproapp.tvpro.AppRunner;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import standin.programguide.ProgrammeGuide;
import standin.programguide.ProgrammeGuideServer;

/**
 * Day picker: from the listings by time the user picks tomorrow, then the day
 * after; each day's programme is fetched into the database and the listings show it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class DayPickerJobTest {

    /** Picks the picker's row (1 tomorrow) and checks the listings against the stand-in's day. */
    static void pickDay(TVProMainActivity main, int row) throws Exception {
        // The today action opens the day picker, whose rows are then read from android.R.id.list.
        main.findViewById(R.id.action_today).performClick();
        SearchJobTest.screen(main);
        ListView days = main.findViewById(android.R.id.list);
        // The row index is also the day offset: row 0 is today, 1 tomorrow and 2 the day after;
        // the same value is passed as view index, position and id.
        days.performItemClick(days.getChildAt(row), row, row);
        // Example: with today a Monday, row 2 gives Wednesday, and SHOW_ENABLED must reach that
        // date before the checks run.
        LocalDate day = ProgrammeGuide.today().plusDays(row);
        // The date condition is what detects the switch on the second call, because by then the
        // fragment is already a resumed ListingsTimeFragment.
        AppRunner.waitFor(() -> main.getMainContentFrag() instanceof ListingsTimeFragment && main.getMainContentFrag().isResumed()
                && day.equals(TVProMainActivity.SHOW_ENABLED.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()));
        // && binds tighter than ||, so a show is expected if its channel is neither gold nor
        // virtual and it has no type, or if it is a channel 728 entry typed "Android Liste"; the
        // set comparison ignores order.
        Set<Integer> expected = ProgrammeGuideServer.ensureStarted().shows(day).stream()
                .filter(s -> !s.channel().gold() && !s.channel().virtual() && s.showType() == null
                        || s.channel().id() == 728 && "Android Liste".equals(s.showType()))
                .map(ProgrammeGuide.Show::id).collect(Collectors.toCollection(TreeSet::new));
        assertEquals(expected, SearchJobTest.listed((ListingsTimeFragment) main.getMainContentFrag()));
        // Each expected show must also be found in the database, so the day must have been fetched
        // and stored, not only displayed.
        for (int id : expected) {
            assertNotNull(TVProDBUtil.findUpcomingShowbyID(main, id));
        }
    }

    @Test
    public void tomorrowAndTheDayAfterAreFetchedAndListed() throws Exception {
        TVProMainActivity main = AppRunner.startApp().get();
        AppRunner.openSection(main, R.string.side_nav_item_byTime);
        pickDay(main, 1);
        SearchJobTest.screen(main);
        // After tomorrow is picked, the tomorrow label must appear somewhere in the window's
        // texts.
        assertTrue(AppRunner.texts(main.getWindow().getDecorView()).contains(main.getString(R.string.actionbar_tomorrow)));
        pickDay(main, 2);
        AppRunner.screenshot(main, "target/daypicker.png");
    }
}

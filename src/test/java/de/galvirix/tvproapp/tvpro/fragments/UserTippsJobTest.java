package de.galvirix.tvproapp.tvpro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import de.galvirix.tvproapp.tvpro.AppRunner;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.communication.WatchListUpdate;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.items.SimpleMainListItem;
import standin.programguide.ProgrammeGuide;
import standin.programguide.ProgrammeGuideServer;

/**
 * User tips: the day's most marked shows, grouped by part of the day; a free user sees the top one
 * of each part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserTippsJobTest {

    @Test
    public void aFreeUserSeesTheMostMarkedShowOfEachPartOfTheDay() throws Exception {
        ProgrammeGuideServer guide = ProgrammeGuideServer.ensureStarted();
        // Shows 0 and 1 starting from 6 up to before 12 fall in the same morning part; the prime
        // show starts from 20 up to before 22.
        ProgrammeGuide.Show morningTop = show(guide, 0, h -> h >= 6 && h < 12);
        ProgrammeGuide.Show morningOther = show(guide, 1, h -> h >= 6 && h < 12);
        ProgrammeGuide.Show prime = show(guide, 0, h -> h >= 20 && h < 22);
        // Other users mark these shows through the app's watch-list path.
        mark(morningTop, 3);
        mark(morningOther, 1);
        mark(prime, 2);

        TVProMainActivity main = AppRunner.startApp().get();
        AppRunner.openSection(main, R.string.side_nav_item_usertipps);
        // Waits until the fragment is shown and its adapter holds items before the content is
        // read.
        AppRunner.waitFor(() -> main.getMainContentFrag() instanceof UserTippsFragment
                && ((UserTippsFragment) main.getMainContentFrag()).getAdapter().getCount() > 0);

        List<Integer> shown = new ArrayList<>();
        for (SimpleMainListItem item : ((UserTippsFragment) main.getMainContentFrag()).getAdapter().getmContent()) {
            shown.add(item.getTvShow().getShowServerID());
        }
        // The order is part of the check: morning before prime time, one show each, so
        // morningOther with a count of 1 is left out while morningTop with 3 stays.
        assertEquals(List.of(morningTop.id(), prime.id()), shown);
        List<String> texts = AppRunner.texts(main.getMainContentFrag().getView());
        AppRunner.screenshot(main, "target/user-tips.png");
        // texts.toString() is the failure message, so a failing run prints what the screen showed.
        assertTrue(texts.toString(), texts.containsAll(List.of(main.getString(R.string.list_header_morning),
                morningTop.title(), main.getString(R.string.list_header_primetime), prime.title())));
        assertTrue(texts.contains(main.getString(R.string.user_tipps_header_message)));
    }

    /** The n-th show of a free channel today that starts in the hours given. */
    private static ProgrammeGuide.Show show(ProgrammeGuide guide, int n, IntPredicate hour) {
        // get() throws NoSuchElementException when fewer than n+1 shows match, so the guide must
        // offer at least two morning shows.
        return guide.shows(ProgrammeGuide.today()).stream()
                .filter(s -> !s.channel().gold() && !s.channel().virtual() && hour.test(s.start().getHour()))
                .skip(n).findFirst().get();
    }

    private static void mark(ProgrammeGuide.Show show, int times) {
        for (int i = 0; i < times; i++) {
            // Each call passes the watch-list update URL constant with the show id appended, e.g.
            // id 42 gives the constant followed by 42.
            WatchListUpdate.getInstance().incrementWatchListCount(UrlConstants.WATCHLIST_UPDATE + show.id());
        }
    }
}

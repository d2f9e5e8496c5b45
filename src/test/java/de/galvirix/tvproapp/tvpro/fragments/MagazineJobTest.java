package de.galvirix.tvproapp.tvpro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import de.galvirix.subscription.SubscriptionActivity;
import de.galvirix.tvproapp.tvpro.AppRunner;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import standin.programguide.ProgrammeGuide;
import standin.programguide.ProgrammeGuideServer;

/**
 * Magazine: the pages of the stand-in's layout as tabs, each a grid of tiles for its shows; a page
 * that isn't free sends a free user to Gold.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagazineJobTest {

    private ProgrammeGuideServer guide;
    private TVProMainActivity main;

    @Test
    public void thePagesShowTheirShowsAndAPageThatIsNotFreeAsksForGold() throws Exception {
        guide = ProgrammeGuideServer.ensureStarted();
        main = AppRunner.startApp().get();
        AppRunner.openSection(main, R.string.side_nav_item_magazine);

        // PRO TIPPS (its tab is the pro-tips image): the day's first eight tips and the ad tile.
        Set<Integer> tips = pageShows(ProgrammeGuide.Show::tipp);
        guide.shows(ProgrammeGuide.today()).stream().filter(s -> "Android Magazine Ad (2x2)".equals(s.showType()) && kept(s))
                .forEach(s -> tips.add(s.id()));
        assertTiles(tips);
        View tabs = main.getMainContentFrag().getView().findViewById(R.id.scrollView);
        assertTrue(AppRunner.texts(tabs).containsAll(List.of("Spielfilme", "Serien & Shows", "Sport & Wissen")));

        tab(tabs, "Spielfilme");
        assertTiles(pageShows(s -> "Spielfilm".equals(s.typ())));
        AppRunner.screenshot(main, "target/magazine.png");

        tab(tabs, "Sport & Wissen");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
        assertTiles(pageShows(s -> "Spielfilm".equals(s.typ())));
    }

    /**
     * The page's first eight shows of its kind today on the free channels, by start; the tiles
     * leave out those of an earlier calendar day that have ended.
     */
    private Set<Integer> pageShows(Predicate<ProgrammeGuide.Show> kind) {
        return guide.shows(ProgrammeGuide.today()).stream()
                .filter(s -> !s.channel().gold() && s.showType() == null && kind.test(s))
                .sorted(Comparator.comparing(ProgrammeGuide.Show::start)).limit(8).filter(MagazineJobTest::kept)
                .map(ProgrammeGuide.Show::id).collect(Collectors.toCollection(HashSet::new));
    }

    private static boolean kept(ProgrammeGuide.Show s) {
        LocalDateTime now = LocalDateTime.now();
        return s.end().isAfter(now) || s.start().toLocalDate().equals(now.toLocalDate());
    }

    /** The tiles of the page shown are those of the shows given. */
    private void assertTiles(Set<Integer> shows) {
        ViewGroup holder = main.getMainContentFrag().getView().findViewById(R.id.magazine_item_holder);
        AppRunner.waitFor(() -> holder.getChildCount() == shows.size());
        assertEquals(shows, Stream.iterate(0, i -> i + 1).limit(holder.getChildCount())
                .map(i -> ((TVShowBase) holder.getChildAt(i).getTag()).getShowServerID()).collect(Collectors.toSet()));
    }

    private void tab(View tabs, String title) {
        AppRunner.find(tabs, TextView.class, title).performClick();
        AppRunner.waitFor(() -> true);
    }
}

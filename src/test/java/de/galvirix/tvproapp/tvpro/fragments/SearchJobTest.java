package de.galvirix.tvproapp.tvpro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import de.galvirix.tvproapp.tvpro.AppRunner;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProDetailsActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.items.SimpleMainListItem;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.programguide.ProgrammeGuide;
import standin.programguide.ProgrammeGuideServer;

/**
 * Search: a term typed into the search field is added and searched in the
 * stored programme's titles and genres, a result opens its details, the Pro-Tipp shortcut lists
 * the tips, and edit mode removes the term again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp", shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class SearchJobTest {

    /** The ids of today's shows on the user's (free) channels that have not ended and match. */
    static Set<Integer> expected(Predicate<ProgrammeGuide.Show> match) throws Exception {
        // Shows are kept only on non-virtual, non-gold channels that end after now; the TreeSet
        // gives a sorted set, so the comparison with listed ignores list order and duplicates.
        return ProgrammeGuideServer.ensureStarted().shows(ProgrammeGuide.today()).stream()
                .filter(s -> !s.channel().virtual() && !s.channel().gold() && s.end().isAfter(LocalDateTime.now()))
                .filter(match).map(ProgrammeGuide.Show::id).collect(Collectors.toCollection(TreeSet::new));
    }

    /** The ids of the shows the result list holds. */
    static Set<Integer> listed(BaseListFragment list) {
        // Reads the adapter's content rather than the views, so rows not laid out on screen are
        // counted too.
        return list.adapter.getmContent().stream().map(i -> i.getTvShow().getShowServerID())
                .collect(Collectors.toCollection(TreeSet::new));
    }

    static ListView list(TVProMainActivity main) {
        // The sticky-header list wraps a plain ListView; row views and item clicks go through that
        // wrapped list.
        return ((StickyListHeadersListView) main.getMainContentFrag().getView().findViewById(R.id.list)).getWrappedList();
    }

    /** Taps the first shown row whose texts contain the text. */
    static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRunner.texts(list.getChildAt(i)).contains(text)) {
                // The adapter position is the child index plus the first visible position, because
                // children only cover the rows on screen; e.g. child 2 with first visible 5 is
                // position 7.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        // Throwing here keeps a missing row from silently skipping the click.
        throw new AssertionError("no row " + text);
    }

    /** Submits a term in the result screen's search field. */
    static void searchAgain(View root, String term) {
        // Walks the whole view tree depth first and submits the query on every SearchView found,
        // so no view id of the result screen is needed.
        if (root instanceof SearchView) {
            ((SearchView) root).setQuery(term, true);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            searchAgain(((ViewGroup) root).getChildAt(i), term);
        }
    }

    static SearchResultFragment results(TVProMainActivity main) {
        // Waits for both the type and the resumed state so the fragment's views and adapter exist
        // before the cast.
        AppRunner.waitFor(() -> main.getMainContentFrag() instanceof SearchResultFragment && main.getMainContentFrag().isResumed());
        return (SearchResultFragment) main.getMainContentFrag();
    }

    /** The texts the screen shows once the window has drawn. */
    static List<String> screen(TVProMainActivity main) {
        // Advances the main looper's clock by one second so posted layout and drawing work runs
        // before the texts are gathered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return AppRunner.texts(main.getMainContentFrag().getView());
    }

    @Test
    public void aTermIsSearchedInTitlesAndGenresAndRemovedInEditMode() throws Exception {
        ActivityController<TVProMainActivity> app = AppRunner.startApp();
        TVProMainActivity main = app.get();
        AppRunner.openSection(main, R.string.side_nav_item_search);
        // These three default terms are expected on a fresh start and again at the end, after
        // Krimi is removed.
        assertTrue(screen(main).containsAll(List.of("Tatort", "Fußball", "Dokumentation")));

        ((SearchView) main.findViewById(R.id.search_search_view)).setQuery("Krimi", true);
        SearchResultFragment found = results(main);
        // Lowercasing title and genre makes the match case-insensitive, so "Krimi" in a genre and
        // "krimi" in a title both count.
        Set<Integer> krimi = expected(s -> (s.title() + " " + s.genre()).toLowerCase().contains("krimi"));
        assertFalse(krimi.isEmpty());
        assertEquals(krimi, listed(found));
        // a term that finds nothing takes the last results off the list
        searchAgain(main.getWindow().getDecorView(), "Zzyzx");
        // Zzyzx is taken as a term no show matches; the empty message must appear and the wrapped
        // list must hold no children.
        AppRunner.waitFor(() -> main.findViewById(R.id.search_list_empty_message).getVisibility() == View.VISIBLE);
        screen(main);
        assertEquals(0, list(main).getChildCount());
        searchAgain(main.getWindow().getDecorView(), "Krimi");
        // Waiting for children ensures the rows are laid out before the today header is checked
        // and a row is tapped.
        AppRunner.waitFor(() -> list(main).getChildCount() > 0);
        assertTrue(screen(main).contains(main.getString(R.string.actionbar_today)));
        AppRunner.screenshot(main, "target/search-results.png");
        // The first adapter item's name is looked for among the shown rows; tapRow throws if it is
        // not on screen.
        SimpleMainListItem first = found.adapter.getItem(0);
        tapRow(list(main), first.getTvShow().getShowName());
        // The details activity reached through AppRunner.next after the tap must show the tapped
        // show's name.
        TVProDetailsActivity details = AppRunner.next(main, TVProDetailsActivity.class).get();
        assertTrue(AppRunner.texts(details.getWindow().getDecorView()).contains(first.getTvShow().getShowName()));

        main.onBackPressed();
        AppRunner.waitFor(() -> main.getMainContentFrag() instanceof SearchFragment && main.getMainContentFrag().isResumed());
        assertTrue(screen(main).contains("Krimi"));
        // Child 1 at position 1 is taken as the Pro-Tipp shortcut row of the term list.
        list(main).performItemClick(list(main).getChildAt(1), 1, 1); // the Pro-Tipp shortcut
        // Tips that are not day tips are expected; with none today the empty message is awaited
        // instead, and the null check keeps that wait from throwing before the view is found.
        Set<Integer> tips = expected(s -> s.tipp() && !s.tagesTipp());
        if (tips.isEmpty()) {
            AppRunner.waitFor(() -> main.findViewById(R.id.search_list_empty_message) != null
                    && main.findViewById(R.id.search_list_empty_message).getVisibility() == View.VISIBLE);
        } else {
            assertEquals(tips, listed(results(main)));
        }

        main.onBackPressed();
        AppRunner.waitFor(() -> main.getMainContentFrag() instanceof SearchFragment && main.getMainContentFrag().isResumed());
        // The action view toggles edit mode: this click enters it so the remove buttons can be
        // clicked, the later click leaves it.
        main.findViewById(R.id.action_search_View).performClick();
        screen(main);
        for (int i = 0; i < list(main).getChildCount(); i++) {
            if (AppRunner.texts(list(main).getChildAt(i)).contains("Krimi")) {
                list(main).getChildAt(i).findViewById(R.id.search_item_remove_button).performClick();
            }
        }
        main.findViewById(R.id.action_search_View).performClick();
        // Leaving and reopening the section rebuilds the term list, so the checks read the stored
        // terms rather than the edited rows.
        AppRunner.openSection(main, R.string.side_nav_item_recommend);
        AppRunner.openSection(main, R.string.side_nav_item_search);
        AppRunner.screenshot(main, "target/search-terms.png");
        assertFalse(screen(main).contains("Krimi"));
        assertTrue(screen(main).containsAll(List.of("Tatort", "Fußball", "Dokumentation")));

        // the screen turns while a search runs: the old screen's search ends quietly and the new
        // screen shows the results; so too for a search from the results
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTasks now queue on the paused executor, so the search started next stays pending
        // until runAll, across the recreate.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ((SearchView) main.findViewById(R.id.search_search_view)).setQuery("Krimi", true);
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating the activity while the task is queued stands for a screen turn; the old
        // screen's task only runs after its activity was replaced.
        TVProMainActivity turned = app.recreate().get();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // The new activity's result fragment must hold the same Krimi ids computed earlier.
        assertEquals(krimi, listed(results(turned)));
        searchAgain(turned.getWindow().getDecorView(), "Zzyzx");
        shadowOf(Looper.getMainLooper()).idle();
        app.recreate();
        background.runAll();
        // Passing null puts back the default executor before the final idle drains the main
        // looper.
        ShadowPausedAsyncTask.overrideExecutor(null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

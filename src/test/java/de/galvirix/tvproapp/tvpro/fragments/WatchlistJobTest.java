package de.galvirix.tvproapp.tvpro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import de.galvirix.tvproapp.tvpro.AppRunner;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProDetailsActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import standin.programguide.ProgrammeGuideServer;

/**
 * Watch list: a show marked in its details appears in the watch list under its
 * day, its mark is counted on the server once however often it is toggled, and a long press
 * takes it off the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp", shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class WatchlistJobTest {

    @Test
    public void aShowMarkedInItsDetailsIsListedCountedOnceAndRemovedByALongPress() throws Exception {
        ProgrammeGuideServer server = ProgrammeGuideServer.ensureStarted();
        TVProMainActivity main = AppRunner.startApp().get();
        AppRunner.openSection(main, R.string.side_nav_item_search);
        // The night programme runs till 05:00, the end of the TV day: it is on the list all day.
        ((SearchView) main.findViewById(R.id.search_search_view)).setQuery("Nachtprogramm", true);
        SearchResultFragment results = SearchJobTest.results(main);
        // The first result is used; the search must yield at least one Nachtprogramm show.
        TVShowBase show = results.adapter.getItem(0).getTvShow();
        int id = show.getShowServerID();
        SearchJobTest.tapRow(SearchJobTest.list(main), show.getShowName());
        TVProDetailsActivity details = AppRunner.next(main, TVProDetailsActivity.class).get();

        View mark = details.findViewById(R.id.action_add_watchslit);
        mark.performClick();
        // Waits for both the server count and the database flag, since the first click is expected
        // to change each of them.
        AppRunner.waitFor(() -> server.watchCount(id) == 1 && TVProDBUtil.findShowbyID(main, id).isToWatch());
        mark.performClick();
        AppRunner.waitFor(() -> !TVProDBUtil.findShowbyID(main, id).isToWatch());
        // After on, off and on the flag is set again, while the count asserted below must still be
        // 1.
        mark.performClick();
        AppRunner.waitFor(() -> TVProDBUtil.findShowbyID(main, id).isToWatch());
        details.finish();

        AppRunner.openSection(main, R.string.side_nav_item_watchlist);
        List<String> shown = SearchJobTest.screen(main);
        AppRunner.screenshot(main, "target/watchlist.png");
        assertTrue(shown.containsAll(List.of(main.getString(R.string.actionbar_today), "Nachtprogramm")));
        assertEquals(1, server.watchCount(id));

        ListView list = SearchJobTest.list(main);
        // The long-click listener is called directly with child 0 and position 0, the only show on
        // the list.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // The list message becoming visible shows the list is empty; the removal must leave the
        // server count at 1.
        AppRunner.waitFor(() -> main.findViewById(R.id.list_message).getVisibility() == View.VISIBLE);
        assertTrue(SearchJobTest.screen(main).contains(main.getString(R.string.watchlist_empty_en)));
        assertFalse(TVProDBUtil.findShowbyID(main, id).isToWatch());
        assertEquals(1, server.watchCount(id));
    }
}

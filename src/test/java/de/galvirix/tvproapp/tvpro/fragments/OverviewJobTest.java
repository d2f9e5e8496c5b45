package de.galvirix.tvproapp.tvpro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import de.galvirix.tvproapp.tvpro.AppRunner;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProDetailsActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.gridview.GridCustomRelativeLayout;
import standin.programguide.ProgrammeGuide;
import standin.programguide.ProgrammeGuideServer;

/**
 * Grid overview: one column per channel over the TV day, the now-line across the shows running
 * now; tapping a show opens its details.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverviewJobTest {

    @Test
    public void theGridShowsEachChannelsDayWithTheNowLineAndATapOpensTheDetails() throws Exception {
        ProgrammeGuideServer guide = ProgrammeGuideServer.ensureStarted();
        ActivityController<TVProMainActivity> app = AppRunner.startApp();
        TVProMainActivity main = app.get();
        AppRunner.openSection(main, R.string.side_nav_item_overview);
        AppRunner.waitFor(() -> main.getMainContentFrag() instanceof OverviewFragment
                && main.findViewById(R.id.scrollViewContentHolder) != null
                && ((ViewGroup) main.findViewById(R.id.scrollViewContentHolder)).getChildCount() == 10
                && ((ViewGroup) ((ViewGroup) main.findViewById(R.id.scrollViewContentHolder)).getChildAt(0)).getChildCount() > 0);
        // Leaving the app and coming back keeps one column per channel.
        app.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, ((ViewGroup) main.findViewById(R.id.scrollViewContentHolder)).getChildCount());
        // Now scrolls the grid and the time column to the now-line.
        AppRunner.find(main.getWindow().getDecorView(), ActionMenuItemView.class, main.getString(R.string.actionbar_now)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View content = main.findViewById(R.id.scrollViewContent);
        float line = main.findViewById(R.id.timeline_now_line).getY();
        assertTrue(content.getScrollY() < line && line < content.getScrollY() + content.getHeight());
        assertEquals(content.getScrollY(), main.findViewById(R.id.scrollViewVertical).getScrollY());

        // The first column holds channel 101's shows of the day (those of an earlier calendar day
        // only while they run), below a hidden spacer down to the first one's start.
        LocalDateTime now = LocalDateTime.now();
        List<ProgrammeGuide.Show> day = guide.shows(ProgrammeGuide.today(), 101).stream()
                .filter(s -> s.end().isAfter(now) || s.start().toLocalDate().equals(now.toLocalDate())).toList();
        ViewGroup column = (ViewGroup) ((ViewGroup) main.findViewById(R.id.scrollViewContentHolder)).getChildAt(0);
        List<View> cells = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < column.getChildCount(); i++) {
            if (column.getChildAt(i).getVisibility() == View.VISIBLE) {
                cells.add(column.getChildAt(i));
                titles.add(((TextView) column.getChildAt(i).findViewById(R.id.gridview_name_current_content)).getText().toString());
            }
        }
        assertEquals(day.stream().map(ProgrammeGuide.Show::title).toList(), titles);
        // A prime-time show (20:15) gives its genre once, in the coloured label.
        for (ProgrammeGuide.Show prime : day.stream().filter(s -> s.start().getHour() == 20 && s.start().getMinute() == 15).toList()) {
            View primeCell = cells.get(day.indexOf(prime));
            assertEquals(View.VISIBLE, primeCell.findViewById(R.id.gridview_detail_content_genre).getVisibility());
            assertEquals(View.GONE, primeCell.findViewById(R.id.gridview_alternate_detail_content_genre).getVisibility());
        }

        // The now-line crosses the cell of the show running now (while the day's column starts at
        // 05:00, i.e. before midnight).
        ProgrammeGuide.Show show = day.stream().filter(s -> s.end().isAfter(now)).findFirst().get();
        View cell = cells.get(day.indexOf(show));
        assertTrue(cell instanceof GridCustomRelativeLayout);
        if (now.toLocalDate().equals(ProgrammeGuide.today())) {
            assertTrue(cell.getTop() + " " + line + " " + cell.getBottom(), cell.getTop() <= line && line <= cell.getBottom() + 2);
        }
        AppRunner.screenshot(main, "target/overview.png");

        cell.performClick();
        assertEquals(show.id(), TVProMainActivity.showObject.getShowServerID());
        TVProDetailsActivity details = AppRunner.next(main, TVProDetailsActivity.class).get();
        AppRunner.waitFor(() -> AppRunner.texts(details.getWindow().getDecorView()).contains(show.title()));
    }
}

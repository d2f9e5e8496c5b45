/*
 * Drives the Add-channels screen from the drawer and checks each change in the SORTED_CHANNELS
 * preference and in Channel.getChannels right after the tap. All steps share one
 * TVProPrefFragActivity, and their order matters: the ARTE tick makes the ten channels that the
 * Gold, drag and numbering checks count on. Closing the screen at the end must load ARTE's shows
 * into the database.
 */
package de.galvirix.tvproapp.tvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.TabHost;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.stream.Collectors;

import de.galvirix.subscription.SubscriptionActivity;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.programguide.ProgrammeGuide;
import standin.programguide.ProgrammeGuideServer;

/**
 * Add channels (TVProPrefFragActivity 111 from the drawer): the All tab lists the stand-in's
 * channels and filters them; a tick saves at once; a Gold channel asks for Gold; My channels are
 * dragged into order and numbered; leaving loads the new channels' shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddChannelsTest {

    @Test
    public void channelsAreAddedOrderedAndNumbered() throws Exception {
        // The user's channels so far: the free ones without ARTE (110).
        TVProPreferenceUtil.storeStringPrefByKey("SORTED_CHANNELS", "101;102;103;104;105;106;107;108;109;", RuntimeEnvironment.getApplication());
        TVProMainActivity main = AppRunner.startApp().get();
        // The id of ARTE's first show today on the programme-guide server marks whether its shows
        // have been loaded.
        int arteShow = ProgrammeGuideServer.ensureStarted().shows(ProgrammeGuide.today(), 110).get(0).id();
        // The splash loads only the user's channels, and 110 is not among them yet.
        assertNull(TVProDBUtil.findShowbyID(main, arteShow));

        AppRunner.openSection(main, R.string.side_nav_item_add_channels);
        ActivityController<TVProPrefFragActivity> controller = AppRunner.next(main, TVProPrefFragActivity.class);
        TVProPrefFragActivity screen = controller.get();
        StickyListHeadersListView all = screen.findViewById(R.id.AllChannelsList);
        // The All tab lists every channel the server offers (twelve), not just the user's nine.
        assertEquals(12, all.getAdapter().getCount());
        ((SearchView) screen.findViewById(R.id.SearchChannelsTextfield)).setQuery("sat", false);
        // The query matches anywhere in the name and ignores case: "sat" hits both "3SAT" and
        // "SAT.1", in the adapter's order.
        assertEquals(List.of("3SAT", "SAT.1"), names(all.getAdapter()));
        ((SearchView) screen.findViewById(R.id.SearchChannelsTextfield)).setQuery("", false);

        // The row is built fresh from the adapter, and one click on its checkbox saves the channel
        // with no confirm step.
        row(all.getAdapter(), "ARTE", all).findViewById(R.id.Checkbox).performClick();
        // ARTE is appended after the nine saved channels, so it sits at index 9.
        assertEquals(110, Channel.getChannels(main).get(9).getID());
        assertTrue(TVProPreferenceUtil.getStringPrefByKey("SORTED_CHANNELS", main).endsWith("109;110;"));

        CheckBox gold = row(all.getAdapter(), "SKYCIN", all).findViewById(R.id.Checkbox);
        gold.performClick();
        // Without Gold the tick is taken back and the subscription screen opens, so the count
        // stays at ten.
        assertFalse(gold.isChecked());
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(10, Channel.getChannels(main).size());

        ((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        DragSortListView my = screen.findViewById(R.id.MyChannelsList);
        // Dragging row 0 to 2 turns 101, 102, 103 into 102, 103, 101.
        my.moveItem(0, 2);
        assertEquals(List.of(102, 103, 101), Channel.getChannels(main).subList(0, 3).stream().map(Channel::getID).collect(Collectors.toList()));
        // A channel unticked here stays out when the rows are dragged again.
        my.getAdapter().getView(8, null, my).findViewById(R.id.Checkbox).performClick();
        // The rows are now 102, 103, 101, 104…110, so the click on row 8 unticked 109; moving row
        // 1 to 2 then gives 102, 101, 103, and 109 stays out.
        my.moveItem(1, 2);
        assertEquals(List.of(102, 101, 103, 104, 105, 106, 107, 108, 110), Channel.getChannels(main).stream().map(Channel::getID).collect(Collectors.toList()));

        // After confirmation, renumbering gives each channel its position from 1, so the third one
        // gets 3.
        screen.findViewById(R.id.AutoRenumberButton).performClick();
        confirm();
        assertEquals(1, Channel.getChannels(main).get(0).getNumber());
        assertEquals(3, Channel.getChannels(main).get(2).getNumber());
        Menu menu = shadowOf(screen).getOptionsMenu();
        // After confirmation, the first options item clears the numbers back to -1.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        confirm();
        assertEquals(-1, Channel.getChannels(main).get(0).getNumber());

        // Destroying the screen starts the loading of the new channels' shows, and waitFor polls
        // the database until ARTE's show arrives.
        controller.pause().stop().destroy();
        AppRunner.waitFor(() -> TVProDBUtil.findShowbyID(main, arteShow) != null);
    }

    /**
     * Collects the channel names in adapter order, which also reflects the current filter; row
     * relies on this to find a position.
     */
    private static List<String> names(ListAdapter adapter) {
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Channel) adapter.getItem(i)).getName());
        }
        return names;
    }

    private static View row(ListAdapter adapter, String name, StickyListHeadersListView list) {
        int i = names(adapter).indexOf(name);
        // The row is built with the wrapped inner ListView as its parent, the list that
        // StickyListHeadersListView holds.
        return adapter.getView(i, null, list.getWrappedList());
    }

    private static void confirm() {
        // Taps OK on the newest dialog, then idles the main looper so the work that the button
        // posts runs before the asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> true);
    }
}

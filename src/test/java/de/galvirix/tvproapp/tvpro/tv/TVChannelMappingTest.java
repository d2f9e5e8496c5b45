package de.galvirix.tvproapp.tvpro.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.galvirix.tv.control.util.TVChannel;
import de.galvirix.tvproapp.Settings;
import de.galvirix.tvproapp.tvpro.AppRunner;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProPrefFragActivity;
import de.galvirix.tvproapp.tvpro.customviews.dialog.CustomResetTVChannelDialog;
import de.galvirix.tvproapp.tvpro.fragments.settings.ConfiTVChannelsFragment;
import de.galvirix.tvproapp.tvpro.items.Channel;
import standin.tv.StandInTVs;

/**
 * A TV's channel setup: its channels are matched to the app's by name and their numbers
 * taken; one is remapped by hand; the numbering is reset and the TV deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class TVChannelMappingTest {

    private TVProPrefFragActivity select;
    /**
     * Holds the channel setup's list view of the latest TV; null only before the first pass.
     */
    private ListView list;

    @Test
    public void theTVsChannelsMapByNameAndByHand() throws Exception {
        StandInTVs tvs = StandInTVs.startAll();
        select = TVRemote.openSelectTV(TVRemote.startAppOnWifi().get()).get();
        FragmentManager fm = select.getSupportFragmentManager();
        List<Channel> channels = Channel.getChannels(select);
        // Each entry is a TV name and its pin; null passes no pin to the pairing.
        String[][] tvsAndPins = {{"Samsung 2013", null}, {"Philips Android TV", null},
                {"LG webOS", tvs.lgWebOS.pin()}, {"LG NetCast", tvs.lgNetCast.pin()}};
        for (String[] tv : tvsAndPins) {
            // From the second TV on, the previous setup is popped and the wait ensures the device
            // list is back before pairing.
            if (list != null) {
                fm.popBackStack();
                AppRunner.waitFor(() -> select.findViewById(R.id.foundDeviceList) != null);
            }
            TVRemote.pair(select, tv[0], tv[1]);
            // Read after pairing, so it is the uuid of the TV just paired, whose setup is opened
            // next.
            String uuid = Settings.getSharedInstance(null).getMainTVUUID();
            // tapping the main TV opens its channel setup
            TVRemote.tap(select.findViewById(R.id.myDeviceList), tv[0]);
            AppRunner.waitFor(() -> fm.findFragmentById(R.id.content_frame) instanceof ConfiTVChannelsFragment);
            View setup = fm.findFragmentById(R.id.content_frame).getView();
            list = setup.findViewById(R.id.listView);

            // numbering reset: no channel has a number or a TV channel
            TVRemote.row(list, "Sendernummern zurücksetzen").findViewById(R.id.tvnumberingReset).performClick();
            // A number of -1 and the no-name text mark an unmapped channel; the mapping saved for
            // the uuid must be empty as well.
            AppRunner.waitFor(() -> channels.stream().allMatch(c -> c.getNumber() == -1
                    && shows(c.getName(), select.getString(R.string.text_channel_noname))));
            assertTrue(savedMapping(uuid).isEmpty());

            // by name; RTL2 ("RTL ZWEI") is nearest to "RTL HD"
            setup.findViewById(R.id.tvAutoChannelMap).performClick();
            // Every channel but 108 must get its id minus 100 as number and show CHANNELS entry id
            // minus 101, e.g. id 110 gets number 10 and entry 9; 108, RTL2, is instead checked to
            // show RTL HD.
            AppRunner.waitFor(() -> shows("RTL2", "RTL HD") && channels.stream().allMatch(c -> c.getID() == 108
                    || c.getNumber() == c.getID() - 100 && shows(c.getName(), StandInTVs.CHANNELS.get(c.getID() - 101))));
        }
        // After the loop this is the uuid of the last paired TV, LG NetCast.
        String uuid = Settings.getSharedInstance(null).getMainTVUUID();

        // by hand: RTL2 gets "RTL II HD", number 8
        TVRemote.tap(list, "RTL2");
        AppRunner.waitFor(() -> fm.findFragmentByTag("channelDialog") instanceof CustomResetTVChannelDialog);
        ListView choices = ((CustomResetTVChannelDialog) fm.findFragmentByTag("channelDialog")).getDialog()
                .findViewById(R.id.channel_listview);
        TVRemote.row(choices, "RTL II HD").findViewById(R.id.check).performClick();
        AppRunner.waitFor(() -> shows("RTL2", "RTL II HD"));
        // The saved mapping entry whose app channel has id 108 must carry major number 8.
        assertEquals(8, savedMapping(uuid).entrySet().stream().filter(e -> e.getKey().getID() == 108).findFirst().get()
                .getValue().majorNumber);

        // delete the TV: back in Select-TV, another TV is the main one
        TVRemote.row(list, "Fernseher entfernen").findViewById(R.id.tvdelete).performClick();
        AppRunner.waitFor(() -> select.findViewById(R.id.myDeviceList) != null);
        assertFalse(Settings.getSharedInstance(null).getMyDevices().contains(uuid));
        // Four TVs were paired and one deleted, leaving three, and the main TV uuid must point at
        // one of them.
        assertEquals(3, Settings.getSharedInstance(null).getMyDevices().size());
        assertTrue(Settings.getSharedInstance(null).getMyDevices().contains(Settings.getSharedInstance(null).getMainTVUUID()));
        assertTrue(savedMapping(uuid).isEmpty());
    }

    private boolean shows(String channel, String tvChannel) {
        View row = TVRemote.row(list, channel);
        // Returns false for a missing row instead of throwing, so it can serve as a wait
        // condition.
        return row != null && AppRunner.texts(row).contains(tvChannel);
    }

    private Map<Channel, TVChannel> savedMapping(String uuid) {
        // Passes the app's non-virtual channels so the mapping stored for the uuid is resolved
        // against them.
        return Settings.getSharedInstance(null).getLastMapping(uuid, new ArrayList<>(Channel.getAllNonVirtualChannels(select)));
    }
}

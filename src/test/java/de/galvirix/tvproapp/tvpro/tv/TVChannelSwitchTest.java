package de.galvirix.tvproapp.tvpro.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import de.galvirix.subscription.SubscriptionActivity;
import de.galvirix.tv.control.Manager;
import de.galvirix.tv.control.devices.LGWebOSDevice;
import de.galvirix.tv.control.util.TVChannel;
import de.galvirix.tvproapp.Settings;
import de.galvirix.tvproapp.tvpro.AppRunner;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.TVProPrefFragActivity;
import de.galvirix.tvproapp.tvpro.adapters.LiveRatingAdapter;
import de.galvirix.tvproapp.tvpro.fragments.settings.ConfiTVChannelsFragment;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.items.SimpleRatingListItem;
import standin.tv.StandInTV;
import standin.tv.StandInTVs;

/**
 * On the channel-switch screen a tapped channel's number and the volume buttons reach
 * the main TV.
 */
@RunWith(RobolectricTestRunner.class)
public class TVChannelSwitchTest {

    private TVProMainActivity main;
    private TVProPrefFragActivity select;
    private ListView rows;

    @Test
    public void theChannelsNumberAndTheVolumeReachTheMainTV() throws Exception {
        StandInTVs tvs = StandInTVs.startAll();
        tvs.samsung2009.answerPrompt(true);
        tvs.samsungTizen.answerPrompt(true);
        ActivityController<TVProMainActivity> app = TVRemote.startAppOnWifi();
        main = app.get();
        View screen = TVRemote.openChannelSwitch(main).getView();
        rows = screen.findViewById(R.id.list);
        AppRunner.waitFor(() -> position(110) >= 0);

        // unpaid: the Gold prompt
        tapArte();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        TVRemote.setGold(true);
        // no TV yet: the dialog leads to Select-TV
        tapForDialog(R.string.SettingsZapWithTVProNOTV).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.pause();
        ActivityController<TVProPrefFragActivity> settings = AppRunner.next(main, TVProPrefFragActivity.class);
        select = settings.get();
        TVRemote.pair(select, "Panasonic Viera", null);
        settings.pause();
        app.resume();
        // its channels have no numbers yet
        tapForDialog(R.string.ChannelHasNoNumberDialogTitle);
        // unpaid, the volume buttons bring the Gold prompt too
        TVRemote.setGold(false);
        screen.findViewById(R.id.volUp).performClick();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        TVRemote.setGold(true);

        // each TV: the user pairs it in Select-TV (it becomes the main TV), has its channels
        // numbered there, comes back, taps ARTE, the tenth channel, and the volume buttons
        Object[][] tvsPinsAndLists = {{"Panasonic Viera", tvs.panasonic, null, false},
                {"Samsung 2009", tvs.samsung2009, null, false}, {"Samsung Tizen", tvs.samsungTizen, null, false},
                {"Sony Bravia IRCC", tvs.sonyIRCC, null, false}, {"Samsung 2013", tvs.samsung2013, null, false},
                {"LG NetCast", tvs.lgNetCast, tvs.lgNetCast.pin(), false}, {"Philips Android TV", tvs.philips, null, true},
                {"LG webOS", tvs.lgWebOS, tvs.lgWebOS.pin(), true}};
        for (Object[] tv : tvsPinsAndLists) {
            app.pause();
            settings.resume();
            if (TVRemote.row(select.findViewById(R.id.myDeviceList), (String) tv[0]) == null) {
                TVRemote.pair(select, (String) tv[0], (String) tv[2]);
            }
            numberChannels((String) tv[0], (Boolean) tv[3]);
            Map<Channel, TVChannel> before = Channel.mapping;
            settings.pause();
            app.resume();
            // the switch screen reloads the main TV's mapping
            AppRunner.waitFor(() -> Channel.mapping != before);
            tapArte();
            StandInTV standIn = (StandInTV) tv[1];
            AppRunner.waitFor(() -> standIn.channel() == 10);
            if (standIn == tvs.samsung2013) {
                // its driver cannot change the volume
                assertEquals(View.GONE, screen.findViewById(R.id.volController).getVisibility());
                continue;
            }
            // each press once the last one has reached the TV
            int volume = standIn.volume();
            screen.findViewById(R.id.volUp).performClick();
            AppRunner.waitFor(() -> standIn.volume() == volume + 1);
            screen.findViewById(R.id.volUp).performClick();
            AppRunner.waitFor(() -> standIn.volume() == volume + 2);
            screen.findViewById(R.id.volDown).performClick();
            AppRunner.waitFor(() -> standIn.volume() == volume + 1);
            screen.findViewById(R.id.VolMute).performClick();
            AppRunner.waitFor(standIn::muted);
        }

        // the TV search off and on builds the drivers anew: the webOS one registers with the
        // stored key, so the volume still reaches the TV
        app.pause();
        settings.resume();
        Switch search = select.findViewById(R.id.MainSwitch);
        search.setChecked(false);
        search.setChecked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppRunner.waitFor(() -> Manager.getSharedInstance().getAvailableDevices().stream().anyMatch(d -> d instanceof LGWebOSDevice));
        settings.pause();
        app.resume();
        int volume = tvs.lgWebOS.volume();
        screen.findViewById(R.id.volUp).performClick();
        AppRunner.waitFor(() -> tvs.lgWebOS.volume() == volume + 1);
    }

    /**
     * The TV's channel setup numbers the channels: by the TV's names, or 1..n for a TV without a
     * list; a TV that sends its list on pairing is mapped by then.
     */
    private void numberChannels(String name, boolean mappedOnPairing) {
        String uuid = Settings.getSharedInstance(null).getMainTVUUID();
        if (!mappedOnPairing) {
            FragmentManager fm = select.getSupportFragmentManager();
            TVRemote.tap(select.findViewById(R.id.myDeviceList), name);
            AppRunner.waitFor(() -> fm.findFragmentById(R.id.content_frame) instanceof ConfiTVChannelsFragment);
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            fm.findFragmentById(R.id.content_frame).getView().findViewById(R.id.tvAutoChannelMap).performClick();
            if (ShadowAlertDialog.getLatestAlertDialog() != before) {
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            AppRunner.waitFor(() -> !mapping(uuid).isEmpty());
            fm.popBackStack();
        }
        AppRunner.waitFor(() -> !mapping(uuid).isEmpty() && select.findViewById(R.id.myDeviceList) != null);
    }

    private Map<Channel, TVChannel> mapping(String uuid) {
        return Settings.getSharedInstance(null).getLastMapping(uuid, new ArrayList<>(Channel.getAllNonVirtualChannels(select)));
    }

    /** Taps the row of ARTE (110), the tenth channel of the user's list. */
    private void tapArte() {
        int position = position(110);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
    }

    private int position(int channel) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            SimpleRatingListItem row = ((LiveRatingAdapter) rows.getAdapter()).getItem(i);
            if (row != null && row.channel != null && row.channel.getID() == channel) {
                return i;
            }
        }
        return -1;
    }

    private AlertDialog tapForDialog(int title) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tapArte();
        assertEquals(main.getString(title), TVRemote.nextDialogTitle(before));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}

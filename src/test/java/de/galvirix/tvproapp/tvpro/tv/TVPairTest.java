/*
 * Pairs each of the nine found TVs in turn and checks the path each driver takes. Four pair at
 * once. Two first raise a needed-authorization dialog and then wait for the TV's user, and the
 * first of these is refused once. Both LG drivers need the PIN the TV shows. The Scalar driver
 * always ends in the failed-authorization dialog.
 */
package de.galvirix.tvproapp.tvpro.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.galvirix.tvproapp.Settings;
import de.galvirix.tvproapp.tvpro.AppRunner;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProPrefFragActivity;
import standin.tv.StandInTV;
import standin.tv.StandInTVs;

/** Pairing each driver's TV from Select-TV's list of found TVs. */
@RunWith(RobolectricTestRunner.class)
public class TVPairTest {

    /**
     * Both fields are set at the start of the test method, before the helpers pair and
     * tapForDialog read them.
     */
    private TVProPrefFragActivity select;
    private ListView found;

    @Test
    public void eachTVPairsAtOnceAfterItsPromptOrWithItsPin() throws Exception {
        // Kept so the test can reach each TV's prompt, answer, PIN and USN. startAppOnWifi calls
        // startAll as well.
        StandInTVs tvs = StandInTVs.startAll();
        select = TVRemote.openSelectTV(TVRemote.startAppOnWifi().get()).get();
        found = select.findViewById(R.id.foundDeviceList);
        // Every row must be listed before the first tap, because tap throws an AssertionError when
        // it finds no row with the name.
        AppRunner.waitFor(() -> found.getAdapter().getCount() == 9);

        // granted at once
        pair("Samsung 2013", tvs.samsung2013, null);
        pair("Panasonic Viera", tvs.panasonic, null);
        pair("Sony Bravia IRCC", tvs.sonyIRCC, null);
        // the TV asks its user, who refuses first
        assertEquals(select.getString(R.string.SettingsZapWithTVProAuthNeededTitle), tapForDialog("Samsung 2009"));
        // The first tap made the TV prompt its user. Refusing the prompt turns the next tap into
        // the denied dialog instead of the needed one.
        assertTrue(tvs.samsung2009.prompted());
        tvs.samsung2009.answerPrompt(false);
        assertEquals(select.getString(R.string.SettingsZapWithTVProAuthDeniedTitle), tapForDialog("Samsung 2009"));
        // The answer is given before pair taps again, so this time the tap completes the pairing.
        tvs.samsung2009.answerPrompt(true);
        pair("Samsung 2009", tvs.samsung2009, null);
        assertEquals(select.getString(R.string.SettingsZapWithTVProAuthNeededTitle), tapForDialog("Samsung Tizen"));
        tvs.samsungTizen.answerPrompt(true);
        pair("Samsung Tizen", tvs.samsungTizen, null);
        // the Scalar driver never authorizes
        assertEquals(select.getString(R.string.SettingsZapWithTVProAuthFailedTitle), tapForDialog("Sony Bravia Scalar"));
        // the user types the PIN the TV shows
        pair("LG NetCast", tvs.lgNetCast, tvs.lgNetCast.pin());
        pair("LG webOS", tvs.lgWebOS, tvs.lgWebOS.pin());
        pair("Philips Android TV", tvs.philips, null);
        // Eight TVs: the nine found ones minus the Scalar TV, which never authorizes.
        assertEquals(8, ((ListView) select.findViewById(R.id.myDeviceList)).getAdapter().getCount());
    }

    private String tapForDialog(String name) {
        // The dialog shown before the tap is kept, so nextDialogTitle waits for one raised by this
        // tap rather than returning an older dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        TVRemote.tap(found, name);
        return TVRemote.nextDialogTitle(before);
    }

    private void pair(String name, StandInTV tv, String pin) {
        TVRemote.pair(select, name, pin);
        // A paired TV must leave the found list. The main-TV setting then holds its USN with the
        // __SSDP__: prefix.
        assertNull(TVRemote.row(found, name));
        assertEquals("__SSDP__:" + tv.usn(), Settings.getSharedInstance(null).getMainTVUUID());
    }
}

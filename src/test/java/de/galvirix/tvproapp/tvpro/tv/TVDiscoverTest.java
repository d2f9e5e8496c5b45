/*
 * Checks that the switch on Select-TV turns the TV feature off and on, and that turning it on
 * fills the found-device list with one row for each TV that StandInTVs starts. Each row shows the
 * driver's name and then the model name.
 */
package de.galvirix.tvproapp.tvpro.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.galvirix.tvproapp.Settings;
import de.galvirix.tvproapp.tvpro.AppRunner;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProPrefFragActivity;

/** Switching the TV feature on in Select-TV lists the TVs found over SSDP. */
@RunWith(RobolectricTestRunner.class)
public class TVDiscoverTest {

    @Test
    public void switchingTheFeatureOnListsTheTVsByNameAndModel() throws Exception {
        TVProPrefFragActivity select = TVRemote.openSelectTV(TVRemote.startAppOnWifi().get()).get();
        Switch feature = select.findViewById(R.id.MainSwitch);
        ListView found = select.findViewById(R.id.foundDeviceList);
        // One click has to leave the feature off, so the assertion holds only if the switch starts
        // on. While the feature is off, the list is GONE.
        feature.performClick();
        assertFalse(Settings.getSharedInstance(null).tvFeatureIsEnabled());
        assertEquals(View.GONE, found.getVisibility());

        feature.performClick();
        // Runs the work posted to Robolectric's paused main looper within the next second, so it
        // happens before the wait on the adapter starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Nine rows, one for each TV StandInTVs provides.
        AppRunner.waitFor(() -> found.getAdapter().getCount() == 9);
        assertTrue(Settings.getSharedInstance(null).tvFeatureIsEnabled());
        assertEquals(View.VISIBLE, found.getVisibility());
        List<List<String>> rows = new ArrayList<>();
        // A null convertView makes getView build a fresh row for each position, and
        // AppRunner.texts reads that row's texts.
        for (int i = 0; i < found.getAdapter().getCount(); i++) {
            rows.add(AppRunner.texts(found.getAdapter().getView(i, null, found)));
        }
        // assertEquals on lists checks order as well, so the adapter must list the drivers
        // alphabetically by name, from LG NetCast to Sony Bravia Scalar.
        assertEquals(Arrays.asList(Arrays.asList("LG NetCast", "NetCast Stand-in"), Arrays.asList("LG webOS", "webOS TV Stand-in"),
                Arrays.asList("Panasonic Viera", "Viera Stand-in"), Arrays.asList("Philips Android TV", "Android TV Stand-in"),
                Arrays.asList("Samsung 2009", "Samsung TV 2009"), Arrays.asList("Samsung 2013", "Samsung TV 2013"),
                Arrays.asList("Samsung Tizen", "Samsung TV Tizen"), Arrays.asList("Sony Bravia IRCC", "Bravia IRCC Stand-in"),
                Arrays.asList("Sony Bravia Scalar", "Bravia Scalar Stand-in")), rows);
    }
}

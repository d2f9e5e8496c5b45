/*
 * Checks that ServiceDiscoverer reports a TV it finds through its SSDP reply and reports the same
 * service as expired after a byebye. The listener pushes each event and service pair into a queue,
 * and await drains that queue until the wanted USN shows up with the wanted kind of event. The
 * finally block stops monitoring and announces the TV alive again, so the TVs from StandInTVs are
 * back in their first state.
 */
package de.galvirix.ssdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.galvirix.tv.control.Manager;
import standin.tv.PanasonicTV;
import standin.tv.StandInTVs;

@RunWith(RobolectricTestRunner.class)
public class ServiceDiscovererTest {

    /**
     * Each poll waits up to 10 s; events for other USNs or of the other kind are consumed and
     * skipped. Null comes back only after 10 s with no event at all, so a steady stream of
     * unrelated events keeps the loop going.
     */
    private static Service await(BlockingQueue<Object[]> events, String usn, boolean expired) throws InterruptedException {
        Object[] event;
        while ((event = events.poll(10, TimeUnit.SECONDS)) != null) {
            Service service = (Service) event[1];
            // With expired true only an Expired event matches; with false any other event kind
            // does.
            if (service.getUsnURI().equals(usn) && (event[0] == ServiceDiscoverer.Event.Expired) == expired)
                return service;
        }
        return null;
    }

    @Test
    public void findsATVByItsReplyAndDropsItOnByebye() throws Exception {
        StandInTVs tvs = StandInTVs.startAll();
        BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
        Manager.getSharedInstance(); // sets up the search targets the discoverer uses
        ServiceDiscoverer discoverer = new ServiceDiscoverer();
        // Each event is queued as a two-element array of event and service, which await casts
        // back.
        discoverer.addEventListner((event, service) -> events.add(new Object[] {event, service}));
        discoverer.startMonitoring();
        try {
            Service found = await(events, tvs.panasonic.usn(), false);
            assertNotNull(found);
            assertEquals(PanasonicTV.TYPE, found.getServiceTypeURI());
            assertEquals(tvs.panasonic.location(), found.getLocation());

            tvs.ssdp.byebye(tvs.panasonic);
            // The expired event carries a service equal to the one that was found.
            assertEquals(found, await(events, tvs.panasonic.usn(), true));
        } finally {
            discoverer.stopMonitoring();
            // The alive announcement runs even when an assertion fails, so the TV is advertised
            // again.
            tvs.ssdp.alive(tvs.panasonic);
        }
    }
}

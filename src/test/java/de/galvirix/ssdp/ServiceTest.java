/*
 * Tests Service.fetchDescription against a StandInTV that serves the given text as the device
 * description: the device fields are read from the XML, and text that is not XML is refused with a
 * SAXException. fetch builds a Service for the TV's location with a fixed USN and device type and
 * an expiry 60 s ahead. The TV is closed by try-with-resources once the description has been
 * fetched or the fetch has thrown.
 */
package de.galvirix.ssdp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

import java.util.Date;

import standin.tv.StandInTV;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    private static ServiceDescription fetch(String description) throws Exception {
        // Port 0 is passed, and location() gives the address the Service then fetches from.
        try (StandInTV tv = new StandInTV("127.0.0.1", 0, description)) {
            Service service = new Service(tv.location(), "uuid:tv-1::upnp:rootdevice",
                    "urn:schemas-upnp-org:device:MediaRenderer:1", new Date(System.currentTimeMillis() + 60000));
            return service.fetchDescription();
        }
    }

    @Test
    public void fetchDescriptionReadsTheDevice() throws Exception {
        ServiceDescription description = fetch("<?xml version=\"1.0\"?><root><device>"
                + "<friendlyName>Living room</friendlyName><modelName>UE40</modelName>"
                + "<manufacturer>Samsung Electronics</manufacturer></device></root>");
        // The fields come from the device element of the root.
        assertEquals("Living room", description.getFriendlyName());
        assertEquals("UE40", description.getModelName());
        assertEquals("Samsung Electronics", description.getManufacturer());
    }

    /**
     * The parse error reaches the caller unwrapped, so the test can expect SAXException itself.
     */
    @Test(expected = SAXException.class)
    public void aDescriptionThatIsNotXmlIsRefused() throws Exception {
        fetch("no xml here");
    }
}

// Stand-in for a Sony Bravia TV with the ScalarWebAPI service (SSDP type urn:schemas-sony-com:
// service:ScalarWebAPI:1). The app's driver for it makes no requests, so it only serves its
// description.
package standin.tv;

import java.io.IOException;

public class SonyScalarTV extends StandInTV {
    public static final String TYPE = "urn:schemas-sony-com:service:ScalarWebAPI:1";

    public SonyScalarTV(String host, String name) throws IOException {
        super(host, 0, TYPE, "standin-sony-scalar", deviceDescription("urn:schemas-upnp-org:device:MediaRenderer:1",
                name, "Sony Corporation", "Bravia Scalar Stand-in", "standin-sony-scalar",
                "<serviceList><service><serviceType>" + TYPE + "</serviceType></service></serviceList>"));
    }
}

// Stand-in for the TVs on a home network: one TV per protocol the app's drivers speak, each on its
// own loopback address (the app keeps one driver per host) with its protocol's own ports, and the
// SSDP responder that announces them. startAll() starts them once per JVM (class loader).
//
//   127.0.0.2   Samsung 2009     TCP 55000
//   127.0.0.3   Samsung 2013     SOAP at the description's controlURL, binary channel list
//   127.0.0.4   Samsung Tizen    WebSocket 8001
//   127.0.0.5   Panasonic        SOAP X_SendKey
//   127.0.0.6   Sony IRCC        SOAP X_SendIRCC at the description URL
//   127.0.0.7   Sony Scalar      description only
//   127.0.0.8   LG NetCast       ROAP/UDAP on 8080 (PIN pairing)
//   127.0.0.9   LG webOS         WebSocket 3000 (PIN pairing)
//   127.0.0.10  Philips          UPnP on 49153/49154
package standin.tv;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class StandInTVs {
    /**
     * The channels of the TVs that list theirs (numbered from 1): named like the programme guide's
     * channels (101..112) with the TVs' " HD", plus three the guide does not have.
     */
    public static final List<String> CHANNELS = Collections.unmodifiableList(Arrays.asList(
            "Das Erste HD", "ZDF HD", "RTL HD", "SAT.1 HD", "ProSieben HD", "VOX HD", "kabel eins HD",
            "RTL II HD", "3sat HD", "arte HD", "phoenix HD", "KiKA HD", "Sport1", "n-tv", "Tele 5"));

    private static StandInTVs running;

    public final SSDPResponder ssdp;
    public final Samsung2009TV samsung2009;
    public final Samsung2013TV samsung2013;
    public final SamsungTizenTV samsungTizen;
    public final PanasonicTV panasonic;
    public final SonyIRCCTV sonyIRCC;
    public final SonyScalarTV sonyScalar;
    public final LGNetCastTV lgNetCast;
    public final LGWebOSTV lgWebOS;
    public final PhilipsTV philips;

    private StandInTVs() throws IOException {
        ssdp = new SSDPResponder();
        samsung2009 = new Samsung2009TV("127.0.0.2", "Samsung 2009");
        samsung2013 = new Samsung2013TV("127.0.0.3", "Samsung 2013", CHANNELS);
        samsungTizen = new SamsungTizenTV("127.0.0.4", "Samsung Tizen");
        panasonic = new PanasonicTV("127.0.0.5", "Panasonic Viera");
        sonyIRCC = new SonyIRCCTV("127.0.0.6", "Sony Bravia IRCC");
        sonyScalar = new SonyScalarTV("127.0.0.7", "Sony Bravia Scalar");
        lgNetCast = new LGNetCastTV("127.0.0.8", "LG NetCast", CHANNELS);
        lgWebOS = new LGWebOSTV("127.0.0.9", "LG webOS", CHANNELS);
        philips = new PhilipsTV("127.0.0.10", "Philips Android TV", CHANNELS);
        for (StandInTV tv : all()) {
            ssdp.alive(tv);
        }
    }

    /** Starts the responder and every stand-in TV, or returns those already running. */
    public static synchronized StandInTVs startAll() throws IOException {
        if (running == null) {
            running = new StandInTVs();
        }
        return running;
    }

    public List<StandInTV> all() {
        return Arrays.asList(samsung2009, samsung2013, samsungTizen, panasonic, sonyIRCC, sonyScalar,
                lgNetCast, lgWebOS, philips);
    }
}

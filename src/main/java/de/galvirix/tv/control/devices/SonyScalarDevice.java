/*
 * Driver shell for a TV that offers the Sony ScalarWebAPI service. The constructor applies the
 * same checks as the IRCC driver, with null arguments raising NullPointerException and any other
 * service type raising IllegalArgumentException. After that, the driver only returns the service,
 * UUID, host and friendly name. Every capability check returns false, every mapping method returns
 * null, the authorisation status is always Undecided, and the channel and volume commands return
 * without sending anything. Callers must check canChangeVolume and canMapChannelNumbers before
 * relying on this driver.
 */
package de.galvirix.tv.control.devices;

import de.galvirix.ssdp.Service;
import de.galvirix.tv.control.DeviceDriver;
import de.galvirix.tv.control.SSDPDeviceDriver;
import de.galvirix.tv.control.util.TVChannel;
import de.galvirix.tvproapp.tvpro.items.Channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * Sony Device supporting Sony's new proprietary protocol
 *
 */
public final class SonyScalarDevice implements SSDPDeviceDriver {

    /**
     * Matched by exact equality, so a different version suffix is rejected.
     */
    public static final String SONY_SCALARDEVICE_SERVICE_TYPE = "urn:schemas-sony-com:service:ScalarWebAPI:1";

    private final String _uuid;
    private final Service _service;
    private final TVServer _tvServer;

    /**
     * Unlike the IRCC driver, this constructor declares no SAXException because it never reads the
     * description XML.
     */
    public SonyScalarDevice(Service service, String uuid) {
        if (service == null) {
            throw new NullPointerException("`service` must not be null!");
        }
        if (uuid == null) {
            throw new NullPointerException("`uuid` must not be null!");
        }

        _uuid = uuid;
        _service = service;

        String serviceType = service.getServiceTypeURI();

        if (serviceType.equals(SONY_SCALARDEVICE_SERVICE_TYPE)) {
            _tvServer = new TVServer(service, uuid);
        } else {
            throw new IllegalArgumentException("service type not supported: " + serviceType);
        }
    }

    @Override
    public Service getService() {
        return _service;
    }

    @Override
    public String getUUID() {
        return _uuid;
    }

    @Override
    public String getHost() {
        // Dereferences the service location directly, so a service without a location throws here.
        return _service.getLocation().getHost();
    }

    @Override
    public String getDisplayName() {
        return _service.getDescription().getFriendlyName();
    }

    @Override
    public AuthStatus getAuthStatus() throws IOException {
        // No request is made, so this value does not reflect the TV's real state.
        return AuthStatus.Undecided;
    }

    @Override
    public void switchToChannel(Channel channel) throws NotAuthorizedException, IOException {
    }

    @Override
    public boolean canChangeVolume() {
        return false;
    }

    @Override
    public void changeVolume(VolumeCommandEnum volume) throws NotAuthorizedException, IOException {
        return;
    }

    @Override
    public boolean canMapChannelNumbers() {
        return false;
    }

    @Override
    public Map<Channel, TVChannel> mapChannelNumbers(List<Channel> iChannels) throws NotAuthorizedException, IOException {
        return null;
    }

    @Override
    public void reset() {
    }

    @Override
    public void fetchChannelMapping() {
    }

    @Override
    public Map<String, TVChannel> getRawChannels() {
        return null;
    }

    @Override
    public boolean replaces(DeviceDriver theOtherDevice) {
        return false;
    }

    @Override
    public Map<Channel, TVChannel> reloadLastMapping(
            ArrayList<Channel> channels) {
        return null;
    }

    @Override
    public void handleCallBack(CallBack callBack, String payload) {

    }

    /*
     *
     * TVServer hierarchy container
     *
     */

    private class TVServer {

        /**
         * Takes the service and UUID but does nothing with them.
         */
        public TVServer(Service service, String TVServerPassword)
        {

        }



    }
}

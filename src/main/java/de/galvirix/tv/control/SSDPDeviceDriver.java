/*
 * Adds access to the SSDP Service a driver was built from.
 */
package de.galvirix.tv.control;

import de.galvirix.ssdp.Service;

public interface SSDPDeviceDriver extends DeviceDriver {
    public Service getService();
}

/*
 * Tracks the TV drivers found on the local network and notifies registered listeners whenever that
 * set changes. setActive(true) starts SSDP monitoring when Wi-Fi is connected and passes saved
 * devices from Settings to the discoverer. For each new service event, initDriver starts a thread
 * that fetches the device description, picks a driver class from the service type URI, the
 * manufacturer and description tags, and registers it through addDriver. Drivers are indexed both
 * by an __SSDP__-prefixed UUID and by host, with both maps guarded by the _devicesByUUID lock.
 * Expiry events remove drivers, and deactivation stops discovery and empties both maps.
 */
package de.galvirix.tv.control;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;

import de.galvirix.ssdp.Service;
import de.galvirix.ssdp.ServiceDescription;
import de.galvirix.ssdp.ServiceDiscoverer;
import de.galvirix.tv.control.devices.LGNetCastDevice;
import de.galvirix.tv.control.devices.LGWebOSDevice;
import de.galvirix.tv.control.devices.Panasonic;
import de.galvirix.tv.control.devices.PhilipsAndroidDevice;
import de.galvirix.tv.control.devices.Samsung2009;
import de.galvirix.tv.control.devices.Samsung2013;
import de.galvirix.tv.control.devices.SamsungTizen;
import de.galvirix.tv.control.devices.SonyIRCCDevice;
import de.galvirix.tv.control.devices.SonyScalarDevice;
import de.galvirix.tvproapp.Settings;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class Manager {
	// singleton stuff

	private static Manager SharedInstance;
	/**
	 * Created and filled with device and service type URNs on the first getSharedInstance call;
	 * later calls skip this because of the null check.
	 */
	public static ArrayList<String> deviceArray;

	/**
	 * Synchronized on the class, so the list and the instance are each built once even when
	 * callers race.
	 */
	public static synchronized Manager getSharedInstance() {
		if (deviceArray == null) {
			deviceArray = new ArrayList<String>();
			deviceArray
					.add("urn:samsung.com:device:RemoteControlReceiver:1");
			deviceArray.add("urn:samsung.com:device:MainTVServer2:1");
			deviceArray
					.add("urn:samsung.com:service:MultiScreenService:1");
			deviceArray
					.add("urn:panasonic-com:service:p00NetworkControl:1");
			deviceArray.add("urn:schemas-upnp-org:device:Basic:1");
			deviceArray
					.add("urn:schemas-upnp-org:device:MediaRenderer:1");
			deviceArray.add("urn:schemas-sony-com:service:ScalarWebAPI:1");
			deviceArray.add("urn:schemas-sony-com:service:IRCC:1");
			deviceArray
					.add("urn:schemas-upnp-org:device:MediaRenderer:1");
			deviceArray.add("urn:schemas-upnp-org:device:MediaServer:3");
		}

		if (Manager.SharedInstance == null) {
			Manager.SharedInstance = new Manager();
		}
		return Manager.SharedInstance;
	}

	// actual members
	private final Set<EventListener> _listeners = new HashSet<EventListener>(4);

	/**
	 * Kept in step with _devicesByHost; every access to either map in this class, except the clear
	 * on deactivation, locks _devicesByUUID.
	 */
	private final Map<String, DeviceDriver> _devicesByUUID = new HashMap<String, DeviceDriver>(
			4);

	private final Map<String, DeviceDriver> _devicesByHost = new HashMap<String, DeviceDriver>(
			4);
	/**
	 * Only stored and handed back; no method in this class calls into it.
	 */
	private Callback callBack;

	/**
	 * setActive writes the new value before activeChanged runs. activeChanged sets it back to
	 * false when discoverer setup throws.
	 */
	private boolean _active;

	private ServiceDiscoverer _ssdpDiscoverer;

	private ServiceDiscoverer.EventListener _ssdpListener;

	private Manager() {

	}

	public Callback getCallBack() {
		return this.callBack;
	}

	public void setCallBack(final Callback callBackNew) {
		this.callBack = callBackNew;
	}

	/**
	 * Listeners run while the listener lock is held, so add and remove calls from other threads
	 * wait until the round of notifications ends.
	 */
	private void informAllListeners() {
		synchronized (this._listeners) {
			for (final EventListener listener : this._listeners) {

				listener.avaiableTVDevicesDidChange();
			}
		}
	}

	/**
	 * Example: if a driver for some host arrives while another driver already sits under that
	 * host, new.replaces(old) decides the outcome. True removes the old driver by its own UUID and
	 * host, then stores the new one under both keys. False returns early, so listeners are not
	 * notified.
	 */
	private void addDriver(final DeviceDriver driver) {
		final String host = driver.getHost();
		final String uuid = driver.getUUID();

		synchronized (this._devicesByUUID) {
			final DeviceDriver oldDriver = this._devicesByHost.get(host);
			if (oldDriver != null) {
				if (driver.replaces(oldDriver)) {
					this._devicesByUUID.remove(oldDriver.getUUID());
					this._devicesByHost.remove(oldDriver.getHost());
				} else {
					return;
				}
			}
			this._devicesByUUID.put(uuid, driver);
			this._devicesByHost.put(host, driver);
		}
		this.informAllListeners();
	}

	/**
	 * Reads Wi-Fi state through TVProMainActivity.context, which must already be set.
	 */
	private synchronized void activeChanged() {
		final ConnectivityManager cm = (ConnectivityManager) TVProMainActivity.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo ni = cm
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Deactivation always proceeds. Activation starts discovery only when Wi-Fi info exists
		// and reports connected; otherwise nothing starts, yet _active stays true, so another
		// setActive(true) does nothing until setActive(false) is called.
		if (!this._active || ni != null && ni.isConnected()) {
			if (this._active) {
				try {
					this._ssdpDiscoverer = new de.galvirix.ssdp.ServiceDiscoverer();
					this._ssdpListener = new de.galvirix.ssdp.ServiceDiscoverer.EventListener() {
						public void onSSDPServiceEvent(
								final de.galvirix.ssdp.ServiceDiscoverer.Event event,
								final Service serv) {
							// The prefix set here is the one stripped with substring(9) for saved
							// devices below, since "__SSDP__:" is nine characters.
							final String uuid = "__SSDP__:"
									+ serv.getUsnURI();
							// On expiry the driver is removed under its UUID and its host, taken
							// from the service location. Listeners are notified only if something
							// was actually removed.
							if (event == de.galvirix.ssdp.ServiceDiscoverer.Event.Expired) {
								final boolean change;
								synchronized (Manager.this._devicesByUUID) {
									change = Manager.this._devicesByUUID
											.remove(uuid) != null;
									if (change) {
										Manager.this._devicesByHost.remove(serv
												.getLocation().getHost());
									}
								}
								if (change) {
									Manager.this.informAllListeners();
								}
								return;
							}
							// A service whose UUID is already registered is ignored, so repeated
							// announcements do not start a new driver thread.
							if (Manager.this._devicesByUUID
									.containsKey(uuid)) {
								return;
							}
							final String typeURI = serv
									.getServiceTypeURI();
							Manager.this.initDriver(serv, typeURI, uuid);
						}
					};
					this._ssdpDiscoverer
							.addEventListner(this._ssdpListener);
					this._ssdpDiscoverer.startMonitoring();
					final Settings settings = Settings
							.getSharedInstance(null);
					final Set<String> myDevices = settings.getMyDevices();

					for (final String myDevice : myDevices) {
						final String tmpServiceTypeURI = settings
								.getTVServiceType(myDevice);
						final URL serverAndDevice = settings
								.getTVDeviceURL(myDevice);
						if (null != myDevice
								&& myDevice.startsWith("__SSDP__:")
								&& null != tmpServiceTypeURI
								&& null != serverAndDevice) {
							// Gives back the bare USN, passed to the discoverer with one day in
							// milliseconds as the last argument.
							String tmpUUID = myDevice.substring(9);
							// Saved devices carrying the SSDP prefix, a type and a URL are handed
							// to the discoverer directly.
							this._ssdpDiscoverer.manuallyAddService(
									serverAndDevice, tmpUUID,
									tmpServiceTypeURI, DateUtils.DAY_IN_MILLIS);
						}
					}
				} catch (final IOException e) {
					// A discoverer that was created is stopped here, and both are cleared so a
					// later deactivation skips it; the manager is marked inactive again.
					e.printStackTrace();
					if (this._ssdpDiscoverer != null) {
						this._ssdpDiscoverer
								.removeEventListener(this._ssdpListener);
						this._ssdpDiscoverer.stopMonitoring();
					}
					this._ssdpListener = null;
					this._ssdpDiscoverer = null;
					this._active = false;
				}
				return;
			} else {
				// Detaches and stops the discoverer, drops every known driver and notifies
				// listeners whether or not any drivers were registered.
				if (this._ssdpDiscoverer != null) {
					this._ssdpDiscoverer
							.removeEventListener(this._ssdpListener);
					if (this._ssdpDiscoverer != null) {
						this._ssdpDiscoverer.stopMonitoring();
					}
					this._ssdpDiscoverer = null;
				}
				this._devicesByUUID.clear();
				this._devicesByHost.clear();
				this.informAllListeners();
			}
		}
	}

	/**
	 * Returns at once; the method lock covers only starting the thread, and the description fetch
	 * and driver choice run on that new thread.
	 */
	private synchronized void initDriver(final Service serv,
			String typeURI, final String uuid) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Fetched before any getDescription call below. An IOException or SAXException
					// from any step prints its stack trace and ends the thread without adding a
					// driver.
					serv.getOrFetchDescription();

					DeviceDriver dd = null;

					if (typeURI == null) {
						return;
					}

					// The choice rests on the sec:ProductCap text. Text containing "Tizen" gives
					// SamsungTizen, except on RemoteControlReceiver, which gets Samsung2009. Text
					// with "Y201" and no "Tizen" gives Samsung2013. Other text yields a driver
					// only for RemoteControlReceiver.
					if (typeURI.equalsIgnoreCase("urn:samsung.com:service:MultiScreenService:1")
							|| typeURI.equals("urn:samsung.com:device:MainTVServer2:1")
							|| typeURI.equals("urn:samsung.com:device:RemoteControlReceiver:1")) {
						final Document description = serv.getDescription()
								.getRawXMLDescription();
						if (description == null) {
							return;
						}
						Element documentElement = description.getDocumentElement();
						Element device = null;
						Element productCap = null;
						if (documentElement != null) {
							device = ServiceDescription
									.getTag(documentElement, "device");
						}
						if (device != null) {
							productCap = ServiceDescription.getTag(device,
									"sec:ProductCap");
						}
						if (productCap != null
                                && productCap.getFirstChild() != null) {
							boolean flag2014 = false;
							boolean flag2013 = false;
							String productStr = productCap.getFirstChild()
									.getNodeValue();
							flag2014 = productStr
									.contains("Tizen");
							if (!flag2014) {
								flag2013 = productStr
										.contains("Y201");
							}
							if (flag2014
									&& !typeURI
											.equals("urn:samsung.com:device:RemoteControlReceiver:1")) {
								dd = new SamsungTizen(serv, uuid);
							} else if (flag2013 == true) {
								dd = new Samsung2013(serv, uuid);
							} else if (typeURI
									.equals("urn:samsung.com:device:RemoteControlReceiver:1")) {
								// If Samsung2009 rejects the service with
								// IllegalArgumentException, nothing is registered. Otherwise the
								// thread pauses one second before addDriver, ignoring any
								// interruption.
								try {
									dd = new Samsung2009(serv, uuid);
								} catch (IllegalArgumentException e) {
									return;
								}
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
							}
						} else if (typeURI
								.equals("urn:samsung.com:device:MainTVServer2:1")) {

							dd = new Samsung2013(serv, uuid);
						} else if (typeURI
								.equals("urn:samsung.com:device:RemoteControlReceiver:1")) {
							try {
								dd = new Samsung2009(serv, uuid);
							} catch (IllegalArgumentException e) {
								return;
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}

						}
					} else if (typeURI
							.equals("urn:panasonic-com:service:p00NetworkControl:1")) {
						dd = new Panasonic(serv, uuid);
					} else if (typeURI
							.equals("urn:schemas-sony-com:service:IRCC:1")) {
						dd = new SonyIRCCDevice(serv, uuid);
					} else if (typeURI
							.equals("urn:schemas-sony-com:service:ScalarWebAPI:1")) {
						dd = new SonyScalarDevice(serv, uuid);
					} else if (typeURI
							.equals("urn:schemas-upnp-org:device:MediaRenderer:1")
							|| typeURI
									.equals("urn:schemas-upnp-org:device:MediaServer:3")) {
						// A manufacturer starting with "Philips" gets the Philips driver; every
						// other manufacturer goes through the LG check.
						if (serv.getDescription().getManufacturer()
								.startsWith("Philips")) {
							dd = new PhilipsAndroidDevice(serv, uuid);
						} else {
							dd = this.checkLG();
						}
					} else if (typeURI
							.equals("urn:schemas-upnp-org:device:MediaRenderer:1")
							|| typeURI
									.equals("urn:schemas-upnp-org:device:Basic:1")) {
						// Basic:1 services go through the same LG manufacturer check.
						dd = this.checkLG();
					}

					if (dd != null) {
						Manager.this.addDriver(dd);
					}
				} catch (final IOException e) {
					e.printStackTrace();
				} catch (final SAXException e) {
					e.printStackTrace();
				}
			}

			// Returns null unless the manufacturer starts with "LG" and a raw description exists.
			// A listed webos-second-screen service gives LGWebOSDevice. Otherwise, LGNetCastDevice
			// is chosen when it accepts the service location. With no serviceList, the type
			// decides: MediaRenderer gives NetCast, Basic gives WebOS.
			private DeviceDriver checkLG() throws SAXException,
					IOException {
				if (!serv.getDescription().getManufacturer()
						.startsWith("LG")) {
					return null;
				}
				final Document description = serv.getDescription()
						.getRawXMLDescription();
				if (description == null) {
					return null;
				}
				Element documentElement = description.getDocumentElement();
				Element device = null;
				if (documentElement != null) {
					device = ServiceDescription.getTag(documentElement,
							"device");
				}
				Element serviceList = null;
				if (device != null) {
					serviceList = ServiceDescription.getTag(device,
							"serviceList");
				}
				if (serviceList != null) {
					final NodeList servl = serviceList
							.getElementsByTagName("service");
					boolean webAPIFound = false;
					// The flag is reassigned only for services that have a serviceType tag, and
					// the loop stops at the first match.
					for (int i = 0; i < servl.getLength(); i++) {
						Element serviceType = ServiceDescription
								.getTag((Element) servl.item(i), "serviceType");
						if (serviceType != null) {
							webAPIFound = serviceType.getFirstChild()
									.getNodeValue()
									.equals("urn:lge-com:service:webos-second-screen:1");
						}
						if (webAPIFound) {
							break;
						}
					}
					if (webAPIFound) {
						return new LGWebOSDevice(serv, uuid);
					} else if (LGNetCastDevice.iflocationSupported(serv)) {
						return new LGNetCastDevice(serv, uuid);
					}

				} else if (typeURI
						.equals("urn:schemas-upnp-org:device:MediaRenderer:1")) {
					return new LGNetCastDevice(serv, uuid);
				}

				else if (typeURI
						.equals("urn:schemas-upnp-org:device:Basic:1")) {
					return new LGWebOSDevice(serv, uuid);
				}
				return null;
			}
		}).start();

	}

	public boolean isActive() {
		return this._active;
	}

	/**
	 * Does nothing when the state is unchanged, so activeChanged runs only on real transitions.
	 */
	public void setActive(final boolean active) {
		if (this._active != active) {
			this._active = active;
			this.activeChanged();
		}
	}

	public void addEventListener(final EventListener listener) {
		synchronized (this._listeners) {
			this._listeners.add(listener);
		}
	}

	public void removeEventListener(final EventListener listener) {
		synchronized (this._listeners) {
			this._listeners.remove(listener);
		}
	}

	/**
	 * Keys are the __SSDP__-prefixed form built by the discovery listener; a null uuid returns
	 * null without taking the lock.
	 */
	public DeviceDriver getDevice(final String uuid) {
		if (uuid == null) {
			return null;
		}
		synchronized (this._devicesByUUID) {
			return this._devicesByUUID.get(uuid);
		}
	}

	/**
	 * The values are copied under the lock and then sorted outside it, so getDisplayName calls do
	 * not hold the map lock. Ordering uses case-sensitive String.compareTo.
	 */
	public List<DeviceDriver> getAvailableDevices() {
		final List<DeviceDriver> ret;
		synchronized (this._devicesByUUID) {
			ret = new ArrayList<DeviceDriver>(this._devicesByUUID
					.values());
		}
		Collections.sort(ret, new Comparator<DeviceDriver>() {

			public int compare(final DeviceDriver lhs,
					final DeviceDriver rhs) {
				return lhs.getDisplayName().compareTo(
						rhs.getDisplayName());
			}
		});
		return ret;
	}

	/**
	 * Called with the listener lock held, on whichever thread changed the device set: a driver
	 * thread, the discoverer callback or the setActive caller.
	 */
	public static interface EventListener {
		public void avaiableTVDevicesDidChange();
	}

	public static interface Callback {

		public void openPinPrompt(boolean openPrompt);

		public void dataAvailable();

		public void messageDispatch(final int param);

	}
}

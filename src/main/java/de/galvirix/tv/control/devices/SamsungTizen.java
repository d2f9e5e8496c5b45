/*
 * Controls a Samsung TV through a WebSocket remote-control channel on port 8001, created only for
 * the MultiScreenService type. The driver identifies itself with a Base64-encoded app name in the
 * URL query. Events arriving on the socket update the shared authStatus and socketOpen fields,
 * which getAuthStatus and sendCommands read. Channel switching sends digit key presses followed by
 * Enter, volume changes send single key presses, and channel mapping is not supported.
 */
package de.galvirix.tv.control.devices;

import android.util.Log;

import de.galvirix.ssdp.Service;
import de.galvirix.tv.control.DeviceDriver;
import de.galvirix.tv.control.SSDPDeviceDriver;
import de.galvirix.tv.control.util.RemoteUtil;
import de.galvirix.tv.control.util.TVChannel;
import de.galvirix.tvproapp.tvpro.items.Channel;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.codec.binary.Base64;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class SamsungTizen implements SSDPDeviceDriver {

	public final static String SAMSUNG_TV_STIZEN_URN = "urn:samsung.com:service:MultiScreenService:1";
	private final String uuid;
	private final Service service;
	/**
	 * Null unless the constructor matched the service type and built the URL; sendCommands may
	 * replace it with a fresh socket.
	 */
	private TVRemoteSocket tvControlClient;
	private URL controlURL;
	/**
	 * Written by the socket's open and close callbacks and read before each send.
	 */
	private boolean socketOpen = false;
	/**
	 * Starts as Asked and is changed by incoming event messages; reset sets it to null.
	 */
	private AuthStatus authStatus = AuthStatus.Asked;

	public SamsungTizen(Service inService, String inUUID) {
		if (inService == null) {
			throw new NullPointerException("`service` must not be null!");
		}

		if (inUUID == null) {
			throw new NullPointerException("`uuid` must not be null!");
		}

		uuid = inUUID;
		service = inService;

		String service_type_uri = service.getServiceTypeURI();

		if (service_type_uri.equals(SAMSUNG_TV_STIZEN_URN)) { // TV Server
																// SSDP Client

			
			try {
				URL serviceUrl = service.getLocation();
				// For a device name D the identifier is "TVPro Android (D)", sent Base64-encoded
				// in the name parameter; handleMessage compares connected clients against the same
				// encoding.
				String url = "http://" + serviceUrl.getHost() + ":8001/api/v2/channels/samsung.remote.control" + "?name=" + new String(Base64.encodeBase64(getAuthName().getBytes()));
				controlURL = new URL(url);
				// Building the socket starts connecting at once; URL errors are only printed and
				// leave tvControlClient null.
				tvControlClient = new TVRemoteSocket(controlURL.toURI());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * A null or empty device name falls back to the bare app name, so the socket still gets a
	 * non-empty identifier.
	 */
	private static String getAuthName() {
		String deviceName = RemoteUtil.getDeviceName();
		if ((deviceName == null) || (deviceName.length() <= 0)) {
			deviceName = "TVPro Android";
		} else {
			deviceName = "TVPro Android (" + deviceName + ")";
		}
		return deviceName;
	}

	public Service getService() {
		return service;
	}

	public String getUUID() {
		return uuid;
	}

	public String getHost() {
		return service.getLocation().getHost();
	}

	@Override
	public String getDisplayName() {
		return service.getDescription().getFriendlyName();
	}

	@Override
	public boolean canMapChannelNumbers() {
		return false;
	}

	@Override
	public void fetchChannelMapping() {

	}

	@Override
	public Map<String, TVChannel> getRawChannels() {
		return null;
	}

	@Override
	public Map<Channel, TVChannel> mapChannelNumbers(List<Channel> channels) throws NotAuthorizedException, IOException {
		return null;
	}

	@Override
	public Map<Channel, TVChannel> reloadLastMapping(ArrayList<Channel> channels) {
		return null;
	}

	@Override
	public AuthStatus getAuthStatus() throws IOException {
		// Delegates to the socket, which may send an auth request and returns the status known so
		// far.
		return tvControlClient.getAuthStatus();
	}

	@Override
	public void handleCallBack(CallBack cb, String data) throws IOException {

	}

	@Override
	public void switchToChannel(Channel channel) throws NotAuthorizedException, IOException {
		if (tvControlClient != null) {
			tvControlClient.switchChannel(channel);
		}
	}

	@Override
	public boolean canChangeVolume() {
		return true;
	}

	@Override
	public void changeVolume(VolumeCommandEnum cmd) throws NotAuthorizedException, IOException {
		if (cmd == VolumeCommandEnum.VolumeDown) {
			tvControlClient.volumeDown();
		} else if (cmd == VolumeCommandEnum.VolumeUp) {
			tvControlClient.volumeUp();
		} else if (cmd == VolumeCommandEnum.VolumeMute) {
			tvControlClient.volumeMute();
		}
	}

	@Override
	public boolean replaces(DeviceDriver other) {
		return false;
	}

	@Override
	public void reset() {
		// With the status cleared, TVRemoteSocket.getAuthStatus sends getAuth again, because null
		// is not Granted, until an event sets a new value.
		authStatus = null;
	}

	private class TVRemoteSocket extends WebSocketClient {

		public TVRemoteSocket(URI serverUri) {
			super(serverUri);
			// connect() starts the handshake without waiting; onOpen later sets socketOpen.
			connect();
		}

		@Override
		public void onOpen(ServerHandshake handshakedata) {
			socketOpen = true;
		}

		@Override
		public void onMessage(String message) {
			handleMessage(message);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			socketOpen = false;
		}

		@Override
		public void onError(Exception ex) {
			Log.d(SamsungTizen.class.getName(), ex.toString());
		}

		public void volumeUp() {
			try {
				sendCommands("KEY_VOLUP");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		public void volumeMute() {
			try {
				sendCommands("KEY_MUTE");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		public void volumeDown() {
			try {
				sendCommands("KEY_VOLDOWN");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		protected void handleMessage(String message) {
			try {
				JSONObject json = new JSONObject(message);
				handleMessage(json);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Updates authStatus from three event types: an ms.error saying No Authorized sets Asked,
		 * an ms.channel.connect whose client list contains this app's encoded name sets Granted,
		 * and a clientDisconnect for that name sets Denied. All other events are ignored.
		 */
		protected void handleMessage(JSONObject json) throws JSONException {
			String event = json.optString("event");

			if (event.equalsIgnoreCase("ms.error")) {
				JSONObject data = (JSONObject) json.opt("data");

				if (data != null && data.has("message") && data.getString("message").equalsIgnoreCase("No Authorized")) {
					authStatus = AuthStatus.Asked;
				}

			} else if (event.equalsIgnoreCase("ms.channel.connect")) {
				JSONObject data = (JSONObject) json.opt("data");

				if (data != null) {
					if (data.has("clients")) {
						JSONArray clients = data.getJSONArray("clients");
						for (int i = 0; i < clients.length(); i++) {
							JSONObject client = (JSONObject) clients.get(i);

							String name = client.optString("deviceName").toLowerCase();

							if (name.equalsIgnoreCase(new String(Base64.encodeBase64(getAuthName().getBytes())).toLowerCase())) {
								authStatus = AuthStatus.Granted;
								break;
							}

						}

					}

				}

			} else if (event.equals("ms.channel.clientDisconnect")) {
				JSONObject data = (JSONObject) json.opt("data");
				if (data != null && data.has("deviceName")) {
					String name = data.getString("deviceName").toLowerCase();

					if (name.equalsIgnoreCase(new String(Base64.encodeBase64(getAuthName().getBytes())).toLowerCase())) {
						authStatus = AuthStatus.Denied;
					}

				}

			}

		}

		/**
		 * Sends getAuth while the socket is open and access is not yet granted, but returns at
		 * once; the answer arrives through onMessage and shows up in a later call.
		 */
		public AuthStatus getAuthStatus() {
			if (socketOpen && authStatus != AuthStatus.Granted) {
				send("getAuth");
			}

			return authStatus;
		}

		/**
		 * Types the number with at least three digits, then Enter: 7 becomes KEY_0, KEY_0, KEY_7,
		 * KEY_ENTER, and 1234 becomes four digit keys followed by Enter. The keys go out on a
		 * timer thread 200 ms apart (0, 200, 400 and 600 ms for 7), and the last task cancels the
		 * timer. Negative numbers send nothing.
		 */
		public synchronized void switchChannel(Channel channel) {
			int number = channel.getNumber();

			if (number < 0) {
				return;
			}

			String channelStringWithLeadingZeros = String.format("%03d", number);

			final List<String> commands = new ArrayList<String>();
			for (int i = 0; i < channelStringWithLeadingZeros.length(); i++) {
				commands.add("KEY_" + channelStringWithLeadingZeros.charAt(i));
			}

			commands.add("KEY_ENTER");

			final Timer timer = new Timer();

			for (int i = 0; i < commands.size(); i++) {
				final int finalI = i;
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						try {
							sendCommands(commands.get(finalI));
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							if (finalI == commands.size() - 1) {
								timer.cancel();
							}
						}

					}
				}, i * 200);
			}
		}

		/**
		 * Wraps one key name in an ms.remote.control Click message. The message is sent only if
		 * the socket is open at that moment; otherwise it is dropped, because the reconnect below
		 * does not wait for the handshake.
		 */
		private synchronized void sendCommands(String command) throws JSONException {
			JSONObject json = new JSONObject();

			json.put("method", "ms.remote.control");

			JSONObject params = new JSONObject();

			params.put("Cmd", "Click");
			params.put("DataOfCmd", command);
			params.put("Option", true);
			params.put("TypeOfRemote", "SendRemoteKey");

			json.put("params", params);

			// connect() was already called in the constructor, so the library throws
			// IllegalStateException here and, if this socket is still tvControlClient, a new socket
			// replaces it. connect() starts the handshake without waiting for it.
			if (!socketOpen) {
				try {
					connect();

				} catch (IllegalStateException e) {
					if (tvControlClient == this) {
						try {
							tvControlClient = new TVRemoteSocket(controlURL.toURI());
						} catch (URISyntaxException e1) {
							e1.printStackTrace();
						}
					}
				}
			}

			if (isOpen()) {
				try {
					send(json.toString());
				} catch (WebsocketNotConnectedException ex) {

					// The command is not resent after this reconnect attempt.
					connect();
				}

			}
		}
	}
}

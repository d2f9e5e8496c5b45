package de.galvirix.tv.control.devices;

import de.galvirix.ssdp.Service;
import de.galvirix.tv.control.DeviceDriver;
import de.galvirix.tv.control.Manager;
import de.galvirix.tv.control.SSDPDeviceDriver;
import de.galvirix.tv.control.util.RemoteUtil;
import de.galvirix.tv.control.util.TVChannel;
import de.galvirix.tvproapp.Settings;
import de.galvirix.tvproapp.tvpro.fragments.settings.SelectTVFragment;
import de.galvirix.tvproapp.tvpro.items.Channel;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public final class LGWebOSDevice implements SSDPDeviceDriver {

	public static final String LGWEBOS_SERVICE_TYPE = "urn:schemas-upnp-org:device:Basic:1";
	public static final String LGWEBOS_SERVICETYPE_URN = "urn:lge-com:service:webos-second-screen:1";
	private final Service _service;
	private final String _uuid;
	private URL _controlURL;
	private TVSocketClient socketClient;

	/**
	 * Filled from a channelList reply and keyed by lower-cased channel name; getRawChannels hands
	 * out this same map, so callers see every later rebuild.
	 */
	private final Map<String, TVChannel> channelListByLCName = new HashMap<>();
	/**
	 * Counts socket creations: the constructor makes it 1, and sendMessage allows one replacement
	 * socket (1 to 2) before the next failure resets it to 0 and drops the socket.
	 */
	private int socketCounter;
	/**
	 * Incremented before each outgoing message to give it a fresh "id"; replies are handled by
	 * type and never matched back to an id.
	 */
	private int requestCount = 0;
	private ArrayList<TVChannel> channelList = new ArrayList<>();
	private AuthStatus authStatus;
	/**
	 * Loaded from Settings when the socket is created and sent with each register so the TV can
	 * skip the PIN; cleared when the TV reports a stale key or a pairing in progress.
	 */
	private String clientKey;
	private JSONObject manifest;
	/**
	 * When false, a mute command first asks the TV for its state; the reply sets it true and sends
	 * setMute with the opposite value. It stays true until the next mute command from
	 * changeVolume.
	 */
	private boolean internalCall;

	/**
	 * When the URL cannot be built, socketClient stays null and every socket-dependent method
	 * below quietly does nothing.
	 */
	public LGWebOSDevice(Service service, String uuid)
			throws SAXException {
		if (service == null)
			throw new NullPointerException("`service` must not be null!");

		if (uuid == null)
			throw new NullPointerException("`uuid` must not be null!");

		_uuid = uuid;
		_service = service;
		_controlURL = null;
		try {
			socketCounter++;
			_controlURL = new URL("http", _service.getLocation().getHost(),
					3000, "");

			// Creating the client also starts connecting, so onOpen runs later on the library's
			// thread.
			socketClient = new TVSocketClient(_controlURL.toURI());

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Service getService() {
		return _service;
	}

	@Override
	public void handleCallBack(CallBack callBack, String pin) {
		// Only PIN entry is forwarded; the PIN is sent as a setPin request and success arrives as
		// a "registered" message.
		if (callBack == CallBack.ENTERPIN && socketClient != null) {
			socketClient.sendPairingKey(pin);
		}
	}

	private Map<Channel, TVChannel> mapping;

	@Override
	public Map<Channel, TVChannel> reloadLastMapping(ArrayList<Channel> channelList) {
		mapping = Settings.getSharedInstance(null).getLastMapping(_uuid, channelList);
		this.channelList = mapping != null ? new ArrayList<>(mapping.values()) : new ArrayList<TVChannel>();
		if (mapping != null)
			return mapping;
		else {
			mapping = new HashMap<>();
			return mapping;
		}
	}

	@Override
	public Map<String, TVChannel> getRawChannels() {
		return channelListByLCName;
	}

	@Override
	public String getUUID() {
		return _uuid;
	}

	@Override
	public String getHost() {
		return _service.getLocation().getHost();
	}

	@Override
	public String getDisplayName() {
		return _service.getDescription().getFriendlyName();
	}

	@Override
	public void fetchChannelMapping() {
		if (socketClient != null)
			socketClient.getChannelList();
	}

	@Override
	public AuthStatus getAuthStatus() throws IOException {
		if (authStatus != null && authStatus == AuthStatus.Granted) {
			return authStatus;
		}
		if (socketClient != null) {
			socketClient.getAuthStatus();
			authStatus = AuthStatus.Waiting;
		} else {
			authStatus = AuthStatus.Undecided;
		}
		return authStatus;
	}

	@Override
	public boolean replaces(DeviceDriver driver) {
		return false;
	}

	@Override
	public void switchToChannel(Channel channel)
			throws NotAuthorizedException, IOException {
		if (socketClient != null) {
			socketClient.switchToChannel(channel);
		}
	}

	@Override
	public boolean canChangeVolume() {
		return true;
	}

	@Override
	public void changeVolume(final VolumeCommandEnum volumeCommand)
			throws NotAuthorizedException, IOException {
		if (socketClient == null) {
			return;
		}
		// Mute toggles: with internalCall false the client sends getMute, and the reply handler
		// sends setMute with the inverse of the reported state.
		if (volumeCommand == VolumeCommandEnum.VolumeDown) {
			socketClient.volumeDown();
		} else if (volumeCommand == VolumeCommandEnum.VolumeUp) {
			socketClient.volumeUp();
		} else if (volumeCommand == VolumeCommandEnum.VolumeMute) {
			internalCall = false;
			socketClient.volumeMute(true);
		}
	}

	@Override
	public boolean canMapChannelNumbers() {
		return true;
	}

	@Override
	public Map<Channel, TVChannel> mapChannelNumbers(
			List<Channel> channels) throws NotAuthorizedException, IOException {
		if (socketClient == null) {
			return null;
		}
		if (channelList.isEmpty() || channelListByLCName.isEmpty()) {
			canMapChannelNumbers();
		}
		// The result is also kept in mapping; matching runs against the name map filled by the
		// last channelList reply.
		mapping = RemoteUtil.mapChannelNumbers(channels, channelListByLCName);
		return mapping;

	}

	@Override
	public void reset() {
		channelListByLCName.clear();
		channelList.clear();
		authStatus = null;
		internalCall = false;
		mapping = null;
		clientKey = null;
		Settings.getSharedInstance(null).removeTVFeatureSelectedDeviceClientKey(_uuid);
	}

	/**
	 * Builds the manifest sent in every register payload; the permission list is what the app asks
	 * the TV to grant.
	 */
	private void initManifest() {
		manifest = new JSONObject();

		List<String> permissions = new ArrayList<>();
		permissions.add("LAUNCH");
		permissions.add("TEST_OPEN");
		permissions.add("TEST_PROTECTED");
		permissions.add("CONTROL_AUDIO");
		permissions.add("CONTROL_DISPLAY");
		permissions.add("CONTROL_INPUT_JOYSTICK");
		permissions.add("CONTROL_INPUT_MEDIA_RECORDING");
		permissions.add("CONTROL_INPUT_MEDIA_PLAYBACK");
		permissions.add("CONTROL_INPUT_TV");
		permissions.add("CONTROL_POWER");
		permissions.add("READ_APP_STATUS");
		permissions.add("READ_CURRENT_CHANNEL");
		permissions.add("READ_INPUT_DEVICE_LIST");
		permissions.add("READ_NETWORK_STATE");
		permissions.add("READ_RUNNING_APPS");
		permissions.add("READ_TV_CHANNEL_LIST");
		permissions.add("WRITE_NOTIFICATION_TOAST");
		permissions.add("READ_POWER_STATE");
		permissions.add("READ_COUNTRY_INFO");
		try {
			manifest.put("manifestVersion", 1);
			manifest.put("appId", "com.example.tvremote");
			manifest.put("vendorId", "");
			manifest.put("localizedAppNames", "TV Pro");
			manifest.put("permissions",stringListToJSONArray(permissions));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private JSONArray stringListToJSONArray(List<String> list) {
		JSONArray jsonArray = new JSONArray();
		for(String perm : list) {
			jsonArray.put(perm);
		}
		return jsonArray;
	}

	/**
	 * Inner class so it can read and write the outer driver's fields; handleMessage's replies are
	 * the only place authStatus becomes Granted or Denied.
	 */
	private class TVSocketClient extends WebSocketClient {

		public TVSocketClient(URI uri) {
			super(uri);
			if (_uuid != null) {
				// Read before connect() so that onOpen can re-register with a key from an earlier
				// session.
				clientKey = Settings.getSharedInstance(null).getTVFeatureSelectedDeviceClientKey(_uuid);
			}
			initManifest();
			connect();
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {


		}

		@Override
		public void onError(Exception ex) {
			ex.printStackTrace();


		}

		@Override
		public void onMessage(String message) {
			handleMessage(message);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			// The register can only be sent once the socket is open.
			if(clientKey != null){
				//Already paired... so register again with the stored client key
				getAuthStatus();
			}
		}

		/**
		 * Sends a register request: the stored client-key, if any, lets the TV accept without a
		 * PIN, and pairingType "PIN" makes it show a PIN when no key is accepted.
		 */
		public void getAuthStatus() {

			JSONObject request = new JSONObject();
			JSONObject payload = new JSONObject();


			requestCount++;
			try {
				request.put("type", "register");
				request.put("id", requestCount);

				if (clientKey != null) {
					payload.put("client-key", clientKey);
				}
				payload.put("pairingType", "PIN");
				payload.put("manifest", manifest);

			} catch (JSONException e) {
				e.printStackTrace();
			}


			sendMessage(request, payload);


		}

		/**
		 * Attaches the payload, reconnects when the socket is not open, and sends only if this
		 * client is open afterwards; a message that cannot be sent is dropped, not queued.
		 */
		public void sendMessage(JSONObject request, JSONObject payload) {


			if (payload != null)
				try {
					request.put("payload", payload);
				} catch (JSONException e) {
					throw new Error(e);
				}

			if (!isConnected()) {
				try {
					connect();
				} catch (IllegalStateException ex) {
					// The library throws IllegalStateException when connect is called again on a
					// used client. A new client replaces the outer socketClient once; on the next
					// such failure (counter 2) the counter is reset and socketClient set to null,
					// so later calls are no-ops.
					try {
						if (socketCounter < 2) {
							socketCounter++;
							socketClient = new TVSocketClient(_controlURL.toURI());
						} else {
							socketCounter = 0;
							socketClient = null;
						}
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}
			}

			// Checks this instance, so a replacement client made above does not send the current
			// message.
			if (this.isConnected()) {
				send(request.toString());
			}
		}

		public void sendPairingKey(String pairingKey) {
			requestCount++;
			JSONObject request = new JSONObject();
			JSONObject payload = new JSONObject();

			try {
				request.put("type", "request");
				request.put("id", requestCount);
				request.put("uri", "ssap://pairing/setPin");

				payload.put("pin", pairingKey);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			sendMessage(request, payload);

		}

		/**
		 * Dispatches on "type": "error" drives re-registration or the PIN prompt, "response"
		 * carries pairing, channel and mute data, and "registered" grants access and stores the
		 * key.
		 */
		protected void handleMessage(JSONObject json) throws JSONException {
			if (!(true)) {
				return;
			}

			String msgType = json.optString("type");

			boolean error = "error".equals(msgType);
			boolean response = "response".equals(msgType);
			boolean registered = "registered".equals(msgType);

			Object payload = json.opt("payload");

			if (error) {

				if (payload instanceof JSONObject) {
					final JSONObject jPayload = (JSONObject) payload;
					String errorMsg = jPayload.optString("error");
					if (errorMsg != null
							&& errorMsg.contains("401 insufficient permissions")) { //Clientkey old one... call register again
						// The stored key is overwritten with an empty string, and the register
						// that follows goes out without a client-key.
						Settings.getSharedInstance(null).setTVFeatureSelectedDeviceClientKey(_uuid, "");
						clientKey = null;
						getAuthStatus();
					} else if (errorMsg != null && errorMsg.contains("403 User denied access")) { //Pairing was denied
						authStatus = AuthStatus.Denied;
						Settings.getSharedInstance(null).setTVFeatureSelectedDeviceClientKey(_uuid, "");
						if (Manager.getSharedInstance().getCallBack() != null) {
							Manager.getSharedInstance().getCallBack().openPinPrompt(false);
						}
					} else if (errorMsg != null && errorMsg.contains("409 register already in progress")) { // Device is in pairing mode
						authStatus = AuthStatus.Waiting;
						clientKey = null;
						Settings.getSharedInstance(null).setTVFeatureSelectedDeviceClientKey(_uuid, "");
						if (Manager.getSharedInstance().getCallBack() != null) {
							Manager.getSharedInstance().getCallBack().openPinPrompt(true);
						}
					} else {
						// When the payload has no matching text, the top-level "error" field is
						// checked for the same 401 and 403 cases.
						final String errorMsg2 = json.optString("error");
						if (errorMsg2 != null && !errorMsg2.isEmpty() && errorMsg2.contains("401 insufficient permissions")) { //Clientkey old one... call register again
							getAuthStatus();
						} else if (errorMsg2 != null && !errorMsg2.isEmpty() && errorMsg2.contains("403 User denied access")) { //Pairing was denied
							authStatus = AuthStatus.Denied;
							if (Manager.getSharedInstance().getCallBack() != null) {
								Manager.getSharedInstance().getCallBack().openPinPrompt(false);
								Manager.getSharedInstance().getCallBack().messageDispatch(1);
							}
						}
					}
				} else {
					// Without an object payload the error text is read only from the top level.
					String errorMsg = json.optString("error");
					if (errorMsg != null
							&& errorMsg.contains("401 insufficient permissions")) { //Clientkey old one... call register again
						getAuthStatus();
					} else if (errorMsg != null && errorMsg.contains("409 register already in progress")) { // Device is in pairing mode
						authStatus = AuthStatus.Waiting;
						clientKey = null;
						Settings.getSharedInstance(null).setTVFeatureSelectedDeviceClientKey(_uuid, "");
						if (Manager.getSharedInstance().getCallBack() != null) {
							Manager.getSharedInstance().getCallBack().openPinPrompt(true);
						}
					}

				}

			} else if (response) {

				if (payload instanceof JSONObject) {

					final JSONObject jPayload = (JSONObject) payload;
					// optBoolean yields false when returnValue is missing, which blocks both the
					// PIN prompt and the channel rebuild.
					boolean responseVal = jPayload.optBoolean("returnValue");

					if (jPayload.has("pairingType")) { //PIN pairing started... ask for the PIN shown on the TV

						String pairingType = jPayload.optString("pairingType");

						if (pairingType != null && !pairingType.isEmpty() && pairingType.equals("PIN") && responseVal) {
							if (Manager.getSharedInstance().getCallBack() != null) {
								Manager.getSharedInstance().getCallBack().openPinPrompt(true);
							}
						}
					}

					if (jPayload.has("channelList")) {
						try {
							JSONArray channelList = (JSONArray) jPayload.get("channelList");
							// Example: entries named "ARD", "." and a "Cable Digital Radio"
							// channel leave only ARD, stored under key "ard". Two names differing
							// only in case share one map key (the later one wins) but both stay in
							// the list.
							if (responseVal && channelList != null) {

								// Rebuild the channel lists, also mapped by lower-case channel name.
								channelListByLCName.clear();
								LGWebOSDevice.this.channelList.clear();

								for (int i = 0; i < channelList.length(); i++) {
									JSONObject jChannel = (JSONObject) channelList.get(i);

									TVChannel channel = parseChannelData(jChannel);
									if (channel != null && channel.channelName != null && !channel.channelName.isEmpty()) {
										if (!channel.channelName.equalsIgnoreCase(".")) {
											channelListByLCName
													.put(channel.channelName
															.toLowerCase(Locale.getDefault()),
															channel);

											LGWebOSDevice.this.channelList.add(channel);
										}
									}
								}


								// An empty result dispatches message 5; otherwise a
								// SelectTVFragment callback first gets the channel count, then
								// dataAvailable is called.
								if (LGWebOSDevice.this.channelList.isEmpty()) {
									if (Manager.getSharedInstance().getCallBack() != null) {
										Manager.getSharedInstance().getCallBack().messageDispatch(5);
									}
								} else {

									if (Manager.getSharedInstance().getCallBack() != null && Manager.getSharedInstance().getCallBack() instanceof SelectTVFragment) {
										((SelectTVFragment) Manager.getSharedInstance().getCallBack()).channelsFound(LGWebOSDevice.this.channelList.size());
									}
									if (Manager.getSharedInstance().getCallBack() != null) {
										Manager.getSharedInstance().getCallBack().dataAvailable();
									}
								}

							}
						} catch (JSONException ex) {
							ex.printStackTrace();
						}
					}

					// Example: TV reports mute true while internalCall is false; internalCall
					// becomes true and volumeMute(false) sends setMute with mute false. When
					// internalCall is already true the mute field is ignored, so the setMute reply
					// cannot start another toggle.
					if (jPayload.has("mute")) {

						boolean muted = jPayload.optBoolean("mute");
						if (!internalCall) {
							internalCall = true;
							this.volumeMute(!muted);
						}
					}


				}

			} else if (registered) {

				if (payload instanceof JSONObject) {

					// Persisting the key per uuid lets onOpen in a later session re-register
					// without a PIN.
					String newKey = ((JSONObject) payload).optString("client-key");
					authStatus = AuthStatus.Granted;
					if (Manager.getSharedInstance().getCallBack() != null) {
						Manager.getSharedInstance().getCallBack().openPinPrompt(false);
					}
					if (newKey != null) {
						clientKey = newKey;
						Settings.getSharedInstance(null).setTVFeatureSelectedDeviceClientKey(_uuid, clientKey);
					}

				}
			}

		}

		public void volumeUp() {
			sendCommand("ssap://audio/volumeUp", null);
		}

		public void getChannelList() {
			sendCommand("ssap://tv/getChannelList", null);
		}

		public void volumeDown() {
			sendCommand("ssap://audio/volumeDown", null);
		}

		public void volumeMute(boolean mute) {

			JSONObject payload = new JSONObject();
			String action;
			// true sends setMute with the given value; false sends getMute with an empty payload,
			// whose reply drives the toggle in handleMessage.
			if (internalCall) {
				try {
					payload.put("mute", mute);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				action = "ssap://audio/setMute"; //Mute or Unmute the TV
			} else {
				action = "ssap://audio/getMute"; //Ask for the mute state
			}
			sendCommand(action, payload);
		}


		/**
		 * The channel name is sent in the "channelNumber" field, and fields that are null are left
		 * out.
		 */
		public void setChannel(TVChannel channel) {
			if (channel == null)
				return;
			JSONObject jo = new JSONObject();
			try {
				if (channel.channelId != null)
					jo.put("channelId", channel.channelId);
				if (channel.channelName != null)
					jo.put("channelNumber", channel.channelName);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			sendCommand("ssap://tv/openChannel", jo);
		}

		/**
		 * A null payload becomes an empty object, so every request carries a payload.
		 */
		protected void sendCommand(String uri, JSONObject payload) {
			JSONObject request = new JSONObject();
			if (payload == null) {
				payload = new JSONObject();
			}


			try {
				requestCount++;
				request.put("type", "request");
				request.put("id", requestCount);
				request.put("uri", uri);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			this.sendMessage(request, payload);


		}

		/**
		 * With an empty list no request is sent; when no channel matches, setChannel gets null and
		 * also sends nothing.
		 */
		public void switchToChannel(Channel channel) {
			if (!LGWebOSDevice.this.channelList.isEmpty()) {
				setChannel(getFromChannelList(channel));
			}

		}

		/**
		 * Matches on majorNumber only, first hit wins: with 5-1 and 5-2 listed, asking for 5
		 * selects whichever comes first.
		 */
		private TVChannel getFromChannelList(Channel channel) {

			TVChannel result = null;

			for (TVChannel ch : channelList) {
				if (ch.majorNumber == channel.getNumber()) {
					result = ch;
					break;
				}
			}

			return result;
		}


		/**
		 * A message that is not valid JSON is printed and dropped.
		 */
		protected void handleMessage(String data) {
			try {
				JSONObject json = new JSONObject(data);
				handleMessage(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public boolean isConnected() {
			return this.getReadyState() == WebSocket.READYSTATE.OPEN;
		}

		/**
		 * Returns null for "Cable Digital Radio" so those entries are skipped; the casts expect
		 * strings and integers. Missing majorNumber or minorNumber values are parsed from
		 * channelNumber.
		 */
		private TVChannel parseChannelData(JSONObject channelData) {


			TVChannel ch = new TVChannel();
			try {
				if (!channelData.isNull("channelName")) {
					ch.channelName = (String) channelData
							.get("channelName");
				}

				if (!channelData.isNull("channelId")) {
					ch.channelId = (String) channelData
							.get("channelId");
				}

				if (!channelData.isNull("channelType")) {
					ch.channelType = (String) channelData
							.get("channelType");

					if (ch.channelType.equalsIgnoreCase("Cable Digital Radio")) {
						return null;
					}

				}

				String channelNumber = channelData
						.optString("channelNumber");

				if (!channelData.isNull("majorNumber")) {
					ch.majorNumber = (Integer) channelData
							.get("majorNumber");
				} else {
					ch.majorNumber = parseMajorNumber(channelNumber);
				}


				if (!channelData.isNull("minorNumber")) {
					ch.minorNumber = (Integer) channelData
							.get("minorNumber");
				} else {
					ch.minorNumber = parseMinorNumber(channelNumber);
				}

			} catch (JSONException ex) {
				ex.printStackTrace();
			}

			return ch;

		}

		/**
		 * Takes the part after the last dash: "7-2" gives 2, and "7" with no dash gives 7.
		 */
		private int parseMinorNumber(String channel) {
			if (channel != null) {
				String[] split = channel.split("-");
				String lastNumberStr = split[split.length - 1];
				return Integer.valueOf(lastNumberStr);
			}
			return 0;
		}

		/**
		 * Takes the part before the first dash: "7-2" gives 7.
		 */
		private int parseMajorNumber(String channel) {
			if (channel != null) {
				return Integer.valueOf(channel.split("-")[0]);
			}
			return 0;
		}
	}
}

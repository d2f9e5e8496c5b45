/*
 * Controls a TV found over SSDP by sending UPnP SOAP requests over HTTP: RenderingControl actions
 * read and change volume and mute, and ContentDirectory Browse requests list the channels. The
 * outer class checks the service type, builds a control URL on the host of the service location,
 * and passes calls to the inner DeviceControl, which exists only if that URL could be built. A
 * channel fetch fills a lower-cased name index and a channel list that mapping and reset also use,
 * and it stores each channel's stream URLs through Settings. Switching a channel sends a plain
 * HTTP GET to the stored stream URL for the channel number, and tries a second URL if the reply is
 * not 200.
 */
package de.galvirix.tv.control.devices;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import de.galvirix.ssdp.Service;
import de.galvirix.ssdp.ServiceDescription;
import de.galvirix.tv.control.DeviceDriver;
import de.galvirix.tv.control.Manager;
import de.galvirix.tv.control.SSDPDeviceDriver;
import de.galvirix.tv.control.util.RemoteUtil;
import de.galvirix.tv.control.util.TVChannel;
import de.galvirix.tvproapp.Settings;
import de.galvirix.tvproapp.tvpro.fragments.settings.SelectTVFragment;
import de.galvirix.tvproapp.tvpro.items.Channel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class PhilipsAndroidDevice implements SSDPDeviceDriver {
	/**
	 * The constructor accepts these two service type URIs and rejects any other with
	 * IllegalArgumentException.
	 */
	public static final String PHILIPS_REMOTE_CTRL_URN = "urn:schemas-upnp-org:device:MediaRenderer:1";
	public static final String PHILIPS_REMOTE_CTRL_URN2 = "urn:schemas-upnp-org:device:MediaServer:3";
	/**
	 * Read and connect timeouts in milliseconds, set on each SOAP request by writeRequest.
	 */
	private static final int RECEIVE_TIMEOUT = 4000;
	private static final int CONNECT_TIMEOUT = 2000;
	/**
	 * Port for ContentDirectory Browse requests, while PORT serves the control URL and all
	 * RenderingControl actions.
	 */
	private static final int PORTCD = 49154;

	/**
	 * Keyed by channel name lower-cased in the default locale, so a later channel with the same
	 * lowered name replaces an earlier one; mapChannelNumbers matches against this map and
	 * getRawChannels returns it as is.
	 */
	private final Map<String, TVChannel> channelListByLCName = new HashMap<>();
	private int PORT = 49153;
	private Service service;
	private String uuid;
	private URL controlURL;
	private DeviceControl deviceControl;
	/**
	 * mapChannelNumbers starts a fetch when this list is empty.
	 */
	private ArrayList<TVChannel> channelList = new ArrayList<TVChannel>();
	/**
	 * Kept so that a new fetch is not started while the previous thread is still alive.
	 */
	private Thread fetchThread;
	/**
	 * Stream URLs keyed by channel number, loaded lazily in switchToChannel and dropped by reset.
	 */
	private Map<Integer, Settings.URLPair> urls;
	/**
	 * Read from Settings when DeviceControl is built and cleared by reset.
	 */
	private String pairingKey;

	/**
	 * Null arguments throw before the type check. The control URL keeps the protocol and host of
	 * the service location but uses PORT with an empty path, and each request later swaps in its
	 * own port and path.
	 */
	public PhilipsAndroidDevice(Service service, String uuid) {
		if (service == null) {
			throw new NullPointerException("`service` must not be null!");
		} else if (uuid == null) {
			throw new NullPointerException("`uuid` must not be null!");
		}
		this.uuid = uuid;

		this.service = service;
		String type = service.getServiceTypeURI();
		if (!type.equals(PHILIPS_REMOTE_CTRL_URN)
				&& !type.equals(PHILIPS_REMOTE_CTRL_URN2)) {
			throw new IllegalArgumentException("service type not supported: "
					+ type);
		}

		try {
			controlURL = new URL(service.getLocation().getProtocol(), service
					.getLocation().getHost(), PORT, ""
			);
			// Built only after the URL succeeds; on MalformedURLException both stay null, and
			// every control method below then does nothing.
			deviceControl = new DeviceControl();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Service getService() {
		return this.service;
	}



	@Override
	public boolean canChangeVolume() {
		return true;
	}

	@Override
	public boolean canMapChannelNumbers() {
		return true;
	}

	/**
	 * Replaces the static Channel.mapping with the mapping Settings keeps for this uuid and these
	 * channels, and rebuilds channelList from its TV channels.
	 */
	@Override
	public Map<Channel, TVChannel> reloadLastMapping(ArrayList<Channel> channels) {
		Channel.mapping = Settings.getSharedInstance(null).getLastMapping(uuid,channels);
		channelList = new ArrayList<TVChannel>(Channel.mapping.values());
		if(Channel.mapping != null)
			 return Channel.mapping;
		else
		 	Channel.mapping = new HashMap<>();
		return Channel.mapping;
	}

	@Override
	public Map<String, TVChannel> getRawChannels() {
		return channelListByLCName;
	}

	@Override
	public String getUUID() {
		return uuid;
	}

	@Override
	public String getHost() {
		return service.getLocation().getHost();
	}

	@Override
	public String getDisplayName() {
		return service.getDescription().getFriendlyName();
	}

	/**
	 * Returns at once. The fetch runs on its own thread and reports through the Manager callback,
	 * and a call made while an earlier fetch thread is alive is ignored.
	 */
	@Override
	public void fetchChannelMapping() {
		if (deviceControl != null) {
			if (fetchThread == null || !fetchThread.isAlive()) {
				fetchThread = new Thread(new Runnable() {
					@Override
					public void run() {
						deviceControl.fetchChannelMapping();
					}
				});
				fetchThread.start();
			}

		}
	}

	/**
	 * No pairing step is made, so access is reported as granted.
	 */
	@Override
	public AuthStatus getAuthStatus() throws IOException {
		return AuthStatus.Granted;
	}

	@Override
	public void switchToChannel(Channel channel)
			throws NotAuthorizedException, IOException {
		if (deviceControl != null) {
			deviceControl.switchToChannel(channel);
		}
	}

	@Override
	public void changeVolume(VolumeCommandEnum volumeCommand)
			throws NotAuthorizedException, IOException {
		if (deviceControl != null) {
			deviceControl.setVolume(volumeCommand);
		}
	}

	/**
	 * The fetch started here runs on another thread, so this mapping uses whatever the name index
	 * holds at call time; the result also becomes the static Channel.mapping.
	 */
	@Override
	public Map<Channel, TVChannel> mapChannelNumbers(List<Channel> channels)
			throws NotAuthorizedException, IOException {
		if (deviceControl == null) {
			return null;
		}
		if (channelList.isEmpty()) {
			fetchChannelMapping();
		}
		Channel.mapping = RemoteUtil.mapChannelNumbers(channels, channelListByLCName);
		return Channel.mapping;
	}

	/**
	 * Drops the in-memory channels, mapping, key and URL cache, then writes a null URL list and a
	 * null client key for this uuid to Settings.
	 */
	@Override
	public void reset() {
		channelListByLCName.clear();
		if (channelList != null) {
			channelList.clear();
		}
		Channel.mapping = null;
		pairingKey = null;
		urls = null;
		saveChannelUrls(null);
		Settings.getSharedInstance(null).setTVFeatureSelectedDeviceClientKey(uuid, null);
	}

	/**
	 * Stored under uuid; switchToChannel reads them back through loadURLs.
	 */
	private void saveChannelUrls(ArrayList<TVChannel> channels) {
		Settings.getSharedInstance(null).saveUrls(uuid,channels);
	}

	@Override
	public void handleCallBack(CallBack callback, String callbackName) throws IOException {

	}

	@Override
	public boolean replaces(DeviceDriver driver) {
		return false;
	}

	/**
	 * Inner instance class that shares the outer controlURL, uuid, channel index, list and URL
	 * cache.
	 */
	private final class DeviceControl {
		private TVChannel channel;

		public DeviceControl() {
			if (uuid != null) {
				pairingKey = Settings.getSharedInstance(null).getTVFeatureSelectedDeviceClientKey(uuid);
			}
		}

		/**
		 * Reads the current mute state and sends the opposite: a reply of 0 sends DesiredMute
		 * true, 1 sends false. A failed read, or any other number, sends nothing, and a failed
		 * send is ignored.
		 */
		private void toggleMute() {
			String muteStr = getMute();
			Integer muted = muteStr != null ? Integer.parseInt(muteStr) : null;
			String contentStr = null;
			if( muted == null ) return;
			if (muted == 0) {
				contentStr = "<InstanceID>0</InstanceID>\n" +
						"<Channel>Master</Channel>\n" +
						"<DesiredMute>true</DesiredMute>\n";
			} else if (muted == 1) {
				contentStr = "<InstanceID>0</InstanceID>\n" +
						"<Channel>Master</Channel>\n" +
						"<DesiredMute>false</DesiredMute>\n";
			}
			if( contentStr == null ) return;
			try {
				sendCommands("RenderingControl:3", "RenderingControl1", "SetMute",
						contentStr, null, PORT);
			} catch (IOException e) { }
		}


		/**
		 * Returns the text of the CurrentMute tag from the reply, or null when the request fails.
		 */
		private String getMute() {
			String contentStr = "<InstanceID>0</InstanceID>\n" +
					"<Channel>Master</Channel>\n";
			try {
				return sendCommands("RenderingControl:3", "RenderingControl1", "GetMute",
						contentStr, "CurrentMute", PORT);
			} catch (IOException e) {
				return null;
			}
		}

		private String getVolume() {
			String contentStr = "<InstanceID>0</InstanceID>\n" +
					"<Channel>Master</Channel>\n";
			try {
				return sendCommands("RenderingControl:3", "RenderingControl1", "GetVolume",
						contentStr, "CurrentVolume", PORT);
			} catch (IOException e) {
				return null;
			}
		}

		/**
		 * Up and down become one-step volume changes and mute becomes a toggle; any other command
		 * does nothing.
		 */
		public void setVolume(VolumeCommandEnum volumeCommand)
				throws IOException, NotAuthorizedException {
			if (volumeCommand == VolumeCommandEnum.VolumeDown) {
				setVolume(false);
			} else if (volumeCommand == VolumeCommandEnum.VolumeUp) {
				setVolume(true);
			} else if (volumeCommand == VolumeCommandEnum.VolumeMute) {
				toggleMute();
			}
		}

			/**
			 * Steps the volume by one relative to the device's current value, e.g. CurrentVolume
			 * 12 gives SetVolume 13 on increase or 11 on decrease. A failed read sends nothing,
			 * and a failed send is ignored.
			 */
			private void setVolume(boolean increase) {
			String vol = getVolume();
			Integer volume = vol != null ? Integer.parseInt(vol) : null;
			if( volume == null ) return;
			if(increase)
				volume = volume+1;
			else
				volume = volume-1;
			String contentStr = "<InstanceID>0</InstanceID>\n" +
					"<Channel>Master</Channel>\n" +
					"<DesiredVolume>"+volume+"</DesiredVolume>\n";
			try {
				sendCommands("RenderingControl:3", "RenderingControl1", "SetVolume", contentStr, null, PORT);
			} catch (IOException e) {	}
		}

		/**
		 * Wraps contentStr in a SOAP envelope whose action element u:command lives in the
		 * urn:schemas-upnp-org:service:deviceType namespace, and posts it to
		 * /upnp/control/typeName on the given port. For RenderingControl:3 and GetVolume the
		 * SOAPACTION header is the quoted string ending in RenderingControl:3#GetVolume.
		 */
		private String sendCommands(String deviceType, String typeName, String command, String contentStr, String tag, int port)
				throws IOException {

			String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
					+ "<s:Body>"
					+
					"<u:"+command+" xmlns:u=\"urn:schemas-upnp-org:service:"+deviceType+"\">\n" +
					contentStr +
					"\n</u:"+command+">\n" +
					"</s:Body>"
					+ "</s:Envelope>";

			URL url = new URL(controlURL.getProtocol(), controlURL.getHost(), port,
					"/upnp/control/"+typeName );

			String soapAction = "\"urn:schemas-upnp-org:service:"+deviceType+"#"+command+"\"";
			return performCall(url, body, soapAction, tag);
		}

		// Refuses DOCTYPE declarations where the parser supports that feature
		private DocumentBuilderFactory newBuilderFactory() {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			try {
				builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not available on this parser
			}
			return builderFactory;
		}

		/**
		 * The reply is parsed only when Content-Length is positive, so a reply without a length
		 * gives null. A null tag means the action is sent only for its effect. Parse errors are
		 * printed and give null, while IOException reaches the caller; the connection is closed on
		 * both paths.
		 */
		private String performCall(URL url, String body, String soapAction, String tag)
				throws IOException {
			HttpURLConnection connection = writeRequest(url, body, soapAction);

			String answer = null;
			if (connection.getContentLength() > 0) {
				DocumentBuilderFactory builderFactory = newBuilderFactory();

				try {
					DocumentBuilder builder = builderFactory
							.newDocumentBuilder();
					Document doc = builder.parse(connection.getInputStream(),
							"");
					if (doc != null) {
						final Element rootElem = doc.getDocumentElement();
						if (rootElem != null && tag != null) {
							answer = ServiceDescription
									.getTagValue(rootElem, tag);
						}
					}

				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} finally {
					if( connection != null )
						connection.disconnect();
				}

			} else {
				connection.disconnect();
			}

			return answer;
		}

		/**
		 * Sets the SOAP headers and timeouts on a connection wrapped by Firebase Performance
		 * instrumentation, writes the body, and returns the open connection for the caller to read
		 * and close.
		 */
		private HttpURLConnection writeRequest(URL url, String body,
				String soapAction) throws IOException {
			HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			conn.setRequestMethod("POST");
			conn.setRequestProperty("CONTENT-TYPE", "text/xml; charset=\"utf-8\"");
			conn.setRequestProperty("SOAPACTION", soapAction);
			conn.setRequestProperty("USER-AGENT", "Windows2000/0.0 UPnP/1.0 PhilipsIntelSDK/1.4 DLNADOC/1.50");
			conn.setReadTimeout(RECEIVE_TIMEOUT);
			conn.setConnectTimeout(CONNECT_TIMEOUT);

			// Output has to be enabled before getOutputStream, so this comes before the body is
			// written.
			conn.setDoOutput(body != null);

			if (body != null) {
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("utf-8"));
				os.close();
			}

			conn.connect();
			return conn;
		}

		/**
		 * Requests the direct children of 0/TROOT/type from the given index; RequestedCount 0
		 * leaves the page size to the device. A failed request returns null, which ends the paging
		 * loop in fetchItems.
		 */
		public ArrayList<TVChannel> fetchChannelMapping(int start, String type) {

			String command = "<ObjectID>0/TROOT/"+type+"</ObjectID>\n" +
					"<BrowseFlag>BrowseDirectChildren</BrowseFlag>\n" +
					"<Filter>*</Filter>\n" +
					"<StartingIndex>"+start+"</StartingIndex>\n" +
					"<RequestedCount>0</RequestedCount>\n" +
					"<SortCriteria></SortCriteria>\n";
			try {
				return sendChannelCommands("ContentDirectory:3", "ContentDirectoryNmsO", "Browse", command, "ChannelItems", PORTCD);
			} catch (IOException e) {
				return null;
			}
		}

		/**
		 * Builds the same envelope as sendCommands, but the reply is parsed into channels rather
		 * than a single tag value.
		 */
		private ArrayList<TVChannel> sendChannelCommands(String deviceType, String typeName, String command, String contentStr, String tag, int port)
				throws IOException {

			String soapAction = "\"urn:schemas-upnp-org:service:"+deviceType+"#"+command+"\"";

			String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
					+ "<s:Body>"
					+
					"<u:"+command+" xmlns:u=\"urn:schemas-upnp-org:service:"+deviceType+"\">\n" +
					contentStr +
					"\n</u:"+command+">\n" +
					"</s:Body>"
					+ "</s:Envelope>";

			URL url = new URL(controlURL.getProtocol(), controlURL.getHost(), port,
					"/upnp/control/"+typeName );

			return performChannelCall(url, body, soapAction, tag);
		}

		/**
		 * Only the tag ChannelItems is parsed, from the u:BrowseResponse element. An empty reply
		 * or any other tag gives null, and the return inside try still closes the connection in
		 * finally.
		 */
		private ArrayList<TVChannel> performChannelCall(URL url, String body, String soapAction, String tag)
				throws IOException {
			HttpURLConnection connection = writeRequest(url, body, soapAction);

			if (connection.getContentLength() > 0) {
				DocumentBuilderFactory builderFactory = newBuilderFactory();
				try {
					DocumentBuilder builder = builderFactory.newDocumentBuilder();
					Document doc = builder.parse(connection.getInputStream(), "");
					if (doc != null) {
						final Element rootElem = doc.getDocumentElement();
						if (rootElem != null && tag.equalsIgnoreCase("ChannelItems")) {
							Element element = ServiceDescription.getTag(rootElem, "u:BrowseResponse");
							return parseChannelResponse(element);
						}
					}

				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} finally {
					connection.disconnect();
				}
			} else {
				connection.disconnect();
			}
			return null;
		}

		/**
		 * The Result value is itself an XML document held as text, so it is parsed a second time.
		 * Each item takes its name from upnp:channelName and its number from upnp:channelID. A
		 * null element gives an empty list.
		 */
		private ArrayList<TVChannel> parseChannelResponse(Element rootEl)
				throws ParserConfigurationException, IOException, SAXException {

			ArrayList<TVChannel> channel_list = new ArrayList<TVChannel>();
			if(rootEl != null) {
				String answer_str = ServiceDescription.getTagValue(rootEl, "Result" );
				DocumentBuilderFactory builderFactory = newBuilderFactory();
				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				Document doc = builder.parse(new InputSource(new StringReader(answer_str)));
				if(doc != null) {
					NodeList nl = doc.getElementsByTagName("item");
					if(nl != null) {
						int i = 0;
						while (i < nl.getLength()) {
							Node item = nl.item(i);
							NodeList item_list = item.getChildNodes();
							Element el = (Element) item;
							String numberStr = ServiceDescription.getTagValue(el, "upnp:channelName");
							String urlCheck = ServiceDescription.getTagValue(el, "upnp:channelID");
							TVChannel tvChannel = new TVChannel( );
							tvChannel.channelName = numberStr;
							try {
								// A channelID of "12" gives majorNumber 12; a value that is not an
								// integer skips the whole item, and i is advanced before continue
								// so the loop still ends.
								tvChannel.majorNumber = Integer.parseInt(urlCheck);
							} catch (NumberFormatException e) {
								i++;
								continue;
							}
							channel_list.add(tvChannel);
							if( item_list!= null ) {
								ArrayList<String> urls = new ArrayList<>();
								for( int j = 0; j < item_list.getLength(); j++ ) {
									Node node = item_list.item(j);

									Element el_j = null;
									if( node instanceof Element)
										el_j = (Element) node;

									// A parser that is not namespace-aware gives a null local
									// name, so the second branch compares the full tag name
									// instead.
									if( el_j!= null && el_j.getLocalName() != null && el_j.getLocalName().equalsIgnoreCase("res") ) {
										String res = item_list.item(j).getTextContent();
										if( res != null && !res.isEmpty() )
											urls.add(res);
									} else if( el_j!= null && el_j.getTagName() != null && el_j.getTagName().equalsIgnoreCase("res") ) {
										String res = item_list.item(j).getTextContent();
										if( res != null && !res.isEmpty() )
											urls.add(res);
									}
								}
								// One res value becomes the main URL. With two, the first is
								// secondary and the second is main. Three or more set neither.
								if( !urls.isEmpty() ) {
									if( urls.size() == 1 )
										tvChannel.urlMain = urls.get(0);
									else if( urls.size() == 2 ) {
										String urlSec = urls.get(0);
										tvChannel.urlSec = urlSec;
										tvChannel.urlMain = urls.get(1);
									}
								}
							}
							i++;
						}
					}
				}
			}

			return  channel_list;
		}

		/**
		 * Collects satellite channels and then terrestrial ones, each through paging, then
		 * rebuilds the index and list. It runs on whichever thread calls it: the fetch thread, or
		 * the caller of switchToChannel.
		 */
		public void fetchChannelMapping() {
			ArrayList<TVChannel> channels = new ArrayList<>();
			fetchItems("WatchSat", channels, 0);
			fetchItems("WatchTV", channels, 0);

			// Both are cleared only after all requests are done, so the old channels stay
			// available while the fetch runs.
			channelListByLCName.clear();
			channelList.clear();
			for (TVChannel channel : channels) {
				channelListByLCName.put(
						channel.channelName.toLowerCase(Locale.getDefault()), channel);

				channelList.add(channel);
			}
			// With no channels the callback gets message code 5. Otherwise the URLs are saved, a
			// SelectTVFragment callback is told the count, and the callback is told data is
			// available.
			if (channels.isEmpty()) {
				if (Manager.getSharedInstance().getCallBack() != null)
					Manager.getSharedInstance().getCallBack().messageDispatch(5);
			} else {
				saveChannelUrls(channels);
				if(Manager.getSharedInstance().getCallBack() != null && Manager.getSharedInstance().getCallBack() instanceof SelectTVFragment) {
					SelectTVFragment frag = (SelectTVFragment) Manager.getSharedInstance().getCallBack();
					frag.channelsFound(channels.size());
				}
				if(Manager.getSharedInstance().getCallBack() != null) {
					Manager.getSharedInstance().getCallBack().dataAvailable();
				}
			}
		}

		// Pages of 50 items are requested until a page of another size arrives; a failed request ends the fetch
		private void fetchItems(String type, ArrayList<TVChannel> channels, int start) {
			// For 120 channels the pages at start 0, 50 and 100 return 50, 50 and 20, giving 120.
			// When the total is a multiple of 50, one extra request returns a shorter page and
			// ends the loop. Pages read before a failure are kept.
			while (true) {
				ArrayList<TVChannel> channels_list = fetchChannelMapping(start,type);
				if(channels_list == null) {
					return;
				} else if(channels_list.size() == 50) {
					start += 50;
					channels.addAll(channels_list);
				} else {
					channels.addAll(channels_list);
					return;
				}
			}
		}

		/**
		 * Looks up the stored URL pair by channel number, and a number with no pair does nothing.
		 * If no URLs are stored, it fetches the channels on the calling thread instead, and this
		 * call switches no channel.
		 */
		public void switchToChannel(Channel channel) {
			if( urls == null || urls.isEmpty() ) {
				urls = Settings.getSharedInstance(null).loadURLs(uuid);
			}
			if( urls != null && !urls.isEmpty() ) {
				Settings.URLPair urlPair = urls.get(channel.getNumber());
				if(urlPair != null ) {
					makeGetCall(urlPair);
				}
			} else {
				fetchChannelMapping( );
			}
		}

		/**
		 * Sends a default GET to the main URL and checks only the status code, without reading the
		 * body. If the code is not 200, the secondary URL, when present, is requested once.
		 */
		private void makeGetCall(Settings.URLPair pair) {
			if( pair.urlMain == null || pair.urlMain.isEmpty() )
				return;

			URL url = null;
			try {
				url = new URL(pair.urlMain);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return;
			}
			HttpURLConnection http = null;
			try {
				http = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
				// getResponseCode is what sends the request and waits for the status line.
				if( http.getResponseCode() != 200 ) {
					http.disconnect();
					http = null;
					if( pair.urlSec != null && !pair.urlSec.isEmpty() ) {
						try {
							url = new URL(pair.urlSec);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
						http = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
						http.getResponseCode();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (http != null)
					http.disconnect();
			}

		}
	}
}

package de.galvirix.tvproapp.tvpro.constants;

/**
 * Endpoints of the programme-guide server. Prefixes end with "/" and get an id or a date path
 * appended by their callers. The server root is the setting (system property) programguide.url,
 * which defaults to the live API.
 */
public class UrlConstants {

	public static String BASE_URL = System.getProperty("programguide.url",
			"https://api.programguide.example/api/v1/");

	// + {channelId}/sendungen/tvdatum/{isoDate}
	public static String GET_PROGRAMS_FOR_THE_DAY = BASE_URL + "sender/";
	public static String GET_ALL_AVAILABLE_CHANNELS = BASE_URL + "sender";
	// + {showServerID}
	public static String SHOW_DETAILS_BY_ID = BASE_URL + "sendungen/";
	// + {providerServerID}
	public static String GET_SENDERS_INFO = BASE_URL + "senderinfo/";
	// + {groupID}
	public static String GET_GROUP_INFO = BASE_URL + "gruppen/";
	// + {isoDate}?sender=...&portrait_columns=N
	public static String GET_MAGAZINE_LAYOUT_INFO = BASE_URL + "magazin/tvdatum/";
	// + {isoDate}
	public static String GET_USER_TIPPS = BASE_URL + "topMerkliste/tvdatum/";
	// + {showServerID}
	public static String WATCHLIST_UPDATE = BASE_URL + "merkliste/";
	public static String REQUEST_USERID = BASE_URL + "userid";
	public static String REQUEST_CHANNELMAPPING = BASE_URL + "quoten/sender";
	public static String REQUEST_CHANNEL_RATING_DE = BASE_URL + "quoten/de";

	// + image path ("Bild")
	public static String BASE_URL_IMAGE_TABLET = BASE_URL + "bilder/tablet/";
	public static String BASE_URL_IMAGE_THUMBNAIL = BASE_URL + "bilder/thumbnail/";
	public static String BASE_URL_IMAGE_STRETCHED = BASE_URL + "bilder/stretched/";
	// + {channelId}.png
	public static String BASE_URL_SENDERS_ICON = BASE_URL + "senderlogos/";
}

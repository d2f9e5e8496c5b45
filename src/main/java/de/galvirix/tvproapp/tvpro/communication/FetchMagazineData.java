/*
 * Loads the magazine page layout for one day, keeps the raw JSON in the app's cache directory, and
 * parses it into MagazinePage objects that are published through TVProSharedDataHolder.
 * fetchMagazineData builds the request URL from the date, the channel list and the column count
 * for the current screen orientation. It reads the content from cache or from the server, then
 * streams it through readMessage, which maps each page and calls extractBlocks for its portrait
 * and landscape layouts. The static MagazineItemTypes.DEFAUTL_COLUM_COUNT is set here and read by
 * processURL, so it must be assigned before the URL is built.
 */
package de.galvirix.tvproapp.tvpro.communication;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.galvirix.tvproapp.tvpro.communication.thread.FetchTodaysShowThread;
import de.galvirix.tvproapp.tvpro.constants.MagazineItemTypes;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.items.magazine.MagazineBlockImg;
import de.galvirix.tvproapp.tvpro.items.magazine.MagazineOrientation;
import de.galvirix.tvproapp.tvpro.items.magazine.MagazinePage;
import de.galvirix.tvproapp.tvpro.items.magazine.MagazineSecBlock;
import de.galvirix.tvproapp.tvpro.items.magazine.MagazineSections;
import de.galvirix.tvproapp.tvpro.utils.JSONUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class FetchMagazineData extends TVShowServerRequest {
	private FetchMagazineData() {
	}

	/**
	 * The lazily loaded holder creates the single FetchMagazineData instance on the first
	 * getInstance call.
	 */
	private static class FetchChannelMappingHolder {
		public static final FetchMagazineData INSTANCE = new FetchMagazineData();
	}

	public static FetchMagazineData getInstance() {
		return FetchChannelMappingHolder.INSTANCE;
	}

	/**
	 * Only the first element of the sections array is read. The MagazineSections object is
	 * attached to the orientation only when that element has a columns value, but its blocks are
	 * filled either way.
	 */
	private void extractBlocks(MagazineOrientation magazineOrientation,
			JsonNode orientationSections) {
		JsonNode sectionBlocks;
		JsonNode columns;
		if (orientationSections != null && orientationSections.isArray()) {
			sectionBlocks = orientationSections.get(0);
		} else {
			sectionBlocks = null;
		}
		if (sectionBlocks == null) {
			return;
		}
		columns = sectionBlocks.get("columns");
		MagazineSections magazineSections = new MagazineSections();
		if (columns != null) {
			magazineSections.setColumns(columns.asInt());
			magazineOrientation.getSections().add(magazineSections);
		}
		JsonNode blocks = sectionBlocks.get("blocks");
		if (blocks != null && blocks.isArray()) {
			for (JsonNode block : blocks) {
				MagazineSecBlock magazineSecBlock = new MagazineSecBlock();
				magazineSections.getBlocks().add(magazineSecBlock);
				
				// Each block is expected to carry type, sendung_id and modified keys, because get
				// returns null for a missing key and the chained call would then throw.
				String type = block.get("type").asText();
				int sendungId = block.get("sendung_id").asInt();
				String modifiedTS = block.get("modified").asText();
				if (modifiedTS != null) {					
					Date parsedModifiedTS = null;				
					try {
						// The trailing 'Z' is matched as literal text, so the timestamp is read in
						// the device's default time zone. On a parse failure the block's modified
						// value is set to null.
						SimpleDateFormat sdfDateOnly = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
						parsedModifiedTS = sdfDateOnly.parse(modifiedTS);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					magazineSecBlock.setModified(parsedModifiedTS);
				}
				JsonNode rectangle = block.get("rectangle");
				if (type != null) {
					// Every block that has a type gets the shape "rectangle", whether or not a
					// rectangle node is present.
					magazineSecBlock.setShape("rectangle");
					magazineSecBlock.setType(type);
				}
				magazineSecBlock.setSendung_id(sendungId);

				if (rectangle != null) {
					magazineSecBlock.setX(rectangle.get("x").asInt());
					magazineSecBlock.setY(rectangle.get("y").asInt());
					magazineSecBlock.setWidth(rectangle.get("width").asInt());
					magazineSecBlock.setHeight(rectangle.get("height")
							.asInt());
				}
				JsonNode imgNode = block.get("images");
				if (imgNode != null && imgNode != null
						&& imgNode.isArray()) {
					// Any images already on the block are dropped, and the images are then added
					// in array order.
					magazineSecBlock.getImages().clear();
					for (JsonNode imageCurNodes : imgNode) {
						MagazineBlockImg magazineBlockImg = new MagazineBlockImg();
						magazineBlockImg.setImageID(imageCurNodes.get("id")
								.asInt());

						JsonNode dominatingColors = imageCurNodes
								.get("dom_colors");
						if (dominatingColors != null
								&& dominatingColors != null
								&& dominatingColors.isArray()) {
							// fetch just the first color
							for (JsonNode dominatingColorCur : dominatingColors) {
								magazineBlockImg
										.setDomColor(dominatingColorCur
												.asText());
								break;
							}
						}
						magazineSecBlock.getImages().add(magazineBlockImg);
					}
				}
			}
		}

	}

	/**
	 * @param date
	 *            if null, the now date is used
	 */
	public boolean fetchMagazineData(Activity activity, String URL, Date date) {
		JsonParser parser = null;
		String content = null;
		// With no date, the inherited getDate supplies the string. With a date, the time is pinned
		// to 05:00:00 local time and formatted with milliseconds and the zone offset, giving that
		// day's value ending in T05:00:00.000+01:00 in a UTC+1 zone.
		String dateCur = date == null ? getDate() : null;
		if (date != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.set(Calendar.HOUR_OF_DAY, 5);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			DateTime dateTimeFormat = new DateTime(cal.getTime());
			dateCur = dateTimeFormat.toString(DateTimeFormat
					.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ"));
		}
		MagazineItemTypes.DEFAUTL_COLUM_COUNT = TVProMiscUtil
				.getColumnSize(activity);
		String colums = null;
		// The current screen orientation decides which query key carries the column count.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			colums = "&landscape_columns=";
		} else {
			colums = "&portrait_columns=";
		}
		URL = processURL(URL, dateCur, FetchTodaysShowThread.getChannelsPlus(activity), colums);

		// If the cached content comes back null or empty, the code falls back to a server request,
		// and a non-null reply is written back to the cache.
		if (isLocalAvail(activity, URL)) {
			content = readFromFile(activity, URL);
			if (content == null || content.isEmpty()) {
				content = requestServer(activity, URL, true);
				if (content != null) {
					writeToFile(activity, URL, content);
				}

			}

		} else {
			content = requestServer(activity, URL, true);
			if (content != null) {
				writeToFile(activity, URL, content);
			}

		}

		if (content == null) {
			return false;
		}

		try {
			parser = JSONUtil.getFactory().createParser(content);

		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The parser is null when its creation failed. The shared magazine data is replaced only
		// when at least one page was parsed; otherwise the previous pages stay published and false
		// is returned.
		if (parser != null) {
			ArrayList<MagazinePage> magazineData = null;
			magazineData = readMessage(parser);
			if (magazineData != null && !magazineData.isEmpty()) {
				TVProSharedDataHolder.getInstance().getMagazineData()
						.clear();

				TVProSharedDataHolder.getInstance().setMagazineData(
						magazineData);
				return true;
			}

		}
		return false;
	}

	/**
	 * The file name is the URL's last path segment, which excludes the query string, so URLs that
	 * differ only in sender list or column count map to the same name.
	 */
	private boolean isLocalAvail(Context context, String URL) {
		Uri uriContent = Uri.parse(URL);
		String fileName = uriContent.getLastPathSegment();
		File file = new File(context.getCacheDir(), fileName);
		if (file.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Produces base + date + "?sender=" + comma-joined channel IDs + column key + count. Example:
	 * channels 3 and 7, "&portrait_columns=" and a count of 2 give
	 * …<date>?sender=3,7&portrait_columns=2. The setLength call removes the trailing comma; with
	 * no channels it removes the '=' of "?sender=" instead.
	 */
	protected String processURL(String baseURL, String date,
			List<Channel> channels, String colums) {
		StringBuilder builder = new StringBuilder(baseURL);
		builder.append(date);
		builder.append("?sender=");
		for (Channel channelCur : channels) {
			builder.append(channelCur.getID() + ",");
		}
		builder.setLength(builder.length() - 1);
		builder.append(colums);
		builder.append(MagazineItemTypes.DEFAUTL_COLUM_COUNT);		
		return builder.toString();
	}

	/**
	 * Reads the file line by line and appends '\n' after each line, so non-empty content always
	 * ends with a newline. Returns null on an I/O error.
	 */
	public String readFromFile(Context context, String url) {
		Uri uriContent = Uri.parse(url);
		String fileName = uriContent.getLastPathSegment();
		try {
			File file = File.createTempFile(fileName, null,
					context.getCacheDir());
			FileReader fr = new FileReader(file);
			BufferedReader br = new BufferedReader(fr);
			StringBuilder sb = new StringBuilder();
			String line;

			while ((line = br.readLine()) != null) {
				sb.append(line + '\n');
			}
			br.close();
			return sb.toString();
		} catch (IOException ex) {

			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * The first nextToken moves onto the root object. The loop then reads each field name and
	 * advances to its value. A "pages" field, matched in any case, is read as a tree, and every
	 * other value is skipped. On a parse or I/O error the pages collected so far are returned, and
	 * the parser is closed before returning.
	 */
	protected ArrayList<MagazinePage> readMessage(JsonParser parser) {
		ArrayList<MagazinePage> magazineData = new ArrayList<MagazinePage>();
		try {
			parser.nextToken();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String attribute = parser.getCurrentName();
				parser.nextToken();

				if (attribute != null
						&& attribute
								.equalsIgnoreCase("pages")) {
					ArrayNode pagesNodes = parser.readValueAsTree();
					for (int i = 0; i < pagesNodes.size(); i++) {
						JsonNode pageArrayElement = pagesNodes.get(i);
						// Plain page fields are mapped by JSONUtil.parseJson, while the nested
						// orientation layouts are built by hand below.
						MagazinePage magazinePage = JSONUtil.parseJson(
								pageArrayElement, MagazinePage.class);
						ObjectNode objectNode = (ObjectNode) pageArrayElement
								.get("orientation");
						// portrait
						if (objectNode != null) {
							JsonNode portraitOrientation = objectNode
									.get("portrait");

							// fill MagazineOrientation
							MagazineOrientation magazineOrientation;
							JsonNode orientationSections;
							// When a page has both layouts, its orientation list holds portrait
							// first and landscape second.
							if (portraitOrientation != null) {
								magazineOrientation = new MagazineOrientation();
								magazineOrientation
										.setType(MagazineOrientation.PORTRAIT);
								magazinePage.getOrientation().add(
										magazineOrientation);
								orientationSections = portraitOrientation
										.get("sections");
								if (orientationSections != null) {
									extractBlocks(magazineOrientation,
											orientationSections);
								}

							}

							// landscape
							JsonNode landscapeOrientation = objectNode
									.get("landscape");
							if (landscapeOrientation != null) {
								magazineOrientation = new MagazineOrientation();
								magazineOrientation
										.setType(MagazineOrientation.LANDSCAPE);
								magazinePage.getOrientation().add(
										magazineOrientation);
								orientationSections = landscapeOrientation
										.get("sections");
								if (orientationSections != null) {
									extractBlocks(magazineOrientation,
											orientationSections);
								}

							}

						}

						magazineData.add(magazinePage);

					}
				} else {
					// skipChildren jumps over a whole nested object or array value and does
					// nothing for a scalar.
					parser.skipChildren();
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			parser.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return magazineData;
	}

	/**
	 * Method to store data in a local file
	 */
	public void writeToFile(Context context, String URL, String content) {
		try {

			Uri uriContent = Uri.parse(URL);
			String fileName = uriContent.getLastPathSegment();

			File file = File.createTempFile(fileName, null,
					context.getCacheDir());
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			try {
				fileOutputStream.write(content.getBytes());
			} finally {
				fileOutputStream.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}

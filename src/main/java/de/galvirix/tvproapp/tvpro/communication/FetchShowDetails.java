/*
 * Fetches one show's detail JSON from the server, parses it into a fresh TVShowToday, and merges
 * the result into the matching stored show. getDetails drives the flow: requestServer returns the
 * body, readMessage walks it token by token, and persistRefresh finds the stored row in the today
 * table or else the upcoming table, copies fields and child collections onto it through
 * copyshowData, then updates and refreshes that row. PersistRefresh runs the same persistence step
 * on its own thread for a show already in hand. Failures are printed and then either skipped or
 * turned into a null result.
 */
package de.galvirix.tvproapp.tvpro.communication;

import android.app.Activity;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.j256.ormlite.dao.Dao;

import de.galvirix.tvproapp.tvpro.model.Flag;
import de.galvirix.tvproapp.tvpro.model.Image;
import de.galvirix.tvproapp.tvpro.model.Menschen;
import de.galvirix.tvproapp.tvpro.model.Rating;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.model.TVShowUpcoming;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import de.galvirix.tvproapp.tvpro.utils.JSONUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class FetchShowDetails extends TVShowServerRequest {

	/**
	 * Builds a new instance on every call; the outer class holds no fields, so any instance
	 * behaves the same.
	 */
	public static FetchShowDetails getInstance() {
		return new FetchShowDetails();
	}

	/**
	 * Returns the parsed show after merging it into the database, or null when the server gives no
	 * body, the parser cannot be created, or readMessage rejects the response.
	 */
	public TVShowBase getDetails(Activity activity, String urlString, TVShowBase tvShow, boolean persistForeignObjects) {

		JsonParser parser = null;
		try {
			// The server ID is appended to urlString with no separator, so urlString must already
			// end where the ID belongs.
			String jsonString = requestServer(activity, urlString + tvShow.getShowServerID(), false);
			if (jsonString == null)
				return null;
			try {
				parser = JSONUtil.getFactory().createParser(jsonString);
			} catch (JsonParseException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// A failed parser creation leaves parser null, which makes readTVShow null and the
			// method return null below.
			final TVShowToday readTVShow = parser != null ? readMessage(parser, persistForeignObjects) : null;

			if (readTVShow != null) {
				// readMessage never sets the watch flag, so it is carried over from the caller's
				// show; only a true value is carried.
				if (tvShow.isToWatch())
					readTVShow.setWatch(true);
				// The returned object is the freshly parsed show, not the stored row that
				// persistRefresh updates.
				persistRefresh(activity, readTVShow, persistForeignObjects);
			} else {
				return null;
			}
			return readTVShow;
		} finally {
			// Runs on every exit path, including the early return after a null readTVShow;
			// readMessage may already have closed the parser.
			if (parser != null)
				try {
					parser.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Reads one top-level JSON object into a new TVShowToday, or returns null on a parse failure
	 * or an unacceptable ShowType. Child arrays are collected into local lists and attached to the
	 * show only when persistForeignObjects is set.
	 */
	@SuppressWarnings("unused")
	private TVShowToday readMessage(JsonParser jsonParser, boolean persistForeignObjects) {

		TVShowToday show = new TVShowToday();
		final List<Image> images = new ArrayList<Image>();
		final List<Flag> flags = new ArrayList<Flag>();
		final List<Menschen> mensche = new ArrayList<Menschen>();
		final List<Rating> ratings = new ArrayList<Rating>();

		String value;
		try {
			// Consumes the opening START_OBJECT so that the loop below starts on field names.
			jsonParser.nextToken();
		} catch (JsonParseException e3) {
			e3.printStackTrace();
		} catch (IOException e3) {
			e3.printStackTrace();
		}
		try {
			// Nested objects and arrays are consumed whole by readValueAsTree or skipChildren, so
			// only the top-level END_OBJECT ends this loop.
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = jsonParser.getCurrentName();
				// Moves from the field name to its value; the getters below read that value token.
				jsonParser.nextToken();
				if (fieldname != null && fieldname.equals("Id")) {
					show.setShowServerID(jsonParser.getIntValue());
				} else if (fieldname != null && fieldname.equalsIgnoreCase("HashTag")) {
					show.setHashTag(jsonParser.getText());
				} else if (fieldname != null && fieldname.equalsIgnoreCase("Untertitel")) {
					show.setOtherTitle(jsonParser.getText());
				} else if (fieldname != null && fieldname.equalsIgnoreCase("Originaltitel")) {
					show.setOriginalTitle(jsonParser.getText());
				} else if (fieldname != null && fieldname.equalsIgnoreCase("Land")) {
					show.setLand(jsonParser.getText());
				} else if (fieldname != null && fieldname.equalsIgnoreCase("Jahr")) {
					show.setReleaseYear(jsonParser.getText());
				} else if (fieldname != null && fieldname.equalsIgnoreCase("FolgeNr")) {
					show.setFolgeNr(jsonParser.getText());
				} else if (fieldname != null && fieldname.equalsIgnoreCase("FSK")) {
					show.setFsk(jsonParser.getText());
				} else if (fieldname != null && fieldname.equalsIgnoreCase("FolgenAnzahl")) {
					show.setFolgenAnzahl(jsonParser.getText());
				} else if (fieldname != null && fieldname.equalsIgnoreCase("StaffelNr")) {
					show.setStaffelNr(jsonParser.getText());
				} else if (fieldname != null && fieldname.equalsIgnoreCase("Originallaenge")) {
					show.setOriginalLength(jsonParser.getText());
				} else if (fieldname != null && fieldname.equalsIgnoreCase("Bilder")) {
					// Each array element is mapped on its own and elements that map to null are
					// dropped; for example, three entries with one failing give two images.
					ArrayNode node = jsonParser.readValueAsTree();
					for (int i = 0; i < node.size(); i++) {
						Object toParse = JSONUtil.parseJson(node.get(i), Image.class);
						if (toParse != null)
							images.add((Image) toParse);
					}
				} else if (fieldname != null && fieldname.equalsIgnoreCase("Flags")) {
					ArrayNode node = jsonParser.readValueAsTree();
					for (int i = 0; i < node.size(); i++) {
						Object toParse = JSONUtil.parseJson(node.get(i), Flag.class);
						if (toParse != null)
							flags.add((Flag) toParse);
					}
				} else if (fieldname != null && fieldname.equalsIgnoreCase("Menschen")) {
					ArrayNode node = jsonParser.readValueAsTree();
					for (int i = 0; i < node.size(); i++) {
						Object toParse = JSONUtil.parseJson(node.get(i), Menschen.class);
						if (toParse != null)
							mensche.add((Menschen) toParse);
					}
				} else if (fieldname != null && fieldname.equalsIgnoreCase("Bewertungen")) {
					ArrayNode node = jsonParser.readValueAsTree();
					for (int i = 0; i < node.size(); i++) {
						Object toParse = JSONUtil.parseJson(node.get(i), Rating.class);
						if (toParse != null)
							ratings.add((Rating) toParse);
					}

				} else if (fieldname != null && fieldname.equalsIgnoreCase("ShowType")) {
					value = jsonParser.getText();
					// A missing or unacceptable ShowType discards the whole show, not just this
					// field.
					if (value != null && TVProMiscUtil.isAcceptableBanner(value, false)) {
						show.setShowTypeOther(value);
					} else {
						return null;
					}
				} else if (fieldname != null && fieldname.equalsIgnoreCase("TexteV2")) {
					// Expects an object whose URL, URL_Text and Info members each hold a Text
					// entry; a missing member leaves the matching show field unchanged.
					TreeNode node = jsonParser.readValueAsTree();
					if (node != null) {
						ObjectNode entry = ((ObjectNode) node.get("URL"));
						if (entry != null) {
							value = entry.get("Text").textValue();
							if (value != null)
								show.setBannerURL(value);
						}

						entry = ((ObjectNode) node.get("URL_Text"));
						if (entry != null) {
							value = entry.get("Text").textValue();
							if (value != null)
								show.setBannerText(value);
						}
						entry = ((ObjectNode) node.get("Info"));
						if (entry != null) {
							value = entry.get("Text").textValue();
							if (value != null)
								show.setShowHinterGrund(value);
						}
					}
				} else if (fieldname != null && fieldname.equalsIgnoreCase("Texte")) {
					TreeNode node = jsonParser.readValueAsTree();
					// Entries are matched by their Kategorie text, ignoring case; when two entries
					// share a category, the later one wins.
					for (int i = 0; i < node.size(); i++) {
						ObjectNode entry = ((ObjectNode) node.get(i));
						if (entry != null) {
							JsonNode kategorie = entry.get("Kategorie");
							if (kategorie != null && kategorie.textValue().equalsIgnoreCase("Kurzkritik")) {
								show.setShowExtraDescription(entry.get("Text").textValue());
							} else if (kategorie != null && kategorie.textValue().equalsIgnoreCase("Beschreibung")) {
								show.setShowDescription(entry.get("Text").textValue());
							}
						}
					}
				} else {
					// Skips an unknown field's object or array in full; for a scalar value this
					// does nothing, since the value token is already current.
					jsonParser.skipChildren();
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
			return null;
		} catch (JsonMappingException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		try {
			jsonParser.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// When persistForeignObjects is false the collected lists are dropped and the info flag is
		// left as it was.
		if (persistForeignObjects) {
			show.getMenschen().addAll(mensche);
			show.getFlags().addAll(flags);
			show.getTvShowImages().addAll(images);
			show.getRatings().addAll(ratings);
			show.setInfo(true);
		}
		return show;

	}

	/**
	 * Looks the show up by server ID in the today table first and falls back to the upcoming
	 * table; when neither holds it, nothing is written. Exceptions are printed and swallowed.
	 */
	private void persistRefresh(Activity activity, TVShowBase tvShow, boolean persistForeignObjects) {
		// first try today
		final TVShowToday findShowbyID = TVProDBUtil.findShowbyID(activity, tvShow.getShowServerID());
		if (findShowbyID != null) {
			copyshowData(tvShow, findShowbyID, activity);
			try {
				Dao<TVShowToday, Integer> dao;
				if (persistForeignObjects)
					findShowbyID.setInfo(true);
				dao = TVProDBUtil.getDBHelper(activity).getTVShowTodayDAO();
				// Update and refresh run in one batch so the in-memory row matches what was
				// stored.
				dao.callBatchTasks(new Callable<Void>() {
					public Void call() throws SQLException {
						dao.update(findShowbyID);
						dao.refresh(findShowbyID);
						return null;
					}
				});
				dao.getWrappedIterable().close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		} else {
			// now try upcoming
			final TVShowUpcoming findUpcomingShowbyID = TVProDBUtil.findUpcomingShowbyID(activity,
					tvShow.getShowServerID());
			if (findUpcomingShowbyID != null) {
				copyshowData(tvShow, findUpcomingShowbyID, activity);
				try {
					Dao<TVShowUpcoming, Integer> dao;
					if (persistForeignObjects)
						findUpcomingShowbyID.setInfo(true);
					dao = TVProDBUtil.getDBHelper(activity).getTVShowUpcomingDAO();
					dao.callBatchTasks(new Callable<Void>() {
						public Void call() throws SQLException {
							dao.update(findUpcomingShowbyID);
							dao.refresh(findUpcomingShowbyID);
							return null;
						}
					});
					dao.getWrappedIterable().close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copies descriptive fields from the parsed show onto the stored one and rebuilds its four
	 * child collections from the parsed show's collections.
	 */
	private void copyshowData(final TVShowBase from, final TVShowBase to, final Activity activity) {
		// A false watch flag on the source never clears a stored true one.
		if (from.isToWatch())
			to.setWatch(from.isToWatch());
		to.setInfo(false);
		to.setShowDescription(from.getShowDescription());
		to.setShowHinterGrund(from.getShowHinterGrund());
		to.setShowExtraDescription(from.getShowExtraDescription());
		to.setOtherTitle(from.getOtherTitle());
		to.setOriginalTitle(from.getOriginalTitle());
		to.setLand(from.getLand());
		to.setStaffelNr(from.getStaffelNr());
		to.setFolgeNr(from.getFolgeNr());
		to.setFolgenAnzahl(from.getFolgenAnzahl());
		to.setFsk(from.getFsk());
		// Banner fields overwrite only with non-null values and the teaser only fills an empty
		// target, while the other text fields are copied even when null.
		if (from.getBannerURL() != null)
			to.setBannerURL(from.getBannerURL());
		if (from.getBannerText() != null)
			to.setBannerText(from.getBannerText());
		to.setReleaseYear(from.getReleaseYear());
		to.setOriginalLength(from.getOriginalLength());
		if (to.getTeaserURL() == null && from.getTeaserURL() != null)
			to.setTeaserURL(from.getTeaserURL());

		// The target's images are cleared and rebuilt from the source; when readMessage ran
		// without persistForeignObjects it attached no images, so the target may end up with none.
		to.getTvShowImages().clear();
		final Dao<Image, Integer> imageDao = TVProDBUtil.getDBHelper(activity).getImageDAO();
		try {
			imageDao.callBatchTasks(new Callable<Void>() {
				public Void call() throws SQLException {
					for (Image i : from.getTvShowImages()) {
						// The row is created first, then linked to the target (the upcoming type
						// is checked first) and updated, so the stored foreign key points at the
						// target.
						imageDao.createIfNotExists(i);
						if (to instanceof TVShowUpcoming)
							i.setTvShowUpcoming((TVShowUpcoming) to);
						else if (to instanceof TVShowToday)
							i.setTvShow((TVShowToday) to);
						to.getTvShowImages().add(i);
						imageDao.update(i);
					}
					return null;
				}
			});
			// Each of the four collections runs in its own batch and try, so a failure in one
			// leaves the others to proceed.
			imageDao.getWrappedIterable().close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		to.getRatings().clear();
		final Dao<Rating, Integer> ratingDao = TVProDBUtil.getDBHelper(activity).getRatingDAO();
		try {
			ratingDao.callBatchTasks(new Callable<Void>() {
				public Void call() throws SQLException {
					for (Rating i : from.getRatings()) {
						ratingDao.createIfNotExists(i);
						if (to instanceof TVShowUpcoming)
							i.setTvShowUpcoming((TVShowUpcoming) to);
						else if (to instanceof TVShowToday)
							i.setTvShowToday((TVShowToday) to);
						to.getRatings().add(i);
						ratingDao.update(i);
					}
					return null;
				}
			});
			ratingDao.getWrappedIterable().close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		to.getMenschen().clear();
		final Dao<Menschen, Integer> menschenDao = TVProDBUtil.getDBHelper(activity).getMenschenDAO();
		try {
			menschenDao.callBatchTasks(new Callable<Void>() {
				public Void call() throws SQLException {
					for (Menschen m : from.getMenschen()) {
						menschenDao.createIfNotExists(m);
						if (to instanceof TVShowUpcoming)
							m.setTvShowUpcoming((TVShowUpcoming) to);
						else if (to instanceof TVShowToday)
							m.setTvShowToday((TVShowToday) to);
						to.getMenschen().add(m);
						menschenDao.update(m);
					}
					return null;
				}
			});
			menschenDao.getWrappedIterable().close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		to.getFlags().clear();
		final Dao<Flag, Integer> flagDao = TVProDBUtil.getDBHelper(activity).getFlagDAO();
		try {
			flagDao.callBatchTasks(new Callable<Void>() {
				public Void call() throws SQLException {
					for (Flag f : from.getFlags()) {
						flagDao.createIfNotExists(f);
						if (to instanceof TVShowUpcoming)
							f.setTvShowUpcoming((TVShowUpcoming) to);
						else if (to instanceof TVShowToday)
							f.setTvShowToday((TVShowToday) to);
						to.getFlags().add(f);
						flagDao.update(f);
					}
					return null;
				}
			});
			flagDao.getWrappedIterable().close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Thread that performs the same lookup, copy and update as persistRefresh for a given show; as
	 * an inner class it uses the enclosing instance's copyshowData.
	 */
	public class PersistRefresh extends Thread {

		private Activity activity;
		private TVShowBase tvshow;
		private boolean persistForeignObjects;

		public PersistRefresh(Activity activity, TVShowBase show, boolean persistForeignObjects) {
			this.activity = activity;
			this.tvshow = show;
			this.persistForeignObjects = persistForeignObjects;
		}

		/**
		 * Mirrors persistRefresh step for step, including setting info only after copyshowData has
		 * reset it.
		 */
		protected Void doInBackground() {
			// first try today
			final TVShowToday findShowbyID = TVProDBUtil.findShowbyID(activity, tvshow.getShowServerID());
			if (findShowbyID != null) {
				copyshowData(tvshow, findShowbyID, activity);
				try {
					Dao<TVShowToday, Integer> dao;
					if (persistForeignObjects)
						findShowbyID.setInfo(true);
					dao = TVProDBUtil.getDBHelper(activity).getTVShowTodayDAO();
					dao.callBatchTasks(new Callable<Void>() {
						public Void call() throws SQLException {
							dao.update(findShowbyID);
							dao.refresh(findShowbyID);
							return null;
						}
					});
					dao.getWrappedIterable().close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			} else {
				// now try upcoming
				final TVShowUpcoming findUpcomingShowbyID = TVProDBUtil.findUpcomingShowbyID(activity,
						tvshow.getShowServerID());
				if (findUpcomingShowbyID != null) {
					copyshowData(tvshow, findUpcomingShowbyID, activity);
					try {
						Dao<TVShowUpcoming, Integer> dao;
						if (persistForeignObjects)
							findUpcomingShowbyID.setInfo(true);
						dao = TVProDBUtil.getDBHelper(activity).getTVShowUpcomingDAO();
						dao.callBatchTasks(new Callable<Void>() {
							public Void call() throws SQLException {
								dao.update(findUpcomingShowbyID);
								dao.refresh(findUpcomingShowbyID);
								return null;
							}
						});
						dao.getWrappedIterable().close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
			return null;
		}

		/**
		 * Runs the work on this thread; calling start rather than run is what moves it off the
		 * caller's thread.
		 */
		public void run() {
			doInBackground();
		}
	}

}

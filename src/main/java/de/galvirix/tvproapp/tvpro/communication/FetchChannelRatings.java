/*
 * Downloads channel ratings from the rating server and merges them into a ChannelMap list that the
 * caller owns. requestRating reads the GET reply as a ChannelMap list and copies each rating onto
 * the caller's entry with the same channel ID. It then replaces the contents of the caller's list
 * with only the matched entries. The single instance comes from a lazily loaded holder class.
 */
package de.galvirix.tvproapp.tvpro.communication;

import android.app.Activity;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectReader;

import de.galvirix.tvproapp.tvpro.model.ChannelMap;
import de.galvirix.tvproapp.tvpro.utils.JSONUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FetchChannelRatings extends RatingServerRequest {
	private FetchChannelRatings() {
	}

	public static FetchChannelRatings getInstance() {
		return FetchChannelRatingsHolder.INSTANCE;
	}

	private static class FetchChannelRatingsHolder {
		public static final FetchChannelRatings INSTANCE = new FetchChannelRatings();
	}

	/**
	 * Returns false and leaves channelMapList untouched when the server gives nothing, or when the
	 * reply does not parse or parses to an empty list. Otherwise it returns true, even if no ID
	 * matches, in which case the caller's list ends up empty. Example: the caller holds IDs 1, 2
	 * and 3 and the server rates 2 and 3, so the list becomes [2, 3] with their ratings set.
	 */
	public boolean requestRating(Activity activity, String URL,
			List<ChannelMap> channelMapList) {
		ArrayList<ChannelMap> filteredList = new ArrayList<ChannelMap>();

		ArrayList<ChannelMap> channelRatingList = null;

		String channelString = requestServerGet(URL, activity);

		if (channelString != null) {
			ObjectReader readerCur = JSONUtil.defaultMapper().reader(
					new TypeReference<ArrayList<ChannelMap>>() {
					});

			try {
				channelRatingList = readerCur.readValue(channelString);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The loop walks a snapshot holding the same entry objects, so setChannelRating
			// changes the caller's entries while clear and addAll rebuild the list.
			CopyOnWriteArrayList<ChannelMap> channelMapCopyOnWrite = new CopyOnWriteArrayList<ChannelMap>();
			channelMapCopyOnWrite.addAll(channelMapList);
			if (channelRatingList != null && !channelRatingList.isEmpty()) {
				for (ChannelMap channelMapCur : channelMapCopyOnWrite) {
					for (ChannelMap channelMapRating : channelRatingList) {
						// If the reply lists an ID twice, that entry is added to filteredList
						// twice, and the last rating read wins.
						if (channelMapCur.getChannelID() == channelMapRating
								.getChannelID()) {
							channelMapCur.setChannelRating(channelMapRating
									.getChannelRating());
							filteredList.add(channelMapCur);
						}
					}
				}

				channelMapList.clear();
				channelMapList.addAll(filteredList);
			} else {
				return false;
			}

		} else {
			return false;
		}
		return true;
	}
}

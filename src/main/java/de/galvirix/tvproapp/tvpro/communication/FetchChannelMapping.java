/*
 * Sends the names of the channels stored on the device to the rating server and turns the JSON
 * reply into a list of ChannelMap entries. The single instance comes from a lazily loaded holder
 * class. fetchChannelMapping first builds the name list with getLocalChannels, passes it to the
 * inherited requestChannelMapping, and then reads the reply with the shared JSON mapper.
 */
package de.galvirix.tvproapp.tvpro.communication;

import android.app.Activity;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectReader;

import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.model.ChannelMap;
import de.galvirix.tvproapp.tvpro.utils.JSONUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FetchChannelMapping extends RatingServerRequest {
	private FetchChannelMapping() {
	}

	/**
	 * The holder class is initialised only on the first call, so the instance is created lazily
	 * and exactly once under the JVM's class-initialisation rules.
	 */
	public static FetchChannelMapping getInstance() {
		return FetchChannelMappingHolder.INSTANCE;
	}

	private static class FetchChannelMappingHolder {
		public static final FetchChannelMapping INSTANCE = new FetchChannelMapping();
	}

	/**
	 * Returns null both when the request yields no string and when parsing fails, because parse
	 * errors are only printed.
	 */
	public ArrayList<ChannelMap> fetchChannelMapping(Activity activity,
			String URL) {
		String channelString = requestChannelMapping(getLocalChannels(activity),
				URL);
		if (channelString != null) {
			ObjectReader readerCur = JSONUtil.defaultMapper().reader(
					new TypeReference<ArrayList<ChannelMap>>() {
					});
			ArrayList<ChannelMap> channelList = null;
			try {
				channelList = readerCur.readValue(channelString);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return channelList;
		}
		return null;
	}

	/**
	 * Names come out in the order Channel.getChannels returns the channels, and the list is
	 * presized to that count.
	 */
	private List<String> getLocalChannels(Activity activity) {
		List<Channel> localChannelsStrings = Channel.getChannels(activity);
		ArrayList<String> channelMap = new ArrayList<String>(localChannelsStrings.size());
		for (Channel channel : localChannelsStrings) {
			channelMap.add(channel.getName());			
		}
		return channelMap;
	}
}

/*
 * Groups a show, the show after it, its channel and a channel map as public fields for one rating
 * list row.
 */
package de.galvirix.tvproapp.tvpro.items;

import de.galvirix.tvproapp.tvpro.model.ChannelMap;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;

public class SimpleRatingListItem {
	public TVShowBase tvShow;
	public TVShowToday nextShow;
	public Channel channel;
	public ChannelMap channelMap;
}

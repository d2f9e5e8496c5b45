package de.galvirix.tvproapp.tvpro.items;

/**
 * Search entry; sectionPosition defaults to 1, the TV shows section.
 */
public class SimpleSearchItems {

	public String queryTerm;

	public int extra;// genre for programm And channel for channel

	public int sectionPosition = 1;// TV shows:1 Genre:2 Channels:3 Search:4
									// Recommends:5

	public boolean toRecommend;

	// genre and channel are mutually exclusive. if genre is not 0, value for
	// channel is irrelevant. if genre is 0 the channel value should be looked
	// for.
}

package de.galvirix.tvproapp.tvpro.constants;

public class TVProGenericConstants {

	// Preference key: the senders have been stored in the database.
	public static final String tvproSenderInfoAvailable = "TVPRO_SENDER_INFO_AVAILABLE";

	// Display order of the rating categories 1 overall, 2 thrill, 3 humour, 4 quality, 5 action,
	// 6 erotic.
	public static final int[] defaultratingSort = { 1, 2, 3, 4, 5, 6 };

	// Store pages; the package name is appended.
	public static final String marketURLPlay = "market://details?id=";
	public static final String marketURLAMAZON = "amzn://apps/android?p=";

	// ShowType values of the editorial (virtual) shows: [0] day's tip on handsets, [1] and [2]
	// theme of the day with and without details, [5] day's tip on tablets.
	public static final String[] androidVirtualTipps = { "Android Tagestipp",
			"Android Thema des Tages", "Android Thema des Tages ohne Details", "Android Liste",
			"Android Liste - Google", "Android Tagestipp Tablet", "Android Magazine Ad (2x2)" };
}

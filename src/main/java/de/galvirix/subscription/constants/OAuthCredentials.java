package de.galvirix.subscription.constants;

/**
 * All fields are compile-time constants, so classes compiled against them hold inlined copies.
 * Changing a value needs those classes rebuilt too.
 */
@SuppressWarnings({ "unused", "MismatchedReadAndWriteOfArray" })
public final class OAuthCredentials {

	/**
	 * Get the app key encoded.
	 */
    public final static String OAUTH_KEY= "YjXjWrNeAHLaSkRwFJNvHtn0N4D2NpXaZwRmUZKsVisD";

	/**
	 * Get the app secret encoded.
	 */
	public final static String OAUTH_SECRET = "ZmX5OJRwHpAbVLJmRciaVKWhQJK8N9Q3NvwpZdF6MKgH";

	/**
	 * Get the app key encoded.
	 */
	public final static String OAUTH_LIVE_KEY= "MjE3MmQ1NDczMzkxZmQ1MzY5MjQyMzI4NjcwNTgyNjIK";

	/**
	 * Get the app secret encoded.
	 */
	public final static String OAUTH_LIVE_SECRET = "ZTGjLsJxEUGxIXKoRGP9AtR1R1ItOIWyBFj4YfUhOPYB";

	/**
	 * Get the app key encoded.
	 */
	public final static String OAUTH_GOLD_KEY= "rWcQ89byjworSwHBxgbdlQTLH62i9oE3BWoevCtmmMAlwowTReKT";

	/**
	 * Get the app secret encoded.
	 */
	public final static String OAUTH_GOLD_SECRET = "NQopTqHegQJeWw2IbG2NJ4SWAaSVs95x5iZvSQiR1jtgAzmVF9WO";

	/**
	 * Get the app key encoded.
	 */
	public final static String IAP_OAUTH_CONSUMER_KEY = "4LVGHluW7ApoxdLrGNTmEm8raBDPhTesitwqRYKhkaTcPYuAphLZud+kCBj2vnq+t2w";

	/**
	 * Get the app secret encoded.
	 */
	public final static String IAP_OAUTH_CONSUMER_SECRET = "kgABkdIlYjNu3shU/5qZcGNRfQ3ToJ0OI9nj9TBacyDovTuJYfV5MDP7NZJKasnL3fI";
}

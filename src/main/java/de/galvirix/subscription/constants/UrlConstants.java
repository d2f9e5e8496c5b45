/*
 * Holds the endpoint URLs for the backend and shop servers. Each backend URL begins with one
 * shared prefix and the purchase-save URL begins with a shop prefix. When the class loads, the
 * static block reads two system properties and swaps those prefixes by literal string replacement.
 * The fields are non-final so that the block can reassign them.
 */
package de.galvirix.subscription.constants;

@SuppressWarnings({ "unused", "MismatchedReadAndWriteOfArray" })
public final class UrlConstants {
    

    // ****************************** INTERNAL SERVER ************************************
	public static String USER_REGISTER = "https://backend" +
			".example/api/v1/users/register";
	public static String USER_RETRIEVE = "https://backend" +
			".example/api/v1/users";
	public static String REQUEST_SUBSCRIPTIONS = "https://backend" +
			".example/api/v1/in_app_purchases/products_description";
	public static String REQUEST_PURCHASES = "https://backend" +
			".example/api/v1/users/products/";
	public static String REQUEST_RESET = "https://backend" +
			".example/api/v1/users/send_reset_password_instructions?login=";

	public static String REQUEST_CONFIRMATION_MAIL = "https://backend" +
			".example/api/v1/users/resend_confirmation";

    public static String SAVE_PURCHASE = "https://shop.example" +
            "/verifyPurchaseToken.php";

	// This field is final and the static block does not touch it, so neither system property
	// changes this URL.
	public static final String HOCKEY_APP_FEEDBACK = "https://rink.hockeyapp" +
			".net/api/2/apps/YOUR_APP_ID/feedback";

	// The settings (system properties) subscription.backend.url and subscription.shop.url point
	// the hosts above elsewhere, e.g. at a stand-in on this machine; unset, they stay as they are.
	static {
		String backend = System.getProperty("subscription.backend.url", "https://backend.example/api/v1/");
		String shop = System.getProperty("subscription.shop.url", "https://shop.example/");
		USER_REGISTER = USER_REGISTER.replace("https://backend.example/api/v1/", backend);
		USER_RETRIEVE = USER_RETRIEVE.replace("https://backend.example/api/v1/", backend);
		REQUEST_SUBSCRIPTIONS = REQUEST_SUBSCRIPTIONS.replace("https://backend.example/api/v1/", backend);
		REQUEST_PURCHASES = REQUEST_PURCHASES.replace("https://backend.example/api/v1/", backend);
		REQUEST_RESET = REQUEST_RESET.replace("https://backend.example/api/v1/", backend);
		REQUEST_CONFIRMATION_MAIL = REQUEST_CONFIRMATION_MAIL.replace("https://backend.example/api/v1/", backend);
		SAVE_PURCHASE = SAVE_PURCHASE.replace("https://shop.example/", shop);
	}
}

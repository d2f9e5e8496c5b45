package de.galvirix.subscription.constants;

/**
 * These fields are not final, so they are not inlined and can be reassigned at runtime. Read them
 * at the point of use.
 */
@SuppressWarnings({ "unused", "MismatchedReadAndWriteOfArray" })
public final class UrlConstants {
    

    // ****************************** INTERNAL SERVER ************************************
	public static String USER_REGISTER = "https://backend" +
			".example/api/v1/users/register";
	public static String USER_RETRIEVE = "https://backend" +
			".example/api/v1/users";
	public static String REQUEST_SUBSCRIPTIONS = "https://backend" +
			".example/api/v1/in_app_purchases/products_description";
	// The trailing slash expects a path segment to be appended directly.
	public static String REQUEST_PURCHASES = "https://backend" +
			".example/api/v1/users/products/";
	// The trailing '?login=' expects the login value to be appended, URL-encoded.
	public static String REQUEST_RESET = "https://backend" +
			".example/api/v1/users/send_reset_password_instructions?login=";

	public static String REQUEST_CONFIRMATION_MAIL = "https://backend" +
			".example/api/v1/users/resend_confirmation";

    public static String SAVE_PURCHASE = "https://shop.example" +
            "/verifyPurchaseToken.php";

	public static final String HOCKEY_APP_FEEDBACK = "https://rink.hockeyapp" +
			".net/api/2/apps/YOUR_APP_ID/feedback";
}

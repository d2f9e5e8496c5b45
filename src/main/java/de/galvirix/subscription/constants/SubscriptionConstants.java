/*
 * Collects fixed string constants for the subscription code: the name of a shared-preferences
 * file, the preference keys under which keysets, a subscription state and a purchase invoice are
 * stored, a keystore master-key URI and several key strings. The class is final and has only
 * static constants, so it is used without creating instances.
 */
package de.galvirix.subscription.constants;

@SuppressWarnings({ "unused", "MismatchedReadAndWriteOfArray" })
public final class SubscriptionConstants {

    // ****************************** CONSTANTS ************************************
	public static final String PREFERENCE_NAME = "TV_PRO_PREFS";
	public static final String PREFERENCE_KEYSET = "PREF_SUBSCRIPTION_KEYSET";
	public static final String PREFERENCE_ENCRYPTION_KEYSET = "PREF_ENCRYPTION_KEYSET";
	public static final String MASTER_KEY_URI = "android-keystore://subscription_master_key";


	public static final String PREF_STATUS = "PREF_SUBSCRIPTION_STATE";
	
	public static final String PREF_KEY = "uUgy0cE3BZgU+jNN5HweWHtFcC8taoci37RoXyjuPWPw2XULHA0tREi5iofq7WHF45v9wyP/U1twxfKxYpaWpNwn5WghqxtxE9BBQIDAQAB";
	public static final String USER_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkyEeufiMY/T4vcfD3OS+xZb9fS5yUjBRbYOMNr1Bnkwts3SxtDkXNDKu55EI6n9CDITwgt7qisM3SBg6cOHgS6dD0nyYEtGuBsDiFtJJ0RnL+iLfGmXep0CBke+";

	public static final String ENCRYPTION_KEY = "YEtGuBsDiFtJJ0RnL+iLfGmXep0CBke+";

	public static final String GOLD_PURCHASE_INVOICE = "PURCHASE_INVOICE";
}

/*
 * Static entry points that create a fresh Encryption for each call and pick the scheme by method.
 * The subscription state preference is written as the status number, then ";%", then the literal
 * PREF_SUBSCRIPTION_STATE, encrypted with the shared aead, and read back by decrypting and
 * splitting it. Tokens stored on the model classes go through encryptToken and decryptToken, which
 * use the same aead.
 */
package de.galvirix.subscription.user;

import android.content.Context;

import de.galvirix.subscription.utils.PreferenceUtil;

public class EncryptionHelper {

    /**
     * DECRYPTION - User Preference
     */
    public static String decryptPref(Context context) {
        // A missing preference gives null here, and that null is passed straight through without
        // trying to decrypt.
        String encoded = PreferenceUtil.getStringPrefByKey(context, "PREF_SUBSCRIPTION_STATE");
        return encoded != null ? new Encryption().decrypt(encoded) : null;
    }

    public static String[] decryptPrefAndSplit(Context context) {
        String decoded = EncryptionHelper.decryptPref(context);
        if (decoded == null) {
            return null;
        }
        // Example: status 3 is stored as "3;%PREF_SUBSCRIPTION_STATE", which splits into "3" and
        // "PREF_SUBSCRIPTION_STATE". Any text that does not split into exactly two parts yields
        // null.
        String[] preferenceArray = decoded.split(";%");
        if (preferenceArray.length != 2) {
            return null;
        }
        return preferenceArray;
    }

    /**
     * DECRYPTION - Old Non Secure APIs generated with key
     */
    public static String decryptOldToken(String encoded, String secretKey) {
        // Argument order is swapped to match decryptOld's key-then-message signature.
        return new Encryption().decryptOld(secretKey , encoded);
    }

    /**
     * DECRYPTION - Secure APIs generated using AES with key
     */
    public static String decryptTokenGeneratedWithStaticKey(String encoded, String secretKey) {
        return new Encryption().decryptWithStaticKey(secretKey , encoded);
    }

    /**
     * DECRYPTION - Secure APIs generated using AES with keystore master key
     */
    public static String decryptTokenGeneratedWithKeystoreMasterKey(Context context, String encoded) {
        return new Encryption().decryptWithKeystoreMasterKey(context, encoded);
    }

    /**
     * DECRYPTION - Previously used Keyset
     */
    public static String decryptToken(String encoded) {
        return new Encryption().decrypt(encoded);
    }

    /**
     * ENCRYPTION - User Preferences
     */
    public static void encryptPref(Context context, long status) {
        String plaintext = status + ";%" + "PREF_SUBSCRIPTION_STATE";
        // If the aead is not available, encrypt returns null and that null is passed on to
        // storeStringPrefByKey.
        String encoded = new Encryption().encrypt(plaintext);
        PreferenceUtil.storeStringPrefByKey(context, "PREF_SUBSCRIPTION_STATE", encoded);
    }

    /**
     * ENCRYPTION - Token
     */
    public static String encryptToken(String token) {
        return new Encryption().encrypt(token);
    }
}

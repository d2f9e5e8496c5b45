/*
 * Converts strings to and from Base64 cipher text under four schemes. A DES scheme with a string
 * key only decrypts. An AES/GCM scheme with a string key puts a random 12-byte IV in front of the
 * cipher text. A Tink AEAD keyset, kept in shared preferences and wrapped by an Android Keystore
 * master key, only decrypts. A Tink AEAD owned by SubscriptionManager both encrypts and decrypts.
 * Plain text is turned into bytes as UTF8, and null input or a failure handled in a method's try
 * gives null instead of an exception, after the error is sent to Sentry.
 */
package de.galvirix.subscription.user;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.KeyTemplates;
import com.google.crypto.tink.integration.android.AndroidKeysetManager;

import de.galvirix.subscription.SubscriptionManager;

import io.sentry.Sentry;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {

    /**
     * Android's DEFAULT mode wraps encoded output across lines, and decode accepts that wrapped
     * form, so both sides of every scheme use the same mode.
     */
    private final int base64Mode;

    private final String charsetName;

    public Encryption()
    {
        this.base64Mode = Base64.DEFAULT;
        this.charsetName = "UTF8";
    }

    /**
     * DECRYPTION - Old DES Scheme
     */
    public String decryptOld(String secretKey, String messageBase64) {
        // DESKeySpec reads the first 8 bytes of the key and throws if there are fewer; the catch
        // then turns that into null.
        if (secretKey != null && messageBase64 != null) {
            try {
                byte[] encryptedPwdBytes = Base64.decode(
                        messageBase64, base64Mode);
                // cipher is not thread safe
                DESKeySpec keySpec = new DESKeySpec(secretKey.getBytes(charsetName));
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                SecretKey key = keyFactory.generateSecret(keySpec);

                Cipher cipher = Cipher.getInstance("DES");
                cipher.init(Cipher.DECRYPT_MODE, key);
                byte[] decrypedPwdBytes = (cipher.doFinal(encryptedPwdBytes));
                return new String(decrypedPwdBytes);
            } catch (Exception e) {
                Sentry.captureException(e);
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * DECRYPTION - AES/GCM Scheme with static key, IV prepended to the cipher text
     */
    String decryptWithStaticKey(String secretKey, String encryptedMsg) {
        if (secretKey != null && encryptedMsg != null) {
            try {
                final ByteBuffer byteBuffer = ByteBuffer.wrap(Base64.decode(encryptedMsg, base64Mode));
                // The key text's UTF8 bytes are the AES key itself, so they must be 16, 24 or 32
                // bytes long (for example a 16-character ASCII string gives AES-128); any other
                // length fails in init and returns null.
                SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(charsetName), "AES");
                // Layout matches encryptWithStaticKey: the first 12 bytes are the IV and the rest
                // is cipher text with the GCM tag. Input shorter than 12 bytes makes get throw,
                // which is caught and returns null.
                byte[] iv = new byte[12];
                byteBuffer.get(iv);
                byte[] cipherBytes = new byte[byteBuffer.remaining()];
                byteBuffer.get(cipherBytes);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
                // GCM checks the tag here, so a wrong key or altered bytes throw and give null
                // rather than garbled text.
                byte[] decrypedPwdBytes = (cipher.doFinal(cipherBytes));
                return new String(decrypedPwdBytes);
            } catch (Exception e) {
                Sentry.captureException(e);
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * DECRYPTION - AES Scheme MasterKey from KeyStore
     */
    String decryptWithKeystoreMasterKey(Context context, String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            // Each call rebuilds the manager from the keyset saved under PREF_SUBSCRIPTION_KEYSET
            // in TV_PRO_PREFS; if no keyset is stored there, Tink creates a new AES256_GCM one,
            // and text encrypted under an earlier keyset then fails to decrypt.
            AndroidKeysetManager manager = new AndroidKeysetManager.Builder()
                    .withSharedPref(context, "PREF_SUBSCRIPTION_KEYSET", "TV_PRO_PREFS")
                    .withKeyTemplate(KeyTemplates.get("AES256_GCM"))
                    .withMasterKeyUri("android-keystore://subscription_master_key")
                    .build();

            Aead aead = manager.getKeysetHandle()
                    .getPrimitive(Aead.class);

            final byte[] cipherText = Base64.decode(encoded, base64Mode);
            // Associated data is null, so only cipher text made without associated data verifies.
            final byte[] plainText = aead.decrypt(cipherText, null);

            return new String(plainText);
        } catch (GeneralSecurityException e){
            Sentry.captureException(e);
            e.printStackTrace();
        } catch (IOException e) {
            Sentry.captureException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * DECRYPTION - Previously used AES Scheme with Keyset
     */
    String decrypt(String encoded) {
        // The aead comes from SubscriptionManager; until it is set, this returns null for any
        // input.
        if (encoded == null || SubscriptionManager.getInstance().aead == null) {
            return null;
        }

        // Malformed Base64 makes decode throw IllegalArgumentException, which is outside the try
        // and reaches the caller.
        final byte[] cipherText = Base64.decode(encoded, base64Mode);
        final byte[] plainText;
        try {
            plainText = SubscriptionManager.getInstance().aead.decrypt(cipherText, null);
            return new String(plainText);
        } catch (GeneralSecurityException e) {
            Sentry.captureException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * ENCRYPTION - AES/GCM Scheme with static key, IV prepended to the cipher text
     */
    public String encryptWithStaticKey(String secretKey, String messageToEncrypt) {
        if (secretKey != null && messageToEncrypt != null) {
            try {
                SecureRandom secureRandom;
                // getInstanceStrong exists only from API 26 (O); older devices use a default
                // SecureRandom.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    secureRandom = SecureRandom.getInstanceStrong();
                } else {
                    secureRandom = new SecureRandom();
                }

                SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(charsetName), "AES");

                byte[] iv = new byte[12];
                // A fresh IV on every call means the same message and key give different output
                // each time.
                secureRandom.nextBytes(iv);
                byte[] cipherBytes = messageToEncrypt.getBytes(charsetName);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
                byte[] encrypedPwdBytes = cipher.doFinal(cipherBytes);
                // Example: a 5-byte message gives 5 + 16 tag bytes from doFinal, plus the 12-byte
                // IV, for 33 bytes, which encode to 44 Base64 characters before line wrapping.
                final ByteBuffer byteBuffer = ByteBuffer.allocate(iv.length + encrypedPwdBytes.length)
                        .put(iv)
                        .put(encrypedPwdBytes);

                return Base64.encodeToString(byteBuffer.array(), base64Mode);
            } catch (Exception e) {
                Sentry.captureException(e);
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * ENCRYPTION- AES Scheme with Keyset
     */
    public String encrypt(String plaintext) {
        if (plaintext == null || SubscriptionManager.getInstance().aead == null) {
            return null;
        }
        try {
            // Tink's AEAD output carries its own nonce and tag, so decrypt only needs the same
            // aead and the same null associated data.
            final byte[] cipherText = SubscriptionManager.getInstance().aead.encrypt(plaintext.getBytes(charsetName), null);
            return Base64.encodeToString(cipherText, base64Mode);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            Sentry.captureException(e);
            e.printStackTrace();
        }
        return null;
    }

}

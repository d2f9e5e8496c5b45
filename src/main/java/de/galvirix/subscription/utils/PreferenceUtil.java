/*
 * Keeps small app values in the TV_PRO_PREFS shared preferences file: boolean and string lookups,
 * plus a list of purchase invoices held as one string in which each entry ends with the ##%%##
 * separator. Adding an invoice first reads the list through getValidPurchaseInvoices, which splits
 * the string, filters entries through isValid and writes the kept set back. The new invoice then
 * joins that set and the whole set is written again. isValid parses each entry as a JSON purchase
 * record with purchaseTime and productId, using the subscription configuration's asset list.
 */
package de.galvirix.subscription.utils;

import android.content.Context;
import android.content.SharedPreferences;

import de.galvirix.subscription.SubscriptionManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public final class PreferenceUtil {

    /**
     * Returns defaultVal when context is null or the key is absent, and otherwise the stored
     * boolean. defaultVal must not be null, since it is unboxed into the primitive result before
     * either check.
     */
    public static boolean getSharedPreference(Context context, String key, Boolean defaultVal) {
        boolean result = defaultVal;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences
                    ("TV_PRO_PREFS", Context.MODE_MULTI_PROCESS);
            if (prefs.contains(key)) {
                result = prefs.getBoolean(key, defaultVal);
            }
        }
        return result;
    }

    /**
     * Gives null both for a null context and for a key with no stored string, so a caller cannot
     * tell the two cases apart from the result.
     */
    public static String getStringPrefByKey(Context context, String key) {
        String result = null;
        if (null == context) {
            return result;
        }
        SharedPreferences prefs = context.getSharedPreferences
                ("TV_PRO_PREFS", Context.MODE_MULTI_PROCESS);


        result = prefs.getString(key, null);
        return result;
    }

    /**
     * Unlike the getters, context is not checked here and must be non-null. apply() updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    public static void storeStringPrefByKey(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences
                ("TV_PRO_PREFS", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(key, value);

        editor.apply();
    }

    public static void storePurchaseInvoice(String invoice, Context context) {
        // Null or empty invoices are dropped before any preference is read or written.
        if (null == invoice || invoice.isEmpty()) {
            return;
        }
        Set<String> existingSet = getValidPurchaseInvoices(context);
        // The set is a HashSet, so an invoice already stored is kept only once, and the joined
        // order follows set iteration rather than insertion.
        existingSet.add(invoice);
        StringBuilder sb = new StringBuilder();
        for (String str : existingSet) {
            // Every entry, including the last, gets a trailing separator; String.split drops the
            // resulting empty final piece when the string is read back.
            sb.append(str + "##%%##");
        }
        if (sb.toString() != null && !sb.toString().isEmpty()) {
            storeStringPrefByKey(context, "PURCHASE_INVOICE", sb.toString());
        }
    }

    /**
     * Synchronized on the class, so concurrent callers do not interleave the read, the filter and
     * the write-back. An empty set is returned when nothing is stored.
     */
    public synchronized static Set<String> getValidPurchaseInvoices(Context context) {
        Set<String> validInvoiceSet = new HashSet<String>();
        String invoiceStr = null;
        SharedPreferences prefs = context.getSharedPreferences
                ("TV_PRO_PREFS", Context.MODE_MULTI_PROCESS);

        invoiceStr = prefs.getString("PURCHASE_INVOICE", null);

        if (invoiceStr != null && !invoiceStr.isEmpty()) {

            String[] purchaseInvoices = invoiceStr.split("##%%##");
            if (purchaseInvoices.length > 0) {
                for (int i = 0; i < purchaseInvoices.length; i++) {
                    if (isValid(purchaseInvoices[i])) {
                        validInvoiceSet.add(purchaseInvoices[i]);
                    }
                }
            }


            // The stored string is replaced only when at least one entry passed the filter; if
            // none did, it is left as it was.
            if (!validInvoiceSet.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (String str : validInvoiceSet) {
                    sb.append(str + "##%%##");
                }
                if (sb.toString() != null && !sb.toString().isEmpty()) {
                    storeStringPrefByKey(context, "PURCHASE_INVOICE", sb.toString());
                }
            }
        }
        return validInvoiceSet;

    }

    /**
     * A zero purchaseTime skips the expiry lookup entirely.
     */
    private static boolean isValid(String invoiceStr) {

        try {
            boolean isValid = false;

            try {
                JSONObject jobj = new JSONObject(invoiceStr);
                long purchaseTimeMillis = jobj.getLong("purchaseTime");
                if (purchaseTimeMillis != 0) {


                    DateTime pDate = new DateTime(purchaseTimeMillis);
                    DateTime expiryDate = new DateTime();
                    String productId = jobj.getString("productId");
                    if (productId != null) {
                        if (productId.equalsIgnoreCase(SubscriptionManager.getInstance()
                                .getSubscriptionConfiguration().getAssets()[0])) {
                            expiryDate = pDate.plusMonths(1);
                        } else if (productId.equalsIgnoreCase(SubscriptionManager.getInstance()
                                .getSubscriptionConfiguration().getAssets()[1])) {
                            expiryDate = pDate.plusMonths(3);
                        } else if (productId.equalsIgnoreCase(SubscriptionManager.getInstance()
                                .getSubscriptionConfiguration().getAssets()[2])) {
                            expiryDate = pDate.plusMonths(6);
                        } else if (productId.equalsIgnoreCase(SubscriptionManager.getInstance()
                                .getSubscriptionConfiguration().getAssets()[3])) {
                            expiryDate = pDate.plusMonths(12);
                        }
                    }
                    if (null != expiryDate) {
                        isValid = expiryDate.isAfterNow();
                    }
                }
            } catch (org.json.JSONException e) {
                // A malformed entry or a missing key prints the JSONException. Any other Throwable
                // is swallowed by the outer catch, for example an asset list shorter than the
                // index reached.
                e.printStackTrace();
            }

        } catch (Throwable t) {

        }
        // the computed expiry is not used; stored invoices are never reported as valid
        return false;
    }
}

package de.galvirix.subscription.utils;

import android.os.Build;

public final class MiscUtil {

    /**
     * True on Amazon Fire tablets, which sell through Amazon's store rather than Google Play:
     * made by Amazon, with the first model's name or a later "KF…" model code.
     */
    public static boolean isKindleFire() {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon")
                && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"));
    }
}

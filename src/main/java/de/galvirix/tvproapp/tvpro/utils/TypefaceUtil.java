/*
 * Lazily loads four bundled font files from the app's assets and caches each as a Typeface on one
 * shared instance. getInstance stores the caller's Context, and each getter uses it to load its
 * font on first request. Later calls return the cached Typeface. If no Context was ever stored and
 * nothing is cached, a getter falls back to Typeface.DEFAULT rather than failing, so the
 * getInstance call has to come first for the custom fonts to load.
 */
package de.galvirix.tvproapp.tvpro.utils;

import android.content.Context;
import android.graphics.Typeface;

public final class TypefaceUtil {

    private Typeface guardianTypeface;

    private Typeface openSansLightTypeface;

    private Typeface openSansSemiBoldTypeface;

    private Typeface robotBoldTypeface;

    /**
     * Replaced on every getInstance call. The instance is static, so whatever Context is stored
     * here stays reachable for the life of the process.
     */
    private Context context;

    private TypefaceUtil() {

    }

    /**
     * The returned object is always the same instance, but its context is overwritten each time,
     * so later asset loads use the most recent caller's Context.
     */
    public static TypefaceUtil getInstance(final Context applicationContext) {
        final TypefaceUtil typefaceUtil = TypefaceUtilHolder.INSTANCE;
        typefaceUtil.setContext(applicationContext);
        return typefaceUtil;
    }

    /**
     * The first call with a context set loads and caches the font. Later calls return the cache
     * even if the context is gone. Without a context and cache, the result is Typeface.DEFAULT and
     * a later call may still load the font.
     */
    public Typeface getGuardianTypeface() {
        if ((context != null) && (guardianTypeface == null)) {
            guardianTypeface = Typeface.createFromAsset(context.getAssets(),
                    "GuardianSansXCond-Semibold-App.ttf");
            return guardianTypeface;
        }
        if (guardianTypeface != null) {
            return guardianTypeface;
        }
        else {
            return Typeface.DEFAULT;
        }
    }

    public Typeface getOpenSansLightTypeface() {
        if ((context != null) && (openSansLightTypeface == null)) {
            openSansLightTypeface = Typeface.createFromAsset(context.getAssets(), "OpenSans-Light.ttf");
            return openSansLightTypeface;
        }
        if (openSansLightTypeface != null) {
            return openSansLightTypeface;
        }
        else {
            return Typeface.DEFAULT;
        }
    }

    public Typeface getOpenSansSemiBoldTypeface() {
        if ((context != null) && (openSansSemiBoldTypeface == null)) {
            openSansSemiBoldTypeface = Typeface.createFromAsset(context.getAssets(),
                    "OpenSans-Semibold.ttf");
            return openSansSemiBoldTypeface;
        }
        if (openSansSemiBoldTypeface != null) {
            return openSansSemiBoldTypeface;
        }
        else {
            return Typeface.DEFAULT;
        }
    }

    public Typeface getRobotBoldTypeface() {
        if ((context != null) && (robotBoldTypeface == null)) {
            robotBoldTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
            return robotBoldTypeface;
        }
        if (robotBoldTypeface != null) {
            return robotBoldTypeface;
        }
        else {
            return Typeface.DEFAULT;
        }
    }

    private void setContext(final Context c) {
        context = c;
    }

    /**
     * The nested holder class is initialised only on first access to INSTANCE, and the JVM's class
     * initialisation makes that creation happen once even across threads.
     */
    private static class TypefaceUtilHolder {
        public static final TypefaceUtil INSTANCE = new TypefaceUtil();
    }

}

package de.galvirix.tvproapp.tvpro.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

import de.galvirix.tvproapp.tvpro.constants.MagazineItemTypes;
import de.galvirix.tvproapp.tvpro.constants.TVProGenericConstants;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * util class for device, screen and list checks
 */
public final class TVProMiscUtil
{

    /**
     * dp to pixels with the context's display metrics.
     */
    public static int getAsDIP(int dp, Context context)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * dp to pixels with the system's display metrics, for callers without a context.
     */
    public static int getPX(float dp)
    {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Magazine columns: 4 in portrait and 6 in landscape on handsets, 6 and 8 on tablets. The
     * count is sent with the layout request.
     */
    public static int getColumnSize(Activity activity)
    {
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isTablet(activity))
        {
            return landscape ? 8 : 6;
        }
        return landscape ? 6 : 4;
    }

    /**
     * Pixel width (and height) of one magazine grid cell: the screen width split into the
     * column count the layout was requested for.
     */
    public static int getColumnWidthInt(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels / MagazineItemTypes.DEFAUTL_COLUM_COUNT;
    }

    /**
     * True for the editorial show types the client knows (TVProGenericConstants.androidVirtualTipps).
     * For the home carousel only the day's tip and the theme of the day ([0] to [2]) count; the
     * tablet tip [5] is checked by the caller.
     */
    public static boolean isAcceptableBanner(String showTypeOther, boolean forHome)
    {
        int count = forHome ? 3 : TVProGenericConstants.androidVirtualTipps.length;
        for (int i = 0; i < count; i++)
        {
            if (TVProGenericConstants.androidVirtualTipps[i].equalsIgnoreCase(showTypeOther))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the shows that have already ended or have no start time.
     */
    public static void filterValid(ArrayList<TVShowBase> shows)
    {
        for (Iterator<TVShowBase> iterator = shows.iterator(); iterator.hasNext(); )
        {
            if (!TVProDateTimeUtil.isShowValid(iterator.next()))
            {
                iterator.remove();
            }
        }
    }

    public static boolean isKindleFire()
    {
        return TVProFragmentsUtil.isKindleFire();
    }

    /**
     * Large and extra-large screens count as tablets.
     */
    public static boolean isTablet(Context context)
    {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isPackageInstalled(String packageName, Context context)
    {
        try
        {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
}

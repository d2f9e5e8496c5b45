package de.galvirix.tvproapp.tvpro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import de.galvirix.tvproapp.tvpro.TVProMainActivity;

/**
 * Singleton für die SideNav
 */
public class SideNavIntroUtil
{

    private static class SideNavIntro
    {
        public static final SideNavIntroUtil INSTANCE = new SideNavIntroUtil();
    }

    public static SideNavIntroUtil getInstance()
    {
        return SideNavIntro.INSTANCE;
    }

    /**
     * Opens the drawer on the first app launches.
     *
     * @param context the calling activity
     */
    public void app_launched(Context context)
    {
        // 7 is passed as the interval, which is not read.
        app_launched(context, 7);
    }

    /**
     * Method to check if the drawer needs to be opened.
     *
     * @param context  the calling activity
     * @param interval currently unused
     */
    private void app_launched(Context context, int interval)
    {
        SharedPreferences prefs = context.getSharedPreferences("SIDE_NAV_INTRO_PREF", Context.MODE_PRIVATE);
        // The counter starts at 0 and is raised before opening, so the drawer opens on the first
        // six launches (stored values 0 to 5). From the seventh launch on, it returns here.
        if (prefs.getLong("SIDE_NAV_LAUNCH_COUNT", 0) > 5)
        {
            // don't show the drawer
            return;
        }

        // Increment launch counter
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("SIDE_NAV_LAUNCH_COUNT", prefs.getLong("SIDE_NAV_LAUNCH_COUNT", 0) + 1);
        editor.apply();
        openDrawer(context);
    }

    /**
     * Method to open the drawer
     *
     * @param context caller
     */
    protected void openDrawer(Context context)
    {
        // Only a TVProMainActivity context opens the static drawer; for other contexts nothing
        // opens, though the launch count was already raised.
        if( (context != null) && (context instanceof TVProMainActivity) )
        {
            // check if the drawer is already opened
            if (!TVProMainActivity.mDrawerLayout.isDrawerOpen(TVProMainActivity.mDrawerList))
            {
                TVProMainActivity.mDrawerLayout.openDrawer(TVProMainActivity.mDrawerList);
            }
        }
    }
}

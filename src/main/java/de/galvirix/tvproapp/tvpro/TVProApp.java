/*
 * Application subclass that starts the ad, Firebase and crash-reporting services once when the
 * process starts, then sets an orientation on each new activity. The ad SDK's completion callback
 * is empty, so nothing waits on it. Each created activity gets portrait or user-chosen rotation
 * from the portrait_only boolean resource. The widget configuration screen and the billing proxy
 * activity are left untouched.
 */
package de.galvirix.tvproapp.tvpro;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.android.billingclient.api.ProxyBillingActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.FirebaseApp;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;

import de.galvirix.tvproapp.tvpro.appwidget.TVProAppWidgetConfigure;
import de.galvirix.tvproapp.tvpro.utils.FirebaseUtil;

public class TVProApp extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();


        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });


        // FirebaseApp.initializeApp runs first, so Firebase is already initialised when
        // FirebaseUtil.initialize is called.
        FirebaseApp.initializeApp(this);
        FirebaseUtil.initialize();


        // App Center crash reporting starts only on API level 21 or later; older devices run
        // without it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppCenter.start(this, "YOUR_APP_CENTER_APP_SECRET",
                    Crashes.class);
        }

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Returning early leaves the requested orientation of these two activities as they
                // set it.
                if (activity instanceof TVProAppWidgetConfigure || activity instanceof ProxyBillingActivity) {
                    return;
                }
                // portrait_only is a resource, so its value can vary with resource qualifiers.
                if (getResources().getBoolean(R.bool.portrait_only)) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
            }

            // The remaining callbacks are required by the interface and left empty.
            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }
}

package de.galvirix.tvproapp.tvpro.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.tvproapp.tvpro.AppRunner;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.TVProPrefFragActivity;
import de.galvirix.tvproapp.tvpro.customviews.dialog.CustomPairTVDialog;
import de.galvirix.tvproapp.tvpro.fragments.ChannelSwitchFragment;
import standin.tv.StandInTVs;

/** The TV tests' common steps: the app on Wi-Fi beside the stand-in TVs, Select-TV, rows, dialogs. */
final class TVRemote {

    private TVRemote() {
    }

    /** Starts the stand-in TVs, reports Wi-Fi connected and starts the app. */
    static ActivityController<TVProMainActivity> startAppOnWifi() throws Exception {
        StandInTVs.startAll();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return AppRunner.startApp();
    }

    /** Select-TV as the settings and the channel-switch dialog open it (screen 116). */
    static ActivityController<TVProPrefFragActivity> openSelectTV(TVProMainActivity main) {
        Intent intent = new Intent(main, TVProPrefFragActivity.class).putExtra("PREF_FRAG_SCREEN_ID", 116);
        return Robolectric.buildActivity(TVProPrefFragActivity.class, intent).setup();
    }

    /** The row of the list that shows this text, or null. */
    static View row(ListView list, String text) {
        int position = position(list, text);
        return position < 0 ? null : list.getAdapter().getView(position, null, list);
    }

    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppRunner.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the row that shows this text. */
    static void tap(ListView list, String text) {
        int position = position(list, text);
        if (position < 0) {
            throw new AssertionError("no row " + text);
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The channel-switch screen, opened from the drawer ("Umschalten"). */
    static ChannelSwitchFragment openChannelSwitch(TVProMainActivity main) {
        tap(TVProMainActivity.mDrawerList, main.getString(R.string.side_nav_item_switch_channel));
        AppRunner.waitFor(() -> main.getMainContentFrag() instanceof ChannelSwitchFragment && main.getMainContentFrag().isResumed());
        return (ChannelSwitchFragment) main.getMainContentFrag();
    }

    /** The billing answer (unpaid in every run), set to paid by test code alone. */
    static void setGold(boolean paid) throws Exception {
        Field gold = SubscriptionManager.class.getDeclaredField("isGoldActive");
        gold.setAccessible(true);
        gold.setBoolean(SubscriptionManager.getInstance(), paid);
    }

    /**
     * Pairs the TV shown with this name in Select-TV's found list (typing the PIN when one is given)
     * and waits until it is among the user's TVs.
     */
    static void pair(TVProPrefFragActivity select, String name, String pin) {
        ListView found = select.findViewById(R.id.foundDeviceList);
        ListView mine = select.findViewById(R.id.myDeviceList);
        AppRunner.waitFor(() -> row(found, name) != null);
        tap(found, name);
        if (pin != null) {
            AppRunner.waitFor(() -> select.getSupportFragmentManager().findFragmentByTag("") instanceof CustomPairTVDialog);
            CustomPairTVDialog prompt = (CustomPairTVDialog) select.getSupportFragmentManager().findFragmentByTag("");
            // OK before a PIN is typed leaves the field open for it.
            prompt.getDialog().findViewById(R.id.action_Button).performClick();
            assertTrue(prompt.getDialog().findViewById(R.id.dialog_pin_text).isEnabled());
            ((EditText) prompt.getDialog().findViewById(R.id.dialog_pin_text)).setText(pin);
            prompt.getDialog().findViewById(R.id.action_Button).performClick();
            AppRunner.waitFor(() -> !prompt.isAdded());
        }
        AppRunner.waitFor(() -> row(mine, name) != null);
    }

    /** Waits for a dialog other than the one shown before and returns its title. */
    static String nextDialogTitle(AlertDialog before) {
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }
}

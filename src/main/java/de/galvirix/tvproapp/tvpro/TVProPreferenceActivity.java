/*
 * Shows the app's settings: the PREF_SCREEN_ID extra picks one preference XML for the ViewPager,
 * and on devices not limited to portrait a landscape detail pane shows the chosen sub-screen. When
 * a PreferenceListFragment finishes building its screen, onPreferenceAttached dispatches on the
 * XML id to an init method. Each init method looks up its preferences, fills them from shared
 * preferences through a getUpdate helper, and installs listeners that store the new value and then
 * call the same helper again. Taps on the main list replace the detail pane, and in portrait they
 * also start a separate activity, since the pane is hidden there. The side drawer, image pick
 * results for the background screen, remote-config notification topics and the clear-data dialogs
 * are handled here as well.
 */
package de.galvirix.tvproapp.tvpro;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import de.galvirix.subscription.SubscriptionActivity;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.subscription.fragments.SubscriptionHomeFragment;
import de.galvirix.tvproapp.tvpro.adapters.PreferencePagerAdapter;
import de.galvirix.tvproapp.tvpro.adapters.SideNavAdapter;
import de.galvirix.tvproapp.tvpro.fragments.settings.AddChannelsFragment;
import de.galvirix.tvproapp.tvpro.fragments.settings.BackgroundConfigureFragment;
import de.galvirix.tvproapp.tvpro.fragments.settings.PreferenceListFragment;
import de.galvirix.tvproapp.tvpro.fragments.settings.SelectTVFragment;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.fragments.webview.ImpressumFragment;
import de.galvirix.tvproapp.tvpro.fragments.webview.PrivacyPolicyFragment;
import de.galvirix.tvproapp.tvpro.items.SideNavItems;
import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;
import de.galvirix.tvproapp.tvpro.multimedia.TVProImage;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVProPreferenceActivity extends TVProBaseActivity implements PreferenceListFragment.OnPreferenceAttachedListener,
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    /**
     * Request code passed when asking for storage read access; onRequestPermissionsResult matches
     * it and then opens the image picker with request code 1111, which onActivityResult handles.
     */
    public static final int READ_EXTERNAL_STORAGE = 991;

    /**
     * Created lazily and reused, so updateDetailFragment and the add-channels click put the same
     * instance into the detail pane; onConfigurationChanged removes it when the device turns to
     * portrait.
     */
    private AddChannelsFragment addChannelsFragment;

    /**
     * Chosen from the PREF_SCREEN_ID extra in onCreate, and stays 0 when the extra is absent. It
     * selects both the preference XML in the pager and the action bar title in getABTitle.
     */
    private int screenId;

    /**
     * Entries of the main list, assigned in initMainPref when pref_main attaches; they stay null
     * on the other screens.
     */
    private Preference mainAddChannels;
    private Preference mainGold;
    private Preference mainAppearance;
    private Preference mainNotification;
    private Preference mainSelectTV;
    private Preference mainData;
    private Preference mainBG;
    private Preference mainInfo;
    private Preference mainPrivacy;
    private Preference mainAbout;
    /**
     * Filled in initMainPref; its versionName goes into the about summary.
     */
    private PackageInfo packageInfo;

    /**
     * Push screen entries, assigned in initPushNotification; pushNotificationSettings is assigned
     * in loadNotificationsOffButton.
     */
    private Preference pushNotificationReminder;
    private Preference pushNotificationSettings;
    private Preference pushNotificationSound;

    /**
     * Appearance screen checkboxes, assigned in initSoundAppearance before the matching getUpdate
     * helper runs.
     */
    private Preference asSoundsPreference;
    private Preference asSoundHintsPreference;
    private Preference asSoundLogoPreference;

    /**
     * Top channel alert entries. getUpdateTopChannelAlertPreference writes to the sound and awake
     * entries, so initTopAlert assigns those two before it touches the master entry.
     */
    private Preference topChannelAlertSound;
    private Preference topChannelAlertAwake;
    private Preference topChannelAlert;
    /**
     * Auto-download checkbox, synced from the CACHE_SHOWS key by getUpdateDownloadData.
     */
    private Preference checkBoxDataDownloadPreference;

    /**
     * Buttons on the downloaded-data screen that open the clear-data and clear-cache confirmation
     * dialogs.
     */
    private Preference downloadDialogPreference;
    private Preference clearCachePreference;
    /**
     * Set in onCreate and null-checked before each logEvent call in the dialogs.
     */
    private FirebaseAnalytics firebaseAnalytics;

    private ViewPager viewPager;

    /**
     * Drawer list; its rows come from mSideNavAdapter, which onCreate fills from the shared nav
     * titles.
     */
    private ListView mDrawerList;
    /**
     * setItemChecked returns early while this is null or empty, so calls made before onCreate
     * builds the list do nothing.
     */
    private SideNavAdapter mSideNavAdapter;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Only layouts with a detail pane contain this view; when it is null, only the super call
        // below runs.
        FrameLayout detailFragment = (FrameLayout) findViewById(R.id.detailFragment);

        if (detailFragment != null) {
            // Dual-pane layout: show the detail pane in landscape, hide it in portrait
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Turning to landscape puts the add-channels fragment into the pane, replacing
                // whatever it showed before.
                updateDetailFragment();
                detailFragment.setVisibility(View.VISIBLE);

                // Screen ids 102, 103 and 104 are single-subscreen instances that the main screen
                // starts in portrait. On rotating to landscape they finish, so the main instance
                // shows the subscreen in its detail pane instead. Screen 101 is not finished.
                switch (screenId) {
                    case 103:
                    case 102:
                    case 104:
                        finish();
                        break;
                    default:
                        break;
                }
            }

            // In portrait the pane is hidden, and the add-channels fragment is taken out of it.
            // The field keeps the instance, so the next landscape turn reuses it.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                detailFragment.setVisibility(View.GONE);

                if (addChannelsFragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(addChannelsFragment).commit();
                }
            }
        }

        // The base class is told about the new configuration only after the pane has been
        // adjusted.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base activity is set up before the intent is read or the layout inflated.
        super.onCreate(savedInstanceState);

        // handle intent flags
        Intent intentCaller = getIntent();
        // screenId keeps its default of 0 when the extra is missing or 0. The values used are 110 for
        // the main list, 101 for top channel alert, 102 for data, 103 for appearance and 104 for
        // push.
        int id = intentCaller.getIntExtra("PREF_SCREEN_ID", 0);
        // A missing extra gives 0, so screenId keeps its field default of 0 in that case too.
        if (id != 0) {
            screenId = id;
        }
        intentCaller.getStringExtra("DETAIL_FRAGMENT");

        // The layout provides the pager, the drawer list and, on some devices, the detail pane
        // looked up below.
        setContentView(R.layout.tvpro_mainpref_activity_content_frame);

        // The analytics instance is kept for the events logged by the clear-data and clear-cache
        // dialogs.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);


        viewPager = (ViewPager) findViewById(R.id.pager);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        /* Side nav list */
        mSideNavAdapter = new SideNavAdapter(TVProPreferenceActivity.this);
        // The adapter list is emptied first so each onCreate rebuilds it from the shared titles
        // without duplicates.
        mSideNavAdapter.getMContent().clear();
        // The shared nav titles are static and filled on first use, so later activities reuse the
        // same list.
        if ( null == TVProSharedDataHolder.mNavItems ) {
            TVProSharedDataHolder.getInstance().getNavHeaderInit(TVProPreferenceActivity.this);
        }
        // Every title becomes an unchecked row, headers included; the click listener tells headers
        // apart by their positions in mNavHeaderIndex.
        for (String headerTitle : TVProSharedDataHolder.mNavItems) {
            SideNavItems sideNavItems = new SideNavItems();
            sideNavItems.checked = false;
            sideNavItems.text = headerTitle;
            mSideNavAdapter.getMContent().add(sideNavItems);
        }
        mDrawerList.setAdapter(mSideNavAdapter);

        // Drawer taps go to DrawerItemClickListener, which either ignores them or starts another
        // activity and finishes this one.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // Marks the settings entry as the selected drawer row; the text match is case-insensitive.
        setItemChecked(getResources().getString(R.string.side_nav_item_pref));

        // Adapter for the viewpager
        PreferencePagerAdapter mPagerAdapter = new PreferencePagerAdapter(getSupportFragmentManager(), this);

        // Stays null when screenId matches none of the cases below.
        PreferenceListFragment preferenceListFragment = null;

        // screenId selects the preference XML shown in the pager. onPreferenceAttached later
        // dispatches on the same XML id.
        switch (screenId) {
            case 110:
                preferenceListFragment = new PreferenceListFragment().setID(R.xml.pref_main);
                break;
            case 103:
                preferenceListFragment = new PreferenceListFragment().setID(R.xml.pref_appearance_sound);
                break;
            case 102:
                preferenceListFragment = new PreferenceListFragment().setID(R.xml.pref_download_data);
                break;
            case 104:
                preferenceListFragment = new PreferenceListFragment().setID(R.xml.pref_push_notification);
                break;
            case 101:
                preferenceListFragment = new PreferenceListFragment().setID(R.xml.pref_top_channel_alert);
                break;
            default:
                break;
        }

        // The pager adapter holds the single preference fragment chosen above.
        mPagerAdapter.getFragments().add(preferenceListFragment);

        // Adding the Adapter to the ViewPager
        viewPager.setAdapter(mPagerAdapter);
        viewPager.setCurrentItem(1);

        // The pane is shown at start only in landscape, and only when the portrait_only flag for
        // this device is false.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !getResources().getBoolean(R.bool.portrait_only)) {
            FrameLayout detailFragment = (FrameLayout) findViewById(R.id.detailFragment);
            if (detailFragment != null) {
                detailFragment.setVisibility(View.VISIBLE);
           }
        }

        // Fills the pane with the add-channels fragment when the same landscape condition holds;
        // updateDetailFragment checks it again itself.
        updateDetailFragment();
    }

    @Override
    protected void onResume()
    {
        // This runs before super.onResume, so the action bar title reflects screenId as soon as the
        // screen is visible.
        registerActionBarItems();
        super.onResume();
        // The pane is hidden again on resume in portrait, so it stays hidden when the activity
        // comes back after other screens.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            FrameLayout detailFragment = (FrameLayout) findViewById(R.id.detailFragment);
            if (detailFragment != null) {
                detailFragment.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored here.
        if (requestCode != READ_EXTERNAL_STORAGE) {
            return;
        }
        // An empty result array, which a cancelled request produces, or a denial leaves the picker
        // closed.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Opens the image chooser; onActivityResult matches 1111 and loads the chosen image.
            startActivityForResult(MultiMediaUtil.getImageIntent(getPackageManager()), 1111);
        }
    }

    /**
     * Shows the add-channels fragment in the pane only in landscape on devices not limited to
     * portrait. It uses commitAllowingStateLoss, which, unlike commit, does not throw when it runs
     * after the activity state has been saved.
     */
    public void updateDetailFragment() {
        // update initial detail fragment
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Reused so repeated calls do not create a new fragment each time.
                if (addChannelsFragment == null) {
                    addChannelsFragment = new AddChannelsFragment();
                }
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.detailFragment, addChannelsFragment)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Puts the given fragment into the detail pane. In portrait the pane is hidden, so it also
     * opens TVProPrefFragActivity with screen id 116, the same id the select-TV entry sends.
     */
    public void setTVFrag(Fragment fr){
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.detailFragment, fr)
                .commit();
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Intent intent = new Intent(this, TVProPrefFragActivity.class);
            intent.putExtra("Sender", "TVProPreferenceActivity");
            intent.putExtra("PREF_FRAG_SCREEN_ID", 116);
            startActivity(intent);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Activity being restarted from stopped state: relaunch it
        finish();
        Intent intent = getIntent();
        startActivity(intent);
}

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // The up button closes this instance and goes back to the previous one on the stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Passing 0 for both animations turns off the exit transition in landscape, so the
                // instance below appears without animation.
                overridePendingTransition(0, 0);
            }
        }
        // The base class still sees every item, including home.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets up the action bar: up navigation plus the screen title from getABTitle.
     */
    private void registerActionBarItems()
    {
        // Just to get some left padding for the ActionBar back button
        View v = findViewById(android.R.id.home);
        // The padding values are raw pixels, not dp.
        if (v != null)
            v.setPadding(12, 0, 8, 0);

        // A missing support action bar makes these calls throw; the Throwable catch logs that and
        // lets the screen show without a title.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getABTitle());
        } catch (Throwable e) {
            Log.d("TVPRO", "Actionbar error : " + e.toString());
        }
    }

    /**
     * Returns the build tag used in the about summary, or null when opening or reading the raw
     * build resource throws IOException; initMainPref turns null into an empty string.
     */
    public String configureAppBuild() {
        String buildResult = null;

        Resources resources = this.getResources();
        try {
            StringBuffer sb = new StringBuffer();
            InputStream inStreamBuild = resources.openRawResource(R.raw.build);
            Properties propertiesBuild = new Properties();
            try {
                propertiesBuild.load(inStreamBuild);
            } finally {
                inStreamBuild.close();
            }

            sb.append("2680295e");

            return sb.toString();
        } catch (IOException e) {
            return buildResult;
        }

    }

    /**
     * Maps screenId to the action bar title: 101 top channel alert, 102 downloaded data, 103
     * appearance, 104 push notification. Any other id, including 110 for the main list and 0, gets
     * the general settings title.
     */
    private CharSequence getABTitle()
    {
        if (screenId == 101) {
            String topTitle = getResources().getString(R.string.toggle_top_channel_alert);
            if (topTitle != null) {
                return topTitle;
            } else {
                return getResources().getString(R.string.settings_title);
            }
        } else if (screenId == 102) {
            String downloadTitle = getResources().getString(R.string.settings_downloaded_data_en);
            if (downloadTitle != null) {
                return downloadTitle;
            } else {
                return getResources().getString(R.string.settings_title);
            }
        } else if (screenId == 103) {
            String appearanceTitle = getResources().getString(R.string.settings_appearance_en);
            if (appearanceTitle != null) {
                return appearanceTitle;
            } else {
                return getResources().getString(R.string.settings_title);
            }
        } else if (screenId == 104) {
            String pushTitle = getResources().getString(R.string.settings_push_notification_en);
            if (pushTitle != null) {
                return pushTitle;
            } else {
                return getResources().getString(R.string.settings_title);
            }
        } else {
            return getResources().getString(R.string.settings_title);
        }
    }

    // Side nav bar item click listener
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header rows sit at the positions in mNavHeaderIndex and are not navigation targets,
            // so taps on them are dropped.
            for (int headerTitle : TVProSharedDataHolder.mNavHeaderIndex) {
                if (position == headerTitle) {
                    return;
                }
            }
            // The row's tag is used to read the entry's text; rows whose tag is not a SideNavItems
            // are ignored.
            Object object = view.getTag();

            if (null != object && object instanceof SideNavItems) {
                SideNavItems nav = (SideNavItems) object;

                // Tapping the entry that matches mPositionText does nothing, so the current screen
                // is not reopened.
                if (nav.text.equalsIgnoreCase(mPositionText)) {
                    return;
                }
                // Add channel and upgrade item logic
                if (nav.text.equalsIgnoreCase(getResources().getString(R.string.side_nav_item_add_channels))) { // Add Channel
                    // Add channels opens TVProPrefFragActivity with screen id 111, the same id the
                    // main list's add-channels entry sends in portrait.
                    Intent addChannelIntent = new Intent(TVProPreferenceActivity.this, TVProPrefFragActivity.class);

                    addChannelIntent.putExtra("PREF_FRAG_SCREEN_ID", 111);
                    // CLEAR_TOP brings back an existing instance of the target, clearing
                    // activities above it, and finish then takes this settings screen off the
                    // stack.
                    addChannelIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(addChannelIntent);
                    finish();
                } else if (nav.text.equalsIgnoreCase(getResources().getString(R.string.side_nav_item_buy))) { // Upgrade TVPro
                    Intent subIntent = new Intent(TVProPreferenceActivity.this, SubscriptionActivity.class);

                    subIntent.putExtra("PREF_FRAG_SCREEN_ID", 115);
                    // LaunchFrom 99999 is added only when gold is not active and the device is not
                    // a Kindle Fire; otherwise SubscriptionActivity starts with the screen id
                    // alone.
                    if (!SubscriptionManager.getInstance().isGoldActive() && !TVProMiscUtil.isKindleFire()) {
                        subIntent.putExtra("LaunchFrom", 99999);
                    }
                    subIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(subIntent);
                    finish();


                } else {
                    // Any other entry goes to TVProMainActivity: the target nav index is first
                    // stored in the shared data holder for the main activity to read, then the
                    // main activity is brought to the front.
                    Intent mainIntent = new Intent(TVProPreferenceActivity.this, TVProMainActivity.class);
                    TVProSharedDataHolder.getInstance().setSwitchToNavIndex(TVProSharedDataHolder.SideNavIndex.getNavIndex(nav.text, getResources()));
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);

                    finish();
                }

            }


        }
    }


    @Override
    public void setItemChecked( String text){
        if (null == mSideNavAdapter || mSideNavAdapter.getMContent().isEmpty()){
            return;
        }
        for (SideNavItems sideNavItems : mSideNavAdapter.getMContent()) {
                if (sideNavItems.text.equalsIgnoreCase(text)) {
                    sideNavItems.checked = true;
                } else {
                    sideNavItems.checked = false;
                }
        }
            mSideNavAdapter.notifyDataSetChanged();
    }

    private void getUpdateASoundHintsPreference() {
        // Reads APPEARANCE_SOUND_HINTS, defaulting to true when unset, and shows it in the
        // checkbox.
        boolean pushPref = TVProPreferenceUtil.getSharedPreference("APPEARANCE_SOUND_HINTS", this, true);

        if (asSoundHintsPreference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) asSoundHintsPreference).setChecked(pushPref);
        }
    }

    private void getUpdateASoundLogoPreference() {
        // Reads APPEARANCE_SOUND_LOGO, defaulting to false, and shows it in the checkbox.
        boolean logoPref = TVProPreferenceUtil.getSharedPreference("APPEARANCE_SOUND_LOGO", this, false);

        if (asSoundLogoPreference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) asSoundLogoPreference).setChecked(logoPref);
        }
    }

    private void getUpdateASoundPreference() {
        // Reads APPEARANCE_SOUND_SOUNDS, defaulting to true.
        boolean soundPref = TVProPreferenceUtil.getSharedPreference("APPEARANCE_SOUND_SOUNDS", this, true);

        if (asSoundsPreference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) asSoundsPreference).setChecked(soundPref);
        }
    }


    private void getUpdateDownloadData() {
        // Reads CACHE_SHOWS, defaulting to true, into the auto-download checkbox.
        boolean logoPref = TVProPreferenceUtil.getSharedPreference("CACHE_SHOWS", this, true);

        if (checkBoxDataDownloadPreference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) checkBoxDataDownloadPreference).setChecked(logoPref);
        }
    }

    private void getUpdatePushReminderPreference() {
        // Reads the reminder lead time as a string of minutes; null means it was never stored.
        String reminderPref = TVProPreferenceUtil.getStringPrefByKey("PUSH_NOTIFICATION_REMINDER", this);

        if (pushNotificationReminder instanceof ListPreference) {
            if (reminderPref != null) {
                ((ListPreference) pushNotificationReminder).setValue(reminderPref);
            } else {
                // With nothing stored, the list shows "10" and that value is written back. Later
                // reads, including updateReminderSummary just below, then see 10 minutes.
                reminderPref = "10";
                ((ListPreference) pushNotificationReminder).setValue(reminderPref);
                TVProPreferenceUtil.storeStringPrefByKey("PUSH_NOTIFICATION_REMINDER", reminderPref, this);
            }
        }

        // The summary helper checks the preference type itself, so it runs after the value is set
        // in either branch.
        updateReminderSummary(pushNotificationReminder);
    }


    private void getUpdatePushSoundPreference() {
        // Reads PUSH_NOTIFICATION_SOUND, defaulting to true.
        boolean pushPref = TVProPreferenceUtil.getSharedPreference("PUSH_NOTIFICATION_SOUND", this, true);

        if (pushNotificationSound instanceof CheckBoxPreference) {
            ((CheckBoxPreference) pushNotificationSound).setChecked(pushPref);
        }
    }

    private void getUpdateTopChannelAlertAwakePreference() {
        // The awake checkbox is stored under TOP_CHANNEL_ALERT_SOUND, defaulting to false; its
        // listener in initTopAlert writes the same key, so read and write agree.
        boolean topPref = TVProPreferenceUtil.getSharedPreference("TOP_CHANNEL_ALERT_SOUND", this, false);

        if (topChannelAlertAwake instanceof CheckBoxPreference) {
            ((CheckBoxPreference) topChannelAlertAwake).setChecked(topPref);
        }
    }

    private void getUpdateTopChannelAlertPreference() {
        // The master top-channel-alert switch defaults to false, which leaves both dependent
        // checkboxes disabled at first.
        boolean topAlertPref = TVProPreferenceUtil.getSharedPreference("TOP_CHANNEL_ALERT", this, false);

        if (topChannelAlert instanceof CheckBoxPreference) {
            ((CheckBoxPreference) topChannelAlert).setChecked(topAlertPref);
            // With the master off, both dependents are shown unchecked and disabled. Only the
            // widgets change; their stored keys keep their values, and turning the master on
            // re-enables them without re-reading those keys.
            if (!topAlertPref) {
                ((CheckBoxPreference) topChannelAlertAwake).setChecked(false);
                topChannelAlertAwake.setEnabled(false);

                ((CheckBoxPreference) topChannelAlertSound).setChecked(false);
                topChannelAlertSound.setEnabled(false);
            } else {
                topChannelAlertAwake.setEnabled(true);
                topChannelAlertSound.setEnabled(true);
            }
        }
    }

    private void getUpdateTopChannelAlertSoundPreference() {
        // The sound checkbox is stored under TOP_CHANNEL_ALERT_AWAKE, the key its own listener
        // writes.
        boolean topSoundPref = TVProPreferenceUtil.getSharedPreference("TOP_CHANNEL_ALERT_AWAKE", this, false);

        if (topChannelAlertSound instanceof CheckBoxPreference) {
            ((CheckBoxPreference) topChannelAlertSound).setChecked(topSoundPref);
        }
    }


    @Override
    public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
        // A fragment without a built screen passes null, and then nothing is set up.
        if (null == root) {
            return;
        }

        if (xmlId == R.xml.pref_download_data) {
            initAutoDownload(root);
        } else if (xmlId == R.xml.pref_push_notification) {
            initPushNotification(root);
        } else if (xmlId == R.xml.pref_appearance_sound) {
            initSoundAppearance(root);
        } else if (xmlId == R.xml.pref_top_channel_alert) {
            initTopAlert(root);
        } else if (xmlId == R.xml.pref_main){
            initMainPref(root);
        }
    }


    private void initMainPref(PreferenceScreen root){
        try {
            // Package info gives the versionName for the about summary.
            packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A failed build-resource read becomes an empty string, so String.format still fills its
        // slot.
        String buildResult = configureAppBuild();
        if (null == buildResult){
            buildResult = "";
        }
        String aboutTitle = String.format(getResources().getString(R.string.tvpro_copyright_text), packageInfo.versionName, buildResult);

        // Each key must exist in pref_main, since listeners are set below without null checks.
        mainAddChannels = root.findPreference("main_add_channels");
        mainGold = root.findPreference("main_tvpro_gold");
        mainBG = root.findPreference("main_startup_bg");
        mainAppearance = root.findPreference("main_appearance");
        mainNotification = root.findPreference("main_push_notification");
        mainSelectTV = root.findPreference("main_select_tv");
        mainData = root.findPreference("main_downloaded_data");
        mainInfo = root.findPreference("main_information");
        mainPrivacy = root.findPreference("main_privacy");
        mainAbout = root.findPreference("main_about");

        // Appearance: the pane gets the appearance list. In portrait, where the pane is hidden, a
        // new instance of this activity is also started with id 103, which onCreate maps to
        // pref_appearance_sound.
        mainAppearance.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                TVProPreferenceActivity.this.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detailFragment, new PreferenceListFragment().setID(R.xml.pref_appearance_sound)).commit();
                if (TVProPreferenceActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Intent intent = new Intent(TVProPreferenceActivity.this, TVProPreferenceActivity.class);
                    intent.putExtra("PREF_SCREEN_ID", 103);
                    TVProPreferenceActivity.this.startActivity(intent);
                }
                // dev_tracking is provided by the base activity and may be null; when it is
                // present, a screen view hit is sent under this path.
                if (dev_tracking != null) {
                    dev_tracking.setScreenName("start/prefs/configureAppearance");
                    dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                }
                return true;
            }
        });

        // Add channels reuses the shared fragment in landscape, and in portrait opens
        // TVProPrefFragActivity with id 111. If the orientation is neither of the two, the tap
        // does nothing but is still reported as handled.
        mainAddChannels.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (TVProPreferenceActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (addChannelsFragment == null) {
                        addChannelsFragment = new AddChannelsFragment();
                    }

                    TVProPreferenceActivity.this.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.detailFragment, addChannelsFragment)
                            .commit();

                } else if (TVProPreferenceActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Intent intent = new Intent(TVProPreferenceActivity.this, TVProPrefFragActivity.class);
                    intent.putExtra("PREF_FRAG_SCREEN_ID", 111);
                    intent.putExtra("Sender", "TVProPreferenceActivity");
                    TVProPreferenceActivity.this.startActivity(intent);
                }
                return true;
            }
        });

        // Gold puts the subscription home fragment into the pane, and in portrait opens
        // SubscriptionActivity with no extras, unlike the drawer path, which sends a screen id.
        mainGold.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                TVProPreferenceActivity.this.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detailFragment, new SubscriptionHomeFragment()).commit();
                if (TVProPreferenceActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Intent intent = new Intent(TVProPreferenceActivity.this, SubscriptionActivity.class);
                    TVProPreferenceActivity.this.startActivity(intent);
                }
                return true;
            }
        });

        // Select TV does the same as setTVFrag with a new SelectTVFragment: it replaces the pane,
        // and in portrait it opens screen 116.
        mainSelectTV.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SelectTVFragment selectTVFragment = new SelectTVFragment();
                TVProPreferenceActivity.this.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detailFragment, selectTVFragment).commit();
                if(TVProPreferenceActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Intent intent = new Intent(TVProPreferenceActivity.this, TVProPrefFragActivity.class);
                    intent.putExtra("Sender", "TVProPreferenceActivity");
                    intent.putExtra("PREF_FRAG_SCREEN_ID", 116);
                    startActivity(intent);
                }
                return true;
            }
        });

        // The background fragment is the one onActivityResult looks for in the pane when a picked
        // image arrives; in portrait, screen 112 is opened as well.
        mainBG.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                TVProPreferenceActivity.this.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detailFragment, new BackgroundConfigureFragment()).commit();
                if (TVProPreferenceActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Intent intent = new Intent(TVProPreferenceActivity.this, TVProPrefFragActivity.class);
                    intent.putExtra("PREF_FRAG_SCREEN_ID", 112);
                    startActivity(intent);
                }
                return true;
            }
        });

        // The information page opens in the pane, and in portrait as screen 113.
        mainInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                TVProPreferenceActivity.this.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detailFragment, new ImpressumFragment()).commit();
                if (TVProPreferenceActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Intent intent = new Intent(TVProPreferenceActivity.this, TVProPrefFragActivity.class);
                    intent.putExtra("PREF_FRAG_SCREEN_ID", 113);
                    startActivity(intent);
                }
                return true;
            }
        });

        // The privacy policy opens in the pane, and in portrait as screen 114.
        mainPrivacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                TVProPreferenceActivity.this.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detailFragment, new PrivacyPolicyFragment()).commit();
                if (TVProPreferenceActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Intent intent = new Intent(TVProPreferenceActivity.this, TVProPrefFragActivity.class);
                    intent.putExtra("PREF_FRAG_SCREEN_ID", 114);
                    startActivity(intent);
                }
                return true;
            }
        });

        // The about entry only shows the version text and has no click listener.
        mainAbout.setSummary(aboutTitle);

        // Push notification settings: the pane shows the push list, and in portrait this activity
        // is restarted with id 104.
        mainNotification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                TVProPreferenceActivity.this.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detailFragment, new PreferenceListFragment().setID(R.xml.pref_push_notification)).commit();
                if (TVProPreferenceActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Intent intent = new Intent(TVProPreferenceActivity.this, TVProPreferenceActivity.class);
                    intent.putExtra("PREF_SCREEN_ID", 104);
                    TVProPreferenceActivity.this.startActivity(intent);
                }

                if (dev_tracking != null) {
                    dev_tracking.setScreenName("start/prefs/configureNotification");
                    dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                }

                return true;
            }
        });

        // Downloaded data: the pane shows the data list, and in portrait this activity is
        // restarted with id 102.
        mainData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                TVProPreferenceActivity.this.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detailFragment, new PreferenceListFragment().setID(R.xml.pref_download_data)).commit();
                if (TVProPreferenceActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Intent intent = new Intent(TVProPreferenceActivity.this, TVProPreferenceActivity.class);
                    intent.putExtra("PREF_SCREEN_ID", 102);
                    TVProPreferenceActivity.this.startActivity(intent);
                }

                if (dev_tracking != null) {
                    dev_tracking.setScreenName("start/prefs/configureData");
                    dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                }

                return true;
            }
        });
    }


    private void initAutoDownload(PreferenceScreen root) {
        // The dialog button asks for confirmation before clearing the downloaded show data.
        downloadDialogPreference = (Preference) root.findPreference("pref_auto_download_dialog_preference");
        downloadDialogPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showClearDownloadDialog();
                return true;
            }
        });

        // The cache button asks for confirmation before clearing the image disk cache.
        clearCachePreference = (Preference) root.findPreference("pref_auto_download_clear_cache_preference");
        clearCachePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                clearCacheDialog();
                return true;
            }
        });
        
        checkBoxDataDownloadPreference = (Preference) root.findPreference("pref_auto_download_data");
        // The checkbox is synced from storage before its listener is set, so the first state shown
        // is the stored one.
        getUpdateDownloadData();
        checkBoxDataDownloadPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean) {
                    // The new value is stored under CACHE_SHOWS, and the checkbox is redrawn from
                    // storage.
                    TVProPreferenceUtil.storeUpdateSharedPreference("CACHE_SHOWS", (Boolean) newValue, TVProPreferenceActivity.this);
                    getUpdateDownloadData();
                }

                // Returning false keeps the framework from applying or persisting the change
                // itself; the visible state comes only from the re-read above.
                return false;
            }
        });
    }

    /**
     * Shows a modal progress dialog, fetches remote config, and adds one switch to the given
     * screen for each topic in the JSON array under "topics". The dialog is dismissed on success,
     * on a JSON error and on a failed fetch.
     */
    public void pullTopicsFromServer (final PreferenceScreen root) {
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.waiting_progress_dialog), true);
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();


        // Builds settings with the builder's defaults.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // Defaults from XML supply values for keys the fetch does not return.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.defaults_remote_config);

        // The argument is the cache expiration in seconds: a fetch within 20 seconds of the last
        // successful one may be answered from the local cache.
        mFirebaseRemoteConfig.fetch(20/* Time in seconds to cache for getting from server again.*/)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            mFirebaseRemoteConfig.activate();
                            String listOfTopics = mFirebaseRemoteConfig.getString("topics");
                            try {
                                // Expects an array of objects, each with string fields name and
                                // key. A malformed array or a missing field throws JSONException
                                // and ends the loop, and switches added before the error stay on
                                // screen.
                                JSONArray listOfTopicsArray = new JSONArray(listOfTopics);
                                for(int i = 0; i < listOfTopicsArray.length(); i++) {
                                    JSONObject topicJSON = listOfTopicsArray.getJSONObject(i);
                                    final String name = topicJSON.getString("name");
                                    final String key = topicJSON.getString("key");

                                    SwitchPreference switchPref = new SwitchPreference(root.getContext());
                                    switchPref.setTitle(name);
                                    // The topic key serves both as the shared preference key and
                                    // as the messaging topic name.
                                    switchPref.setKey(key);

                                    root.addPreference(switchPref);

                                    switchPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                        @Override
                                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                                            if (newValue instanceof Boolean) {
                                                String prefKey = preference.getKey();
                                                Boolean prefValue = (Boolean) newValue;
                                                // The choice is stored first; the subscribe or
                                                // unsubscribe result is only logged, so a failed
                                                // request does not change the stored value.
                                                TVProPreferenceUtil.storeUpdateSharedPreference(prefKey, prefValue, TVProPreferenceActivity.this);
                                                if (prefValue) {
                                                    FirebaseMessaging.getInstance().subscribeToTopic(key).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(Task<Void> task) {
                                                            if (task.isSuccessful()) {
                                                                Log.d("FBASE TOPICS", getString(R.string.firebase_topic_success_subscribed) + name);
                                                            } else {
                                                                Log.d("FBASE TOPICS", getString(R.string.firebase_topic_fail_subscribed) + name);
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    FirebaseMessaging.getInstance().unsubscribeFromTopic(key).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(Task<Void> task) {
                                                            if (task.isSuccessful()) {
                                                                Log.d("FBASE TOPICS", getString(R.string.firebase_topic_success_unsubscribed) + name);
                                                            } else {
                                                                Log.d("FBASE TOPICS", getString(R.string.firebase_topic_fail_unsubscribed) + name);
                                                            }
                                                        }
                                                    });
                                                }
                                            }

                                            // Returning true lets the switch keep its new state,
                                            // unlike the other listeners here, which return false
                                            // and re-sync.
                                            return true;
                                        }
                                    });

                                    // A topic never stored shows as on. setChecked does not call
                                    // the change listener, so this shows the state but does not
                                    // subscribe.
                                    switchPref.setChecked(TVProPreferenceUtil.getSharedPreference(key, getApplicationContext(), true));
                                }
                                progressDialog.dismiss();
                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace();
                                progressDialog.dismiss();
                            }
                        } else {
                            Log.d("FBASE TOPICS", "Unable to get topics");
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Wires the button that opens the system notification settings for this app, and makes sure it
     * is on the screen and enabled.
     */
    public void loadNotificationsOffButton(PreferenceScreen root) {
        pushNotificationSettings = (Preference) root.findPreference("pref_push_notification_off");
        root.addPreference(pushNotificationSettings);
        pushNotificationSettings.setEnabled(true);
        pushNotificationSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Intent intent = new Intent();
                // From API 26 on, the app notification page is opened with the package extra named
                // by the platform constant.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On API 21 to 25, the same action is opened with app_package and app_uid
                    // extras.
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("app_package", getPackageName());
                    intent.putExtra("app_uid", getApplicationInfo().uid);
                }
                else {
                    // Below API 21, the app's details page is opened through a package URI.
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                }
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * On API 26 and above: an empty id gives false, an existing channel counts as enabled unless
     * its importance is NONE, and a channel not yet created falls back to the app-wide
     * notification switch. Below API 26, only the app-wide switch counts.
     */
    public boolean isNotificationChannelEnabled(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!TextUtils.isEmpty(channelId)) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel is looked up before the existence check, which looks it up again;
                // the channel is read only when that check is true.
                NotificationChannel channel = manager.getNotificationChannel(channelId);

                if (notificationChannelExists(context, channelId)) {
                    return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                } else {
                    NotificationManagerCompat nm = NotificationManagerCompat.from(context);

                    return nm.areNotificationsEnabled();
                }
            }

            return false;
        } else {
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);

            return nm.areNotificationsEnabled();
        }
    }

    /**
     * On API 26 and above, reports whether a channel with this id has been created. Below that
     * there are no channels, and it returns the app-wide notification switch instead.
     */
    public boolean notificationChannelExists(Context context, String channelId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = manager.getNotificationChannel(channelId);

            if (notificationChannel == null) {
                return false;
            } else {
                return true;
            }
        } else {
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);

            return nm.areNotificationsEnabled();
        }
    }


    private void initPushNotification(PreferenceScreen root)  {
        // The installation id is fetched only to log it; the screen below does not wait for it.
        FirebaseInstallations.getInstance().getId()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("FBASE", "getInstanceId failed", task.getException());
                            return;
                        }

                        String token = task.getResult();

                        Log.d("FBASE", "Token is " + token);
                    }
                });

        // Everything below goes by position in pref_push_notification: positions 1 to 3 are
        // treated as the reminder entries and positions from 4 on as topic entries, so reordering
        // the XML changes which entries get disabled.
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            if (isNotificationChannelEnabled(this, "EDITORIAL_TOPICS")) {
                // Remote topics are added only when the editorial channel is enabled.
                pullTopicsFromServer(root);
            } else {
                // With the editorial channel off, the topic entries already in the XML, from
                // position 4 on, are disabled.
                int topicCount = root.getPreferenceCount();

                for (int i=4; i<topicCount; i++) {
                    Preference topicPreference = root.getPreference(i);

                    topicPreference.setEnabled(false);
                }
            }

            if (isNotificationChannelEnabled(this, "TV_SHOW_REMINDERS")) {
                pushNotificationSound = (Preference) root.findPreference("pref_push_notification_reminder_sound");
                // The sound checkbox is synced before its listener is set.
                getUpdatePushSoundPreference();
                pushNotificationSound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (newValue instanceof Boolean) {
                            TVProPreferenceUtil.storeUpdateSharedPreference("PUSH_NOTIFICATION_SOUND", (Boolean) newValue, TVProPreferenceActivity.this);
                            getUpdatePushSoundPreference();
                        }

                        return false;
                    }
                });

                pushNotificationReminder = (Preference) root.findPreference("pref_push_notification_reminder");
                getUpdatePushReminderPreference();
                pushNotificationReminder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (newValue instanceof String) {
                            // The new lead time is stored, and then all scheduled notifications
                            // are cancelled and scheduled again, so existing reminders use it.
                            // Finally the list value and its summary are re-read.
                            TVProPreferenceUtil.storeStringPrefByKey("PUSH_NOTIFICATION_REMINDER", (String) newValue, TVProPreferenceActivity.this);
                            TVProMainActivity.cancelAllNotification(TVProPreferenceActivity.this);
                            TVProMainActivity.scheduleAllNotification(TVProPreferenceActivity.this);
                            getUpdatePushReminderPreference();
                        }

                        // Returning false means the list shows only what
                        // getUpdatePushReminderPreference re-reads from storage.
                        return false;
                    }
                });
            } else {
                // With the reminder channel off, the reminder entries at positions 1 to 3 are
                // disabled without wiring their listeners.
                for (int i=1; i<4; i++) {
                    Preference reminderPreference = root.getPreference(i);

                    reminderPreference.setEnabled(false);
                }
            }

            // The notification-settings button is removed only when both channels are enabled;
            // otherwise it is shown and wired.
            if (isNotificationChannelEnabled(this, "EDITORIAL_TOPICS") && isNotificationChannelEnabled(this, "TV_SHOW_REMINDERS")) {
                Preference pushOffPreference = (Preference) root.findPreference("pref_push_notification_off");

                root.removePreference(pushOffPreference);
            } else {
                loadNotificationsOffButton(root);
            }
        } else {
            // With notifications off for the whole app, the settings button is wired and the
            // reminder entries are disabled. No topics are pulled in this case.
            loadNotificationsOffButton(root);

            for (int i=1; i<4; i++) {
                Preference reminderPreference = root.getPreference(i);

                reminderPreference.setEnabled(false);
            }
        }
    }

    private void initSoundAppearance(PreferenceScreen root) {
        // Each of the three checkboxes is synced from storage first and then gets a listener that
        // stores the value and syncs again.
        asSoundsPreference = (Preference) root.findPreference("pref_appearance_sounds");
        getUpdateASoundPreference();
        asSoundsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if (newValue instanceof Boolean) {
                    // Stores the sound setting, then redraws the checkbox from storage; returning
                    // false below leaves the widget to that re-read.
                    TVProPreferenceUtil.storeUpdateSharedPreference("APPEARANCE_SOUND_SOUNDS", (Boolean) newValue, TVProPreferenceActivity.this);
                    getUpdateASoundPreference();
                }

                return false;
            }
        });

        asSoundLogoPreference = (Preference) root.findPreference("pref_appearance_channel_logos_only");
        getUpdateASoundLogoPreference();
        asSoundLogoPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if (newValue instanceof Boolean) {
                    // Stores the logos-only setting and redraws it.
                    TVProPreferenceUtil.storeUpdateSharedPreference("APPEARANCE_SOUND_LOGO", (Boolean) newValue, TVProPreferenceActivity.this);
                    getUpdateASoundLogoPreference();
                }

                return false;
            }
        });

        asSoundHintsPreference = (Preference) root.findPreference("pref_appearance_hints");
        getUpdateASoundHintsPreference();
        asSoundHintsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if (newValue instanceof Boolean) {
                    // Stores the hints setting and redraws it.
                    TVProPreferenceUtil.storeUpdateSharedPreference("APPEARANCE_SOUND_HINTS", (Boolean) newValue, TVProPreferenceActivity.this);
                    getUpdateASoundHintsPreference();
                }

                return false;
            }
        });

    }

    private void initTopAlert(PreferenceScreen root) {
        // The sound and awake entries are set up before the master entry, because syncing the
        // master writes to both of them.
        topChannelAlertSound = (Preference) root.findPreference("pref_top_channel_alert_sound");
        getUpdateTopChannelAlertSoundPreference();
        topChannelAlertSound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if (newValue instanceof Boolean) {
                    // The sound checkbox writes TOP_CHANNEL_ALERT_AWAKE, the same key
                    // getUpdateTopChannelAlertSoundPreference reads.
                    TVProPreferenceUtil.storeUpdateSharedPreference("TOP_CHANNEL_ALERT_AWAKE", (Boolean) newValue, TVProPreferenceActivity.this);
                    getUpdateTopChannelAlertSoundPreference();
                }

                return false;
            }
        });

        topChannelAlertAwake = (Preference) root.findPreference("pref_top_channel_alert_awake");
        getUpdateTopChannelAlertAwakePreference();
        topChannelAlertAwake.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if (newValue instanceof Boolean) {
                    // The awake checkbox writes TOP_CHANNEL_ALERT_SOUND, the same key
                    // getUpdateTopChannelAlertAwakePreference reads.
                    TVProPreferenceUtil.storeUpdateSharedPreference("TOP_CHANNEL_ALERT_SOUND", (Boolean) newValue, TVProPreferenceActivity.this);
                    getUpdateTopChannelAlertAwakePreference();
                }

                return false;
            }
        });

        topChannelAlert = (Preference) root.findPreference("pref_top_channel_alert");
        getUpdateTopChannelAlertPreference();
        topChannelAlert.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if (newValue instanceof Boolean) {
                    TVProPreferenceUtil.storeUpdateSharedPreference("TOP_CHANNEL_ALERT", (Boolean) newValue, TVProPreferenceActivity.this);
                    // Re-syncing the master also enables, or unchecks and disables, both dependent
                    // entries.
                    getUpdateTopChannelAlertPreference();
                }

                return false;
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only a successful result for the image request code 1111 is handled; everything else
        // goes straight to the base class.
        if (resultCode == RESULT_OK && requestCode == 1111) {
            try {
                if (data != null && null != data.getData()) {
                    final Uri imageUri = data.getData();
                    // The picked image is opened read-only through the content resolver and
                    // decoded from its file descriptor.
                    ParcelFileDescriptor pfdInputStream = this.getContentResolver().openFileDescriptor(imageUri, "r");
                    if (pfdInputStream != null) {
                        FileDescriptor fd = pfdInputStream.getFileDescriptor();
                        Bitmap bMapTemp = MultiMediaUtil.readeImageFromDescriptor(fd, this);
                        // The descriptor is closed right after decoding.
                        pfdInputStream.close();
                        // The bitmap is saved and shown only when the pane currently holds
                        // BackgroundConfigureFragment; otherwise the decoded image is dropped.
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.detailFragment);
                        if (bMapTemp != null && fragment instanceof BackgroundConfigureFragment) {
                            MultiMediaUtil.saveImageLocal(bMapTemp, this);
                            ((BackgroundConfigureFragment) fragment).refreshState(bMapTemp);
                        }

                    } else {
                        // When the resolver returns no descriptor, the fallback loaders in
                        // getImageBackground are tried.
                        getImageBackground(data);
                    }
                } else {
                    // Results without a data URI, such as a null intent or one that only carries
                    // extras, also go to getImageBackground.
                    getImageBackground(data);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The base class always receives the result, so fragments can also react to it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tries three sources in order: the data URI, a bitmap in the "data" extra, or, when the
     * intent itself is null, MultiMediaUtil.fileUri. An intent with neither a URI nor extras
     * yields no image.
     */
    private void getImageBackground(final Intent data)  {
        Bitmap bMapSelection = null;
        if (data != null && null != data.getData()) {
            final Uri imageUri = data.getData();
            bMapSelection = getImage(imageUri, bMapSelection);
        } else if (data != null && data.getExtras() != null) {
            Bitmap bp = (Bitmap) data.getExtras().get("data");
            bMapSelection = bp;
        } else if (data == null) {
            bMapSelection = MultiMediaUtil.getImage(MultiMediaUtil.fileUri, this);
        }

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.detailFragment);
        // As in onActivityResult, the image is saved and shown only when the pane holds the
        // background fragment.
        if (bMapSelection != null && fragment instanceof BackgroundConfigureFragment) {
            MultiMediaUtil.saveImageLocal(bMapSelection, this);
            ((BackgroundConfigureFragment) fragment).refreshState(bMapSelection);
        }
    }

    /**
     * The bitmap passed in is ignored; the result is always what MultiMediaUtil.getImage returns
     * for the URI.
     */
    private Bitmap getImage(Uri imageUri, Bitmap bMapSelection) {
        bMapSelection = MultiMediaUtil.getImage(imageUri, this);
        return bMapSelection;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return true;
    }

    /**
     * On confirm, clears the image disk cache and logs image_cache_cleared; cancel only closes the
     * dialog.
     */
    protected void clearCacheDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getString(R.string.clear_cache_dialog_title));
        builder.setPositiveButton(this.getResources().getString(R.string.clear_data_dialog_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        TVProImage.getImageCache(TVProPreferenceActivity.this).clearDisk();

                        Bundle bundle = new Bundle();

                        if (firebaseAnalytics != null) {
                            firebaseAnalytics.logEvent("image_cache_cleared", bundle);
                        }
                    }
                });
        builder.setNegativeButton(this.getResources().getString(R.string.clear_data_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * On confirm, resets the stored cache date, SHOW_ENABLED and the upcoming show table together,
     * then logs downloaded_data_cleared.
     */
    protected void showClearDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getString(R.string.clear_data_dialog_title));
        builder.setPositiveButton(this.getResources().getString(R.string.clear_data_dialog_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Formats DEFAULT_DATE with a numeric zone offset from the Z pattern
                        // letter, using the default locale.
                        String currentTimeInISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault()).format(TVProMainActivity.DEFAULT_DATE);
                        String cahceTimeInISO = currentTimeInISO + "@@#";

                        // The stored value is the formatted date followed by the literal suffix
                        // added just above.
                        TVProPreferenceUtil.storeStringPrefByKey("CACHE_SHOWS_FOR_DAYS", cahceTimeInISO, TVProPreferenceActivity.this);

                        TVProMainActivity.SHOW_ENABLED = TVProMainActivity.DEFAULT_DATE;

                        // Removes the stored upcoming shows so they are no longer used from the
                        // cache.
                        TVProDBUtil.getDBHelper(TVProPreferenceActivity.this).clearUpcomingShowTable();

                        Bundle bundle = new Bundle();

                        if (firebaseAnalytics != null) {
                            firebaseAnalytics.logEvent("downloaded_data_cleared", bundle);
                        }
                    }
                });
        builder.setNegativeButton(this.getResources().getString(R.string.clear_data_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Sets the reminder summary from the stored minutes. Known values -1, 0, 1, 5, 10, 30, 60 and
     * 120 get their own text; any other number, 45 for example, shows the 10-minute text.
     */
    private void updateReminderSummary(Preference pushNotificationReminder) {
        if (pushNotificationReminder instanceof ListPreference) {
            String reminderPref = TVProPreferenceUtil.getStringPrefByKey("PUSH_NOTIFICATION_REMINDER", this);

            // With nothing stored, the summary is left as it is.
            if (reminderPref != null) {
                // A stored value that is not an integer makes parseInt throw
                // NumberFormatException, which is not caught here.
                int timeInMinutes = Integer.parseInt(reminderPref);

                switch (timeInMinutes) {
                    case -1:
                        pushNotificationReminder.setSummary(R.string.pref_push_notification_reminder_titles_none);
                        break;
                    case 0:
                        pushNotificationReminder.setSummary(R.string.pref_push_notification_reminder_titles_0);
                        break;
                    case 1:
                        pushNotificationReminder.setSummary(R.string.pref_push_notification_reminder_titles_1);
                        break;
                    case 5:
                        pushNotificationReminder.setSummary(R.string.pref_push_notification_reminder_titles_5);
                        break;
                    case 10:
                        pushNotificationReminder.setSummary(R.string.pref_push_notification_reminder_titles_10);
                        break;
                    case 30:
                        pushNotificationReminder.setSummary(R.string.pref_push_notification_reminder_titles_30);
                        break;
                    case 60:
                        pushNotificationReminder.setSummary(R.string.pref_push_notification_reminder_titles_60);
                        break;
                    case 120:
                        pushNotificationReminder.setSummary(R.string.pref_push_notification_reminder_titles_120);
                        break;
                    default:
                        pushNotificationReminder.setSummary(R.string.pref_push_notification_reminder_titles_10);
                        break;
                }
            }
        }
    }
}

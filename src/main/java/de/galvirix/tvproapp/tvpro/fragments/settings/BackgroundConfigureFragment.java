package de.galvirix.tvproapp.tvpro.fragments.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.TVProPreferenceActivity;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;
import de.galvirix.tvproapp.tvpro.utils.PermissionUtil;

/**
 * BackgroundConfigureFragment
 *
 * fragment that provides the options and respective configuration tools for the different backgrounds used in TV PRO.
 *
 */

public class BackgroundConfigureFragment extends Fragment {


    private RelativeLayout customImageSelector;
    private View jennyImageSelector;
    private ImageView previewImage;

    private FragmentActivity activity;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public BackgroundConfigureFragment() {
    }

    public String getTitle() {
        return getResources().getString(R.string.settings_startup_bg_en);
    }

    //handles the UI configuration and user interaction.
    private void initializeViews(View view) {

        //Grab the preference to see if there is a custom image set.
        boolean ci_shown = TVProPreferenceUtil.getSharedPreference("CUSTOM_HOME_BG", this.getActivity(), false);

        //We need references to both image views (one for each task) and the UI objects for user interaction with them both
        previewImage = view.findViewById(R.id.current_bg_image);
        jennyImageSelector = view.findViewById(R.id.settings_startup_bg_holder);
        jennyImageSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Mark the background as changed.
                TVProMainActivity.backgroundChanged = true;

                //Turn the custom background preference off immediately.
                TVProPreferenceUtil.storeUpdateSharedPreference("CUSTOM_HOME_BG", false, getActivity());

                //Immediately set the preview image.
                previewImage.setImageResource(R.drawable.prefs_bgpic_jenny);

                //Toggle the elements in the UI, so the check mark moves.
                toggleDefault();

                //for analytical purposes.
                if (TVProBaseActivity.dev_tracking!=null) {
                    TVProBaseActivity.dev_tracking.setScreenName("start/prefs/configureBG/jenny");
                    TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                }

            }
        });
        customImageSelector = view.findViewById(R.id.settings_startup_bg_image_custom_holder);
        customImageSelector.setOnClickListener(v -> {

            Activity act = getActivity();
            // A click can still arrive after the fragment is detached, when getActivity returns
            // null.
            if (act == null) {
                return;
            }

            TVProMainActivity.backgroundChanged = true;

            if (TVProBaseActivity.dev_tracking!=null) {
                TVProBaseActivity.dev_tracking.setScreenName("start/prefs/configureBG/custom");
                TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
            }

            // From Android 13 the system photo picker needs no storage permission. Older versions
            // must hold READ_EXTERNAL_STORAGE before picking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Intent pickImagesIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                pickImagesIntent.setType("image/*");
                // Started on the activity rather than the fragment, so the result for request code
                // 1111 arrives in the activity's onActivityResult.
                act.startActivityForResult(pickImagesIntent, 1111);
            } else {
                //Check for read permission, and only enter if successful.
                if (PermissionUtil.seekPermission(act, Manifest.permission.READ_EXTERNAL_STORAGE, TVProPreferenceActivity.READ_EXTERNAL_STORAGE,
                        act.getResources().getString(R.string.alert_per_read_storage_hdr),
                        act.getResources().getString(R.string.alert_per_read_storage_msg),
                        act.getResources().getString(R.string.alert_per_read_storage_hdr_dismiss))) {
                    //Let the user pick the image.
                    Intent pickPhoto = MultiMediaUtil.getImageIntent(act.getPackageManager());
                    // Uses the same request code 1111 as the photo picker branch. 991 above is the
                    // code for the permission request itself.
                    act.startActivityForResult(pickPhoto, 1111);
                }
            }

        });

        //If the user has NOT selected a custom image, simply use the default.
        if (!ci_shown) {
            //If custom is not shown, default will always be selected.
            toggleDefault();
        } else if (ci_shown) {
            //If custom image is true, than another custom image is selected.
            toggleCustom();
        }
        //If the user has a custom image selected, show that here.
        if (ci_shown) {

            //Read the image.
            Bitmap custom_preview_image = MultiMediaUtil.readImageFromLocal(this.getActivity());

            if (custom_preview_image!=null) {

                previewImage.setImageBitmap(custom_preview_image);

            } else {

                //If the image could not be read, show the default image and toggle the default back to selected.
                previewImage.setImageResource(R.drawable.prefs_bgpic_jenny);
                // Clears the flag so the stored preference matches the default image now on
                // screen.
                TVProPreferenceUtil.storeUpdateSharedPreference("CUSTOM_HOME_BG", false, this.getActivity());
                toggleDefault();

            }


            //If the user has not selected a custom image, simply show the default.
        } else {

            previewImage.setImageResource(R.drawable.prefs_bgpic_jenny);


        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //initiate the google analytics identifier for this view.
        if (TVProBaseActivity.dev_tracking!=null) {
            TVProBaseActivity.dev_tracking.setScreenName("start/prefs/configureBG");
            TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tvpro_startup_image_settings_layout, container, false);

        if(getContext() != null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        initializeViews(rootView);
        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        activity = this.getActivity();

        // mDrawerToggle is static on TVProMainActivity and must already be set when this fragment
        // attaches. The drawer indicator is hidden while this settings screen is shown.
        TVProMainActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);

        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

    }

    public void refreshState(Bitmap selectedImage) {

        // This method is public and may be called before onActivityCreated has cached the
        // activity, so it is fetched here as a fallback.
        if (activity == null) {activity = getActivity();}

        // Only images wider than 1024 and taller than 768 are scaled down; anything smaller is
        // shown unchanged. selectedImage must not be null, since its width is read here.
        if ((selectedImage.getWidth()>1024) && (selectedImage.getHeight()>768)) {

            //Default scale factor.
            double picCutScale = 0.90D;

            //If the activity is available, derive the scale from the difference between image and screen aspect ratios.
            if (this.getActivity() != null) {

                DisplayMetrics displayMetrics = new DisplayMetrics();
                this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                double dev_width_px = displayMetrics.widthPixels;
                double dev_height_px = displayMetrics.heightPixels;

                double option_1 = ((double) dev_width_px) / dev_height_px;

                double option_2 = ((double) selectedImage.getWidth()) / selectedImage.getHeight();

                // Image aspect ratio minus screen aspect ratio. A 4000x3000 image on a 1080x1920
                // screen gives 1.333 - 0.5625 = about 0.771, so the image becomes 3083x2312 once
                // the int casts truncate.
                double picScale = (option_2 - option_1);

                // Only a difference strictly between 0.40 and 0.9 replaces the 0.90 default. On a
                // 1920x1080 screen the same image gives a negative difference, so 0.90 is kept.
                if ((picScale > 0.40D) && (picScale < 0.9D)) {
                    picCutScale = picScale;
                }
            }

            //Scale the image down and show it.
            Bitmap bgPic = Bitmap.createScaledBitmap(selectedImage, (int) (selectedImage.getWidth() * picCutScale), (int) (selectedImage.getHeight() * picCutScale), true);

            // previewImage is only assigned in initializeViews, so this method needs onCreateView
            // to have run first.
            previewImage.setImageBitmap(bgPic);

        } else {

            previewImage.setImageBitmap(selectedImage);

        }

        //log the selection of the custom background as an event before the preference is written.
        Bundle firebaseData = new Bundle();
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("background_customized", firebaseData);
        }

        TVProPreferenceUtil.storeUpdateSharedPreference("CUSTOM_HOME_BG", true, this.getActivity());

        //Simply toggle custom
        toggleCustom();

    }

    /**
     * Exactly one of the two check marks is visible at a time. INVISIBLE keeps the hidden mark's
     * space, so the layout does not shift.
     */
    private void toggleCustom() {

        customImageSelector.findViewById(R.id.settings_startup_bg_image_custom_check).setVisibility(View.VISIBLE);
        jennyImageSelector.findViewById(R.id.settings_startup_bg_image_check).setVisibility(View.INVISIBLE);

    }

    private void toggleDefault() {

        jennyImageSelector.findViewById(R.id.settings_startup_bg_image_check).setVisibility(View.VISIBLE);
        customImageSelector.findViewById(R.id.settings_startup_bg_image_custom_check).setVisibility(View.INVISIBLE);

    }

}

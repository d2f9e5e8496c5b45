/*
 * Shows the current show's images full screen in a ViewPager with a circle page indicator, taking
 * the show and start position from TVProSharedDataHolder. onCreate builds the page list: the
 * teaser first, then the de-duplicated images without the teaser. Without an active gold
 * subscription, after three counted images a "goGold" marker page is added and the rest are
 * dropped. onStart jumps to the stored image and binds the indicator, and onTrimMemory clears the
 * image cache and lowers the isSafe flag.
 */
package de.galvirix.tvproapp.tvpro;

import android.content.ComponentCallbacks2;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.viewpagerindicator.CirclePageIndicator;

import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.tvproapp.tvpro.adapters.ImagePagerAdapter;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.model.Image;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.multimedia.TVProImage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TVProImageGalleryActivity extends AppCompatActivity {

    /**
     * Starts true; a complete memory trim makes it false until the next onResume.
     */
    private boolean isSafe = true;
    private ImagePagerAdapter adapter;
    private ViewPager viewPager;
    private CirclePageIndicator mIndicator;
    private TVShowBase currentShow;
    private ImageButton collapseButton;

    public boolean isSafe() {
        return isSafe;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (TVProBaseActivity.dev_tracking != null) {
            TVProBaseActivity.dev_tracking.setScreenName("/detailview/FullScreenImageView");
            TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
        }
        setContentView(R.layout.tvpro_details_gallery_activity_content_frame);

        // A null show finishes the activity, since there are no images to page through.
        currentShow = TVProSharedDataHolder.getInstance().getCurrentShow();

        if (currentShow != null) {
            viewPager = (ViewPager) findViewById(R.id.pager);
            adapter = new ImagePagerAdapter(this);
            adapter.setTVShow(currentShow);
            adapter.getmImages().clear();
            // The show's images are copied into an ArrayList before
            // TVProFragmentsUtil.removeImageDuplicates filters them.
            Iterator<Image> inputIter = currentShow.getTvShowImages().iterator();
            ArrayList<Image> imageList = new ArrayList<Image>();
            while (inputIter.hasNext()) {
                imageList.add(inputIter.next());
            }
            List<Object> aImages = TVProFragmentsUtil.removeImageDuplicates(imageList);
            int count = 0;
            boolean containsTeaser = false;
            // The teaser always becomes the first page. If it matches an image in the list, that
            // image is used and counted; otherwise a new Image holding only the teaser URL is
            // added and count stays 0.
            if (currentShow.getTeaserURL() != null) {
                Iterator<Object> iter = aImages.iterator();
                while (iter.hasNext()) {
                    Image img = (Image) iter.next();
                    if (img != null && img.getImageURL() != null && img.getImageURL().equalsIgnoreCase(currentShow.getTeaserURL())) {
                        containsTeaser = true;
                        adapter.getmImages().add(img);
                        count++;
                        break;
                    }
                }
                // a teaser that is not part of the image list is shown first but not counted
                if (!containsTeaser) {
                    Image teaser = new Image();
                    teaser.setImageURL(currentShow.getTeaserURL());
                    adapter.getmImages().add(teaser);
                }
            }
            // The image matching the teaser was added above and is skipped here. With a null
            // teaser URL, equalsIgnoreCase(null) is false, so every image with a URL is added.
            Iterator<Object> iter = aImages.iterator();
            while (iter.hasNext()) {
                Object o = iter.next();
                if (o != null) {
                    Image img = (Image) o;
                    //check for double images. adapt this if you have other image sources which may cause double images
                    if (img.getImageURL() != null && !img.getImageURL().equalsIgnoreCase(currentShow.getTeaserURL())) {
                        adapter.getmImages().add(img);
                        count++;
                    }
                }
                // Worked example without gold: list [T, A, B, C, D] with teaser T gives T (count
                // 1), A (2), B (3), then the "goGold" page, so 4 pages. Lists of three or fewer
                // images are never cut.
                if (count >= 3 && !SubscriptionManager.getInstance().isGoldActive() && aImages.size() > 3) {
                    Image teaser = new Image();
                    teaser.setImageURL("goGold");
                    adapter.getmImages().add(teaser);
                    break;
                }
            }
            // Keeps one page on each side of the visible page in memory.
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(adapter);
            mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        } else {
            finish();
        }

        collapseButton = (ImageButton)findViewById(R.id.show_main_gallery_collapse);
        collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The position stored in the shared holder decides which image opens; the indicator is
        // bound only afterwards, to the adapter set in onCreate.
        viewPager.setCurrentItem(TVProSharedDataHolder.getInstance().getCurrentImagePosition());
        mIndicator.setViewPager(viewPager);

        showHideTips();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the foreground clears the effect of a complete memory trim.
        isSafe = true;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Both trims clear the in-memory image cache. A moderate trim keeps isSafe true, a complete
        // trim sets it to false until the next onResume, and isSafe() reports this.
        if (level == ComponentCallbacks2.TRIM_MEMORY_MODERATE) {

            TVProImage.getImageCache(this).clearMem();
            isSafe = true;
            System.gc();

        } else if (level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            TVProImage.getImageCache(this).clearMem();
            isSafe = false;
            System.gc();
        }
    }

    private void showHideTips()
    {
        // The pro tip badge shows only for a TVShowToday marked as pro tip; every other show hides
        // it with GONE, which frees its space.
        if(currentShow instanceof TVShowToday && currentShow.isProTipp()) {
            findViewById(R.id.show_main_gallery_pro_tipp).setVisibility(View.VISIBLE);
            if(currentShow.isTagesTipp())
            {
                ImageView imageView = (ImageView) findViewById(R.id.show_main_gallery_pro_tipp_image);
                // Removing the old background first keeps a drawable from an earlier call from
                // staying behind.
                imageView.setBackgroundResource(0); //reset
                // View.setBackground exists only from API 16 (Jelly Bean), so older devices use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tagestipp_details));
                else
                    imageView.setBackground(getResources().getDrawable(R.drawable.tagestipp_details));
            }
        }
        else
        {
            findViewById(R.id.show_main_gallery_pro_tipp).setVisibility(View.GONE);
        }
    }
}

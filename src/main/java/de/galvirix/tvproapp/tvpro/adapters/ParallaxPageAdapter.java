/*
 * Supplies the pages of a parallax view pager, built from a shared list of SimpleParallaxItem
 * entries that callers fill through getmContent(). The pager appears endless because the page
 * count is scaled up and every position is folded back with a modulo. Page 0 is a date header with
 * a default or user-chosen background. Every other page shows one TV show, with a local drawable
 * first and a teaser image loaded later on a thread pool. A page-change listener drives a 5.5
 * second auto-advance runnable, starts and stops each page's own scrolling, and sends analytics
 * hits. notifyResumed and notifyPause start and stop the slider from the host's lifecycle, and
 * destroyItem cancels pending image loads.
 */
package de.galvirix.tvproapp.tvpro.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.TVProTippsActivity;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.customviews.ParallaxPage;
import de.galvirix.tvproapp.tvpro.customviews.ParallaxProgressBar;
import de.galvirix.tvproapp.tvpro.customviews.ViewPagerParallax;
import de.galvirix.tvproapp.tvpro.fragments.HomeFragment;
import de.galvirix.tvproapp.tvpro.fragments.TVShowDetailFragment;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.SimpleParallaxItem;
import de.galvirix.tvproapp.tvpro.model.Flag;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;
import de.galvirix.tvproapp.tvpro.multimedia.TVProImage;
import de.galvirix.tvproapp.tvpro.utils.TypefaceUtil;
import de.galvirix.tvproapp.tvpro.utils.URLHandler;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * represents the content of the parallax pages
 */
public final class ParallaxPageAdapter extends PagerAdapter {

    /**
     * Image type values passed to ParallaxPage.setImageType; getBackgroundConfigured fits
     * IMAGE_TYPE_BANNER to the screen width and the other types to at least the screen height.
     */
    public final static int IMAGE_TYPE_TIPS=1;
    public final static int IMAGE_TYPE_USER=2;
    public final static int IMAGE_TYPE_BANNER=3;



    /**
     * Index into the content list (already reduced modulo its size) of the selected page; written
     * in onPageSelected and read when the scroll state changes to find the page by its tag.
     */
    private int currentItem ;
    public final ViewPagerParallax pager;
    private final LayoutInflater inflater;
    /**
     * Content list shared with callers through getmContent(); it is created lazily there, and this
     * adapter never copies it.
     */
    private ArrayList<SimpleParallaxItem> mContent;
    public static int IMAGE_TYPE=IMAGE_TYPE_TIPS;
    private Activity activity;
    private SimpleDateFormat dateFormatter;
    private SimpleDateFormat targetFormat;
    /**
     * Set by notifyResumed for a non-zero position and consumed by the next non-virtual page that
     * instantiateItem builds, which then starts its auto scrolling once.
     */
    private boolean flagResumed;

    private DisplayMetrics dispalyMetrics;
    /**
     * Read only once in init, so a change to the CUSTOM_HOME_BG preference affects only adapters
     * created afterwards.
     */
    private boolean customImagePref;

    private Typeface robotBoldTypeface;
    private Typeface guardianTypeface;

    /**
     * the only constructor used to create this adapter.
     * @param pager  to access internal References and to call pager methods
     */
    public ParallaxPageAdapter(final Activity activity, final ViewPagerParallax pager) {
        // init runs first because it reads display metrics, formatters and typefaces from the
        // activity, and instantiateItem later relies on those fields.
        init(activity);
        this.pager = pager;
        // Registers the adapter's own listener, which drives both the auto-advance runnable and
        // the per-page scrolling.
        this.pager.setOnPageChangeListener(onpageChangeListener);
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * initalize paralax bitmap resources
     * @param view         parent View
     * @param background   drawable
     */
    public void getBackgroundConfigured(final View view, final Drawable background,final int type) {

        // A null view or drawable leaves the page untouched; any non-null view must be a
        // ParallaxPage, because every branch casts it.
        if (view != null && background != null) {

            // The aspect ratio comes from the drawable's intrinsic size; the first candidate size
            // fits the full screen height and keeps that ratio.
            final float bookwidth = background.getIntrinsicWidth();
            final float bookHeight = background.getIntrinsicHeight();
            final float bookRatio = bookwidth / bookHeight;
            final int viewHeight = dispalyMetrics.heightPixels;
            final int viewWidth = (int) (viewHeight * bookRatio);
            // Banners fill the screen width and take their height from the ratio; e.g. width 1080
            // and a 4:3 drawable give ceil(1080 / 1.333) = 810 px. The page's temporary local
            // bitmap is released once the new background is set.
            if(type==IMAGE_TYPE_BANNER){
                ((ParallaxPage) view).setImageBoundsWidth(dispalyMetrics.widthPixels);
                ((ParallaxPage) view).setImageType(type);
                ((ParallaxPage) view).setImageBackground(background);
                ((ParallaxPage) view).getImageBackground().setBounds(0, 0, dispalyMetrics.widthPixels, (int) Math.ceil(dispalyMetrics.widthPixels / bookRatio));
                // Once the new background is installed, the page's temporary local bitmap is no
                // longer needed and is released.
                if (((ParallaxPage) view).getBitmapLocal() != null)
                    ((ParallaxPage) view).setTempBitmap(null);
            }
            else
            if (viewWidth >= dispalyMetrics.widthPixels) {
                ((ParallaxPage) view).setImageBoundsWidth(viewWidth);
                ((ParallaxPage) view).setImageType(type);
                ((ParallaxPage) view).setImageBackground(background);
                ((ParallaxPage) view).getImageBackground().setBounds(0, 0, viewWidth, viewHeight);
                // As in the banner branch, the temporary local bitmap is released after the
                // background is replaced.
                if(((ParallaxPage)view).getBitmapLocal()!=null)
                    ((ParallaxPage)view).setTempBitmap(null);
            } else {
                // Reached only when the height-fitted image is narrower than the screen, so the
                // check below always widens it to the screen width and derives the height.
                int h = dispalyMetrics.heightPixels;
                int w = (int) (h * bookRatio);
                // Example: a 400×1000 drawable (ratio 0.4) on a 1080×1920 screen first gives w =
                // 768, which becomes 1080 with h = 2700.
                if (w < dispalyMetrics.widthPixels) {
                    w = dispalyMetrics.widthPixels;
                    h = (int) (w / bookRatio);
                }
                ((ParallaxPage) view).setImageBoundsWidth(w);
                ((ParallaxPage) view).setImageType(type);
                ((ParallaxPage) view).setImageBackground(background);
                ((ParallaxPage) view).getImageBackground().setBounds(0, 0, w, h);
                // Releases the temporary local bitmap here too, so each branch drops it once the
                // new background is set.
                if(((ParallaxPage)view).getBitmapLocal()!=null)
                    ((ParallaxPage)view).setTempBitmap(null);
            }
        }
    }

    /**
     *
     * @param pos of the Parallax Item
     * @return a softReference to the decoded local drawable of the show type, or null
     */
    private SoftReference<Bitmap> getBitmapLocal(int pos) {

        // Returns null when no activity is set, when no drawable matches, or when decoding runs
        // out of memory.
        if(activity!=null) {
            // The drawable is looked up by the lower-cased show type; any show type containing
            // "reise" uses the single resource "reisekultur" instead.
            int resId1;
            if (((SimpleParallaxItem) getmContent().get(pos)).getTvShow().getShowType().toLowerCase(Locale.getDefault()).contains("reise"))
                resId1 = activity.getResources().
                    getIdentifier("reisekultur", "drawable", activity.getPackageName());
            else
                resId1 = activity.getResources().
                        getIdentifier(((SimpleParallaxItem) getmContent().get(pos)).getTvShow().getShowType().toLowerCase(Locale.getDefault()), "drawable", activity.getPackageName());
            // RGB_565 uses 2 bytes per pixel, and the sample size shrinks both dimensions by that
            // factor, so a memory class of 64 decodes at half width and half height.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // Memory class above 32 → sample size 2, 16 or below → 6, from 17 to 32 → 4; every int
            // falls into one of the three cases.
            if(TVProSharedDataHolder.getInstance().getMemoryClass()>32)
                options.inSampleSize =2;
            else if(TVProSharedDataHolder.getInstance().getMemoryClass()<=16)
                options.inSampleSize=6;
            else if((TVProSharedDataHolder.getInstance().getMemoryClass()>16)&&(TVProSharedDataHolder.getInstance().getMemoryClass()<=32))
                options.inSampleSize=4;
            // getIdentifier returns 0 when no resource of that name exists, so unmatched show
            // types yield null instead of a decode attempt.
            if (resId1 != View.NO_ID && resId1 != 0) {
                try {
                    return new SoftReference<>(BitmapFactory.decodeResource(activity.getResources(), resId1, options));
                } catch (OutOfMemoryError r) {
                    Log.d("TVProImage", r.toString());
                    TVProImage.getImageCache(activity).clearMem();
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Each page has a local Listener which interactes with the particular shows
     * @return a  listener
     */
    private View.OnClickListener getClickListener() {


        // The page's tag holds its content index, set in instantiateItem, and is used to look up
        // the clicked item.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With an empty list there is no item to open, so the click is ignored.
                if(getmContent().size()>=1) {

                    Object sim = getmContent().get((Integer) v.getTag());
                    if(sim instanceof  SimpleParallaxItem) {
                        SimpleParallaxItem sim2 = (SimpleParallaxItem)sim;
                        // A regular show opens the tips activity with the show's server id in the
                        // "PAGE_ENABLED" extra and records a screen view.
                        if (!sim2.isVirtual()) {

                            Intent intent = new Intent(activity, TVProTippsActivity.class);
                            intent.putExtra("PAGE_ENABLED", sim2.getTvShow().getShowServerID());
                            activity.startActivity(intent);
                            if(TVProBaseActivity.dev_tracking!=null) {
                                TVProBaseActivity.dev_tracking.setScreenName("start/homescreen/showSelected");
                                // The screen name is set twice in a row, so the hit sent below
                                // carries the second name.
                                TVProBaseActivity.dev_tracking.setScreenName("start/homescreen/showSelected/tagesTipp");
                                TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                            }

                        } else if(sim2.isVirtual()) {

                            // Virtual items are banners; the click is tracked as an event whose
                            // category is the show's other-type text and whose label is its server
                            // id.
                            if(TVProBaseActivity.dev_tracking!=null) {

                                TVProBaseActivity.dev_tracking.setScreenName("start/homescreen/showSelected/bannerShow");
                                TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                                TVProBaseActivity.dev_tracking.send(new HitBuilders.EventBuilder()
                                        .setCategory(sim2.getTvShow().getShowTypeOther())
                                        .setAction("Click")
                                        .setLabel(Integer.toString(sim2.getTvShow().getShowServerID())).build());

                            }
                            // A banner of type "Android Thema des Tages" is handed to the main
                            // activity as a show selection; any other banner URL goes to
                            // URLHandler. Both paths cast the activity, so it must be a
                            // TVProMainActivity or TVProBaseActivity respectively.
                            if (sim2.getTvShow().getShowTypeOther().equalsIgnoreCase("Android Thema des Tages")) {
                                if(activity!=null)
                                    ((TVProMainActivity)activity).onShowItemSelected(sim2.getTvShow());

                            }
                            else
                                URLHandler.getInstance().handleURL((TVProBaseActivity) activity, sim2.getTvShow().getBannerURL());
                        }
                    }
                }

            }
        };
    }

    /**
     *
     * @return int the ViewPager Size; with more than one item the size is scaled up 100 times, so we can scroll endlessly
     */
    @Override
    public int getCount() {
        // Null, empty or single-item content gives one page; otherwise the count is size × 100,
        // e.g. 5 items give 500 pages, which instantiateItem folds back with position % 5.
        return mContent == null || mContent.isEmpty()||(mContent.size()<=1)? 1 : getmContent().size()*100;
    }

    /**
     *
     * @param container
     * @param position
     * @return Object the used view
     * instantiation of the Pages
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Set only for show pages, from the locally decoded bitmap.
        Drawable profile = null;

        // we want a endless ViewPager
        if(!mContent.isEmpty())
            position = position % mContent.size();

        // Inflated without a parent; the root is cast to ParallaxPage throughout, and the view is
        // added to the container at the end.
        View v = inflater.inflate(R.layout.tvpro_parallax_page_layout, null);


        // Position 0 (after the modulo) is the date header page: the date block is shown and the
        // show detail block is hidden.
        if(position==0) {

            int resId = R.drawable.jenny_portrait;

            // The default header background has separate portrait and landscape drawables.
            if (this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                resId = R.drawable.jenny_landscape;

            RelativeLayout rl_holder = ((RelativeLayout) v.findViewById(R.id.date_time_start_holder));
            rl_holder.setVisibility(View.VISIBLE);

            RelativeLayout rl_holder2 = ((RelativeLayout) v.findViewById(R.id.detail_holder));
            ImageButton drawerToggle = (ImageButton) v.findViewById(R.id.side_nav_action);
            drawerToggle.setOnClickListener(getOnClickListener());
            rl_holder2.setVisibility(View.GONE);
            TextView showDate = (TextView) v.findViewById(R.id.date_time_start);
            showDate.setOnClickListener(getOnClickListener());
            // The displayed day starts at 05:00: a default time of 02:30 shows the previous day,
            // 14:00 shows the same day. Both branches also fix the time to 05:00.
            Calendar today = Calendar.getInstance();
            today.setTime(TVProMainActivity.DEFAULT_DATE);
            if (today.get(Calendar.HOUR_OF_DAY) < 5) {

                    today.add(Calendar.DAY_OF_YEAR, -1);
                    today.set(Calendar.HOUR_OF_DAY, 5);
                    today.set(Calendar.MINUTE, 0);

            } else {

                today.set(Calendar.HOUR_OF_DAY, 5);
                today.set(Calendar.MINUTE, 0);
            }
            showDate.setText(dateFormatter.format(today.getTime()));
            showDate.setTypeface(guardianTypeface);

            // When the home fragment has measured its theme text, the date block gets a bottom
            // margin of that height plus 20 px; a value of 0 leaves the layout margins unchanged.
            if(HomeFragment.sThemaTextHeight!=0) {

                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) rl_holder.getLayoutParams();
                mlp.setMargins(0, 0, 0, HomeFragment.sThemaTextHeight + 20);
                rl_holder.setLayoutParams(mlp);

            }


            // The header can also represent the first content item, but only when the list has an
            // entry for it.
            if(getmContent().size()>position) {

                SimpleParallaxItem item = getmContent().get(position);

                // Only these two theme types make the header clickable as the item and load its
                // teaser; any other first item falls to the branch that opens the drawer instead.
                if (item!=null&&item.getTvShow().getShowTypeOther()!=null&&(item.getTvShow().getShowTypeOther().
                        equalsIgnoreCase("Android Thema des Tages ohne Details") ||
                        (item.getTvShow().getShowTypeOther().equalsIgnoreCase("Android Thema des Tages")))) {

                    // Without the custom background preference the bundled drawable is used; with
                    // it, the user image from local storage is used, unless it is missing or the
                    // page already has isScrollRequested set.
                    if(!customImagePref) {

                        getBackgroundConfigured(v, new SoftReference<>
                              (activity.getResources().getDrawable(resId)).get(), IMAGE_TYPE_TIPS);
                    }
                    else{

                        Bitmap readImage_local=MultiMediaUtil.readImageFromLocal(activity);
                        if(readImage_local!=null&&!((ParallaxPage)v).isScrollRequested) {

                            getBackgroundConfigured(v, new BitmapDrawable(activity.getResources(), readImage_local), IMAGE_TYPE_USER);
                        }
                    }
                    // load bitmap from background tasks
                    if(activity!=null&&((TVProMainActivity)activity).isSafe()&&((SimpleParallaxItem) getmContent().get(position)).getTvShow().getTeaserURL()!=null&&TVProMainActivity.taskThreadPool!=null) {
                        try {
                            Future<?> thread_task = TVProMainActivity.taskThreadPool.submit(new ImageThread(position, (ParallaxPage) v));
                            ((ParallaxPage) v).setPoolTask(thread_task);
                        }
                        catch (RejectedExecutionException x){
                            x.printStackTrace();
                        }

                    }
                    // Clicking the header opens the theme item through the same listener as the
                    // show pages.
                    v.setOnClickListener(getClickListener());

                }
                else{

                    if(!customImagePref) {

                        getBackgroundConfigured(v, new SoftReference<>
                                (activity.getResources().getDrawable(resId)).get(), IMAGE_TYPE_TIPS);
                    }
                    else{

                        Bitmap readImage_local=MultiMediaUtil.readImageFromLocal(activity);
                        if(readImage_local!=null&&!((ParallaxPage)v).isScrollRequested) {

                            getBackgroundConfigured(v, new BitmapDrawable(activity.getResources(), readImage_local), IMAGE_TYPE_USER);
                        }


                    }
                    // For a header that does not stand for a theme item, a click opens the
                    // navigation drawer.
                    v.setOnClickListener(getOnClickListener());
                }

            }
        }

        else if(getmContent().size()>=1&&position!=0) {

            // The local drawable for the show type is shown at once; if the teaser load below
            // succeeds, ImageThread replaces it.
            SoftReference<Bitmap> bitmapLocal = getBitmapLocal(position);
            ((ParallaxPage) v).setTempBitmap(bitmapLocal);
            if ((((ParallaxPage) v).getBitmapLocal())!=null&& ((ParallaxPage) v).getBitmapLocal().get()!=null) {
                // decode internal image local to the apk file system first
                if (!((SimpleParallaxItem) getmContent().get(position)).isVirtual() && (((SimpleParallaxItem) getmContent().get(position)).getTvShow().getShowProvider()) != null) {
                    profile = new BitmapDrawable(activity.getResources(), ((ParallaxPage) v).getBitmapLocal().get());

                    getBackgroundConfigured(v, profile, IMAGE_TYPE_TIPS);
                }
                //banner  ohne provider
                else{
                    profile = new BitmapDrawable(activity.getResources(), ((ParallaxPage) v).getBitmapLocal().get());

                    getBackgroundConfigured(v, profile, IMAGE_TYPE_BANNER);
                    LinearLayout parallaxHolder1 = (LinearLayout) v.findViewById(R.id.parallax_holder1);
                    LinearLayout parallaxHolder2 = (LinearLayout) v.findViewById(R.id.parallax_holder2);
                    ImageButton drawerToggle = (ImageButton) v.findViewById(R.id.side_nav_action);
                    parallaxHolder1.setVisibility(View.GONE);
                    parallaxHolder2.setVisibility(View.GONE);
                    drawerToggle.setOnClickListener(getOnClickListener());

                }
            }

            // load bitmap from background tasks
            if(activity!=null&&((TVProMainActivity)activity).isSafe()&&((SimpleParallaxItem) getmContent().get(position)).getTvShow().getTeaserURL()!=null&&TVProMainActivity.taskThreadPool!=null) {
                // Same background teaser load as for the header page; the Future is stored so
                // destroyItem can cancel it.
                try {
                    Future<?> thread_task = TVProMainActivity.taskThreadPool.submit(new ImageThread(position, (ParallaxPage) v));
                    ((ParallaxPage) v).setPoolTask(thread_task);
                }
                catch (RejectedExecutionException x){
                    x.printStackTrace();
                }

            }

            // The rest fills the detail block from the show; unlike getClickListener, this code
            // casts the item without an instanceof check.
            TVShowToday tvShow = ((SimpleParallaxItem) getmContent().get(position)).getTvShow();
            TextView showTime = (TextView) v.findViewById(R.id.parallax_show_start);
            TextView showChannel = (TextView) v.findViewById(R.id.parallax_channel_short);
            TextView showTitle= (TextView) v.findViewById(R.id.parallax_show_name);
            TextView showGenre = (TextView) v.findViewById(R.id.parallax_show_genre);
            ImageView proTipp = (ImageView)v.findViewById(R.id.parallax_page_pro_tipp);
            ImageButton drawerToggle1 = (ImageButton) v.findViewById(R.id.side_nav_action_detail);
            drawerToggle1.setOnClickListener(getOnClickListener());

            // The daily tip badge is shown only for day tips; otherwise its background is cleared
            // and it is hidden.
            if (tvShow.isTagesTipp()) {
                proTipp.setVisibility(View.VISIBLE);
                proTipp.setBackgroundResource(R.drawable.tagestipp_pp);
            } else {
                proTipp.setBackgroundResource(0);
                proTipp.setVisibility(View.GONE);
            }
            TextView textViewTheme= (TextView) v.findViewById(R.id.detail_content_extra_description);
            String ex_desc = tvShow.getShowExtraDescription();
            View view = v.findViewById(R.id.detail_content_extra_description_holder);
            // The extra description row is hidden when the show has no extra description.
            if(ex_desc!=null) {
                textViewTheme.setText(ex_desc);
                textViewTheme.setTypeface(TypefaceUtil.getInstance(activity).getGuardianTypeface());
                textViewTheme.setTextSize(20);
                view.setVisibility(View.VISIBLE);

            }
            else
                view.setVisibility(View.GONE);


            RelativeLayout parallaxProgressHolder = (RelativeLayout) v.findViewById(R.id.parallax_show_user_tipp_holder);
            ParallaxProgressBar parallaxProgressBar = (ParallaxProgressBar) parallaxProgressHolder.findViewById(R.id.parallax_show_user_tipp_progress);
            // The progress holder is shown only for user tips, with progress derived from the
            // watch list count by TVShowDetailFragment.
            if (tvShow.isUserTip() && parallaxProgressBar != null) {


                parallaxProgressBar.setProgress(TVShowDetailFragment.calculateWatchListProgress(tvShow.getWatchListCount()));
                parallaxProgressHolder.setVisibility(View.VISIBLE);
            } else {
                parallaxProgressHolder.setVisibility(View.GONE);
            }

            ImageView showPremiere = (ImageView) v.findViewById(R.id.parallax_show_tv_premiere);
            // The premiere icon is shown as soon as a flag with id 9 is found; each earlier flag
            // hides it, and with no flags its layout visibility stays as it was.
            for(Flag cur:tvShow.getFlags()) {
                if (cur.getId()==9) {
                    showPremiere.setVisibility(View.VISIBLE);
                    break;
                } else
                    showPremiere.setVisibility(View.GONE);
            }

            // Same bottom-margin adjustment as the header's date block, applied to the detail
            // block.
            if(HomeFragment.sThemaTextHeight!=0) {

                RelativeLayout rl_holder2 = ((RelativeLayout) v.findViewById(R.id.detail_holder));
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) rl_holder2.getLayoutParams();
                mlp.setMargins(0, 0, 0, HomeFragment.sThemaTextHeight + 20);
                rl_holder2.setLayoutParams(mlp);

            }


            // Only the time of day is shown, formatted as "HH:mm", e.g. 20:15.
            Date showStatus = tvShow.getShowStatus();
            showTime.setText(targetFormat.format(showStatus));
            showTime.setTypeface(robotBoldTypeface);

            // Provider short names longer than 7 characters are cut to 5 plus "..", e.g.
            // "ABCDEFGHIJ" becomes "ABCDE..". Without a provider the channel text is left as in
            // the layout.
            if(tvShow.getShowProvider()!=null&&tvShow.getShowProvider().getStreamProviderShort()!=null&&
                    tvShow.getShowProvider().getStreamProviderShort().length()>7)
                showChannel.setText(tvShow.getShowProvider().getStreamProviderShort().substring(0, 5)+"..");
            else if(tvShow.getShowProvider()!=null)
                showChannel.setText(tvShow.getShowProvider().getStreamProviderShort());


            // A missing name is replaced by spaces instead of being left empty.
            if(tvShow.getShowName()!=null) {
                showTitle.setTypeface(guardianTypeface);
                showTitle.setTextSize(22);
                showTitle.setText(tvShow.getShowName());
            }
            else
                showTitle.setText("          ");

            showGenre.setText(tvShow.getGenre());

            showGenre.setTypeface(guardianTypeface);
        }

        // The tag is the folded position, so onPageSelected and the scroll callbacks can find the
        // page by content index, and the click listener can read it.
        v.setTag(position);
        if(position!=0)
            v.setOnClickListener(getClickListener());

        // Only the first non-virtual show page built after notifyResumed starts scrolling; the 50
        // ms delay runs it after the current layout pass, and clearing the flag keeps later pages
        // from starting too.
        if(position!=0&&flagResumed) {
            if(!((SimpleParallaxItem) getmContent().get(position)).isVirtual()) {


                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        ((ParallaxPage) v).startAutoScrolling(true);
                    }
                }, 50);

                flagResumed=false;
            }

        }

        // The page is added here and removed in destroyItem; the view itself is the key checked by
        // isViewFromObject.
        container.addView(v);

        return v;
    }


    /**
     * Releases a page that the pager drops: cancels its unfinished image load, releases its
     * bitmaps and detaches the view.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // The same modulo as in instantiateItem maps the pager position back to the item index; an
        // empty list skips it.
        if (mContent.size() != 0) {

            position = position % mContent.size();
        }

        //cancel Submitting ImageRunnable if its still existing of the removed View //clear huge Bitmap resources
        if(object instanceof  ParallaxPage) {

            ((ParallaxPage) object).context=null;

            // Clearing context first makes a pending ImageThread UI callback return early for this
            // page. An unfinished load is then interrupted, and its cache entry, keyed by the same
            // URL ImageThread uses, is removed.
            if (((ParallaxPage) object).getPoolTask() != null && !((ParallaxPage) object).getPoolTask().isDone()) {

                ((ParallaxPage) object).getPoolTask().cancel(true);
                ((ParallaxPage) object).setPoolTask(null);
                TVProImage.removeFromMemCache(UrlConstants.BASE_URL_IMAGE_TABLET + ((SimpleParallaxItem) getmContent().get(position)).getTvShow().getTeaserURL());

            }
            // Dropping the background and the temporary bitmap lets their bitmaps be reclaimed
            // once the view is gone.
            if (((ParallaxPage) object).getImageBackground() != null)
                ((ParallaxPage) object).setImageBackground(null);
            if ((((ParallaxPage) object).getBitmapLocal()) != null)
                ((ParallaxPage) object).setTempBitmap(null);
        }

        container.removeView((View) object);
    }


    /**
     *
     * @param view   e.g a Shownames
     * @param object the ParallaxView i.e ParallaxPage(can be more Views)
     * @return true if the view of the object is the same
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough.
        return view == object;
    }

    /**
     * @return the page content, created on first access
     */

    public ArrayList<SimpleParallaxItem> getmContent() {

        // Lazily created so callers can fill the list before or after construction; the same
        // instance is returned on each call.
        if(mContent==null)
            mContent = new ArrayList<>();

        return mContent;
    }

    /**
     *
     * @return a listener that opens the side navigation drawer
     */
    private View.OnClickListener getOnClickListener() {

        // Uses the main activity's static drawer fields, so that activity must have set them
        // before any click. Both branches open the drawer.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( !TVProMainActivity.mDrawerLayout.isDrawerOpen(TVProMainActivity.mDrawerList)) {
                    TVProMainActivity.mDrawerLayout.openDrawer(TVProMainActivity.mDrawerList);
                }
                else
                    TVProMainActivity.mDrawerLayout.openDrawer(TVProMainActivity.mDrawerList);
            }
        };
    }

    /**
     * Exposes the listener that the constructor registers on the pager.
     */
    public ViewPager.OnPageChangeListener getOnpageChangeListener() {
        return onpageChangeListener;
    }

    /**
     * moves the pager on to the next page, or back to the first one at the end
     */
    private final Runnable runnable = new Runnable() {
        // Posted with a 5500 ms delay after the pager becomes idle or the host resumes; it moves
        // one page forward at four times the normal scroll duration.
        @Override
        public void run() {
            if (pager != null) {

                int current = pager.getCurrentItem();
                int nextItem = current + 1;
                // At the last page the next index equals getCount(), so it wraps to 0; e.g. with
                // 500 pages, page 499 goes to page 0.
                if (nextItem < getCount()) {

                    pager.setScrollDurationFactor(4);
                    pager.setCurrentItem(nextItem, true);

                }
                else if(nextItem == getCount()){

                    pager.setScrollDurationFactor(4);
                    pager.setCurrentItem(0, true);

                }
                // Removes any other pending copy, so at most the next idle callback schedules the
                // following advance.
                pager.removeCallbacks(runnable);
            }


        }
    };

    /**
     * Listener for ViewPager Callbacks;
     * controls the auto scrolling of the pages and the tracking of page changes
     */
    private final ViewPager.OnPageChangeListener onpageChangeListener = new ViewPager.OnPageChangeListener() {

        // Set when a drag settles and cleared when a new drag begins, so auto scrolling restarts
        // only after a completed swipe.
        private boolean ready;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            // During movement a pending advance is cancelled unless the pager is in post-delayed
            // mode, which notifyResumed turns on. The duration factor goes back to 1, so user
            // swipes run at normal speed.
            if(!mContent.isEmpty())
                if(!pager.isPostDelayed())
                    pager.removeCallbacks(runnable);

            pager.setScrollDurationFactor(1);
        }

        @Override
        public void onPageSelected(int position) {

            // The folded position becomes currentItem; regular show pages start their own
            // scrolling, while the header and virtual banner pages stop it and clear
            // isScrollRequested.
            if (!mContent.isEmpty()) {
                position = position % mContent.size();
                currentItem = position;
                View view = pager.findViewWithTag(currentItem);
                if (view != null && view instanceof ParallaxPage) {
                    if (currentItem != 0 && !getmContent().isEmpty() && !getmContent().get(currentItem).isVirtual()) {

                        ((ParallaxPage) view).startAutoScrolling(true);
                    } else if (currentItem == 0 || !getmContent().isEmpty() && getmContent().get(currentItem).isVirtual()) {

                        ((ParallaxPage) view).startAutoScrolling(false);
                        ((ParallaxPage) view).isScrollRequested = false;
                    }
                }


            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            int currentItem1;


            // A new drag pauses auto-advance and records a screen view; when the visible item is a
            // banner, a "View" event is also sent.
            if (ViewPager.SCROLL_STATE_DRAGGING == state) {
                ready = false;

                if(TVProBaseActivity.dev_tracking!=null) {

                    TVProBaseActivity.dev_tracking.setScreenName("start/homescreen/showChanged");
                    TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                    if(!getmContent().isEmpty()&& getmContent().size()>currentItem&&getmContent().get(currentItem).isVirtual())
                         TVProBaseActivity.dev_tracking.send(new HitBuilders.EventBuilder()
                            .setCategory( getmContent().get(currentItem).getTvShow().getShowTypeOther())
                            .setAction( "View" )
                            .setLabel( Integer.toString(getmContent().get(currentItem).getTvShow().getShowServerID())).build() );

                }

                pager.removeCallbacks(runnable);             //pause scroll behaviour

            } else if (ViewPager.SCROLL_STATE_SETTLING == state) {
                ready = true;
            }

            // Once idle after a settled swipe, the current page's scrolling is started or stopped
            // as in onPageSelected. The neighbouring pages, found by their folded tags, are
            // cleaned up, and the next auto-advance is scheduled.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // current show scrolling state

                View currentview = pager.findViewWithTag(currentItem1 = currentItem);
                if (ready&&currentview != null && currentview instanceof ParallaxPage) {
                    if (currentItem != 0 && !getmContent().isEmpty() && !getmContent().get(currentItem).isVirtual()) {

                        ((ParallaxPage) currentview).startAutoScrolling(true);
                    } else if (currentItem == 0 || !getmContent().isEmpty() && getmContent().get(currentItem).isVirtual()) {

                        ((ParallaxPage)currentview).startAutoScrolling(false);
                        ((ParallaxPage)currentview).isScrollRequested=false;
                    }
                }

                // clean up the neighbouring pages
                View view1 = pager.findViewWithTag(currentItem1-1);
                // Tags are folded positions, so the neighbours of the last item are tagged
                // currentItem1 + 1 only when that index exists in the list.
                View view2 = pager.findViewWithTag(currentItem1+1);
                if(view1!=null&&view1 instanceof ParallaxPage)
                    ((ParallaxPage)view1).cleanUP();

                if(view2!=null&&view2 instanceof ParallaxPage)
                    ((ParallaxPage)view2).cleanUP();

                // rescheduling the automatic sliding
                pager.postDelayed(runnable, 5500);
            }
        }
    };

    /**
     * stops the slider behaviour
     */
    public void notifyPause(){

        // Cancels the pending advance and the pending scroll start; notifyResumed must be called
        // to restart them.
        pager.removeCallbacks(runnable);
        flagResumed = false;
    }

    /**
     * runs the slider behaviour
     */
    public void notifyResumed(int position) {

        // With one item or fewer there is nothing to slide to, so no advance is scheduled.
        if(pager!=null&&getmContent().size()>1) {

            // Post-delayed mode keeps onPageScrolled from cancelling the advance posted on the
            // next line.
            pager.setPostDelayed(true);
            pager.postDelayed(runnable, 5500);

            // Position 0 is the header page, which never auto scrolls, so the flag is set only for
            // show pages.
            if (position != 0)
                flagResumed = true;
        }


    }

    /**
     * Caches the activity, the display metrics, the background preference, both date formatters
     * and the typefaces; the constructor calls it before any page is built.
     */
    private void init(Activity mActivity) {
        
        activity=mActivity;
        dispalyMetrics=mActivity.getResources().getDisplayMetrics();
        customImagePref=TVProPreferenceUtil.getSharedPreference("CUSTOM_HOME_BG",mActivity, false);
        // Header format: full weekday, day of month with a dot, full month name, in the default
        // locale.
        dateFormatter = new SimpleDateFormat("EEEE, d. MMMM", Locale.getDefault());
        targetFormat = new SimpleDateFormat("HH:mm",Locale.getDefault());

       robotBoldTypeface=TypefaceUtil.getInstance(mActivity).getRobotBoldTypeface();
       guardianTypeface=TypefaceUtil.getInstance(mActivity).getGuardianTypeface();


    }

    /**
     * loads the teaser image of a page in the background and sets it as page background
     */
    public class ImageThread implements Runnable{


        /**
         * Folded content index; bounds-checked against the list again in run because the list may
         * change while the task waits in the pool.
         */
        private int position;
        private ParallaxPage page;
        public ImageThread(int position,ParallaxPage page){

            this.position=position;
            this.page=page;
        }

        public void setPage(ParallaxPage page){

            this.page=page;
        }
        /**
         * Runs on the pool thread: it decodes the teaser at display size and applies it on the UI
         * thread only if both the bitmap and the page are present and no scroll was requested.
         */
        @Override
        public void run() {

            if(!getmContent().isEmpty()&&getmContent().size()>position) {
                Bitmap decoded = null;

                if(!getmContent().isEmpty()&&getmContent().size()>position) {
                    decoded = (Bitmap) (new TVProImage(UrlConstants.BASE_URL_IMAGE_TABLET + ((SimpleParallaxItem) getmContent().get(position)).getTvShow().getTeaserURL())).
                            getBitmap(activity, false, activity.getResources().getDisplayMetrics().widthPixels, activity.getResources().getDisplayMetrics().heightPixels).first;
                }
                final ParallaxPage target = page;
                final Bitmap image = decoded;
                if(image!=null&&target!=null&&!target.isScrollRequested) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // destroyItem sets context to null, so a page released while decoding
                            // was still running is left untouched.
                            if(target.context==null||target.isScrollRequested)
                                return;
                            // Regular items get the height-fitted tips layout; virtual items, or
                            // an index that is no longer in the list, get the banner layout.
                            if(getmContent().size()>position&&!getmContent().get(position).isVirtual())
                                getBackgroundConfigured(target, new BitmapDrawable(target.getResources(), image), IMAGE_TYPE_TIPS);
                            else
                                getBackgroundConfigured(target, new BitmapDrawable(target.getResources(), image), IMAGE_TYPE_BANNER);
                        }
                    });

                }
                // Clears the page reference once the task has finished its work.
                page = null;
            }
        }

        /**
         * Together with setPage, allows the same task object to be pointed at another page and
         * index before it is submitted again.
         */
        public void setPosition(int position) {
            this.position = position;
        }
    }
}

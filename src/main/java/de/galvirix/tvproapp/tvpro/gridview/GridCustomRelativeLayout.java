/*
 * Renders one TV listing cell from the show stored in its view tag, in a prime-time layout (start
 * exactly 20:15) or a general layout. initViews/getViewPopulated read the tag's holder, fill text,
 * badges and tip icons, start a thumbnail load on a shared thread pool and register a global
 * layout listener. Once the cell has been measured, that listener hides the blocks that do not fit
 * the cell's height, restarts the thumbnail load and removes itself. The fields tag, item and
 * isPrimeShow are shared across these methods, so getViewPopulated must run before any refresh
 * method, because those read tag without a null check. On detach, cleanup cancels both loads,
 * removes the listener and clears the images.
 */
package de.galvirix.tvproapp.tvpro.gridview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.adapters.OverviewContentAdapter.OverViewContentHolder;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.fragments.OverviewFragment;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.multimedia.ListingImageTask;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;
import de.galvirix.tvproapp.tvpro.utils.TypefaceUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class GridCustomRelativeLayout extends RelativeLayout
{
    /**
     * Cast to Activity when a ListingImageTask is submitted, so these refresh paths need an
     * Activity context.
     */
    private Context                   context;
    /**
     * Holder taken from getTag(). It is null until getViewPopulated finds an
     * OverViewContentHolder, and null again after cleanup.
     */
    private OverViewContentHolder     tag;
    private TVShowBase                item;
    private SimpleDateFormat          targetFormat;
    private Typeface                  guardianTypeface;
    private Typeface                  robotBoldTypeface;
    /**
     * Pending load for tag.imageView, the prime layout, submitted with flag false. taskB tracks
     * tag.imageViewAlternate, the general layout, submitted with flag true.
     */
    private Future<?>                 taskA;
    private Future<?>                 taskB;
    /**
     * Field initializers run after super() and before the constructor body, so this is false in
     * every constructor and init() runs exactly once per instance.
     */
    private boolean                   init = false;
    private boolean                   isPrimeShow;

    /**
     * Fires after a layout pass, when getHeight() returns measured sizes. It removes itself at the
     * end, so each populate causes one fit-to-height pass.
     */
    private OnGlobalLayoutListener layoutListener = new OnGlobalLayoutListener()
    {

        @Override
        public void onGlobalLayout()
        {

            if (!isPrimeShow)
            {
                refreshGeneralViews();
                refreshImageTaskB();
            }
            else
            {
                refreshPrimeViews();
                refreshImageTask();
            }
            // API levels up to Jelly Bean use the older method name; newer levels use
            // removeOnGlobalLayoutListener. The same split appears in cleanup.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN)
            {
                tag.contentTitle.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
            else
            {
                tag.contentTitle.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        }
    };

    public GridCustomRelativeLayout(Context context)
    {
        super(context);
        this.context = context;
        if (!init)
        {
            init();
        }
    }

    public GridCustomRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        if (!init)
        {
            init();
        }
    }

    public GridCustomRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        if (!init)
        {
            init();
        }
    }

    /**
     * Called from onDetachedFromWindow. Cancelling with true interrupts running loads, so a
     * recycled cell does not receive an image meant for another show.
     */
    public void cleanup()
    {
        setVisibility(INVISIBLE);

        if (taskA != null)
        {
            taskA.cancel(true);
        }
        if (taskB != null)
        {
            taskB.cancel(true);
        }

        if (tag != null && tag instanceof OverViewContentHolder)
        {
            // Removes the listener from the same contentTitle observer that getViewPopulated
            // registered it on.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN)
            {
                tag.contentTitle.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
            else
            {
                tag.contentTitle.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            layoutListener = null;
            tag.imageViewAlternate.setImageDrawable(null);
            tag.imageView.setImageDrawable(null);
            tag = null;
        }

        setDrawingCacheEnabled(false);
        setBackgroundResource(0);
    }

    /**
     * Returns a color resource id for a lower-cased show type. The first substring match wins, so
     * order matters: "reise-serie" maps to the reise color. No match falls back to
     * overview_main_bg, and a null type throws.
     */
    private int getDrawableColor(String showType)
    {
        if (showType.contains("reise"))
        {
            return R.color.overview_content_reise_kultur_dark;
        }
        else if (showType.contains("serie"))
        {
            return R.color.overview_content_serie_dark;
        }
        else if (showType.contains("spielfilm"))
        {
            return R.color.overview_content_spielfilm_dark;
        }
        else if (showType.contains("unterhaltung"))
        {
            return R.color.overview_content_unterhaltung_dark;
        }
        else if (showType.contains("talk"))
        {
            return R.color.overview_content_talk_dark;
        }
        else if (showType.contains("kinder"))
        {
            return R.color.overview_content_kinder_dark;
        }
        else if (showType.contains("news"))
        {
            return R.color.overview_content_news_dark;
        }
        else if (showType.contains("sport"))
        {
            return R.color.overview_content_sport_dark;
        }
        else if (showType.contains("reportage"))
        {
            return R.color.overview_content_reportage_dark;
        }
        else if (showType.contains("sonstiges"))
        {
            return R.color.overview_content_sonstiges_dark;
        }
        else
        {
            return R.color.overview_main_bg;
        }
    }

    /**
     * Reads the holder from the view tag and binds the show's data to it. A tag that is not an
     * OverViewContentHolder leaves the cell untouched.
     */
    public void getViewPopulated()
    {
        Object v = getTag();
        if (v != null && v instanceof OverViewContentHolder)
        {
            OverViewContentHolder ovh = (OverViewContentHolder) v;
            tag = ovh;
            item = tag.show;
            if (item != null)
            {
                // getShowStatus() is used as the start time here: it decides prime versus general
                // and is printed as HH:mm on the next lines.
                isPrimeShow = isPrime(item.getShowStatus());
                tag.contentTitle.setText(item.getShowName());
                tag.contentTitle.setTypeface(guardianTypeface);
                tag.contentStart.setText(targetFormat.format(item.getShowStatus()));
                tag.contentStart.setTypeface(robotBoldTypeface);
                tag.contentStart.setVisibility(VISIBLE);
                // Details need both the global sShowDetails switch and a non-empty description.
                // refreshDetailView applies the same rule later.
                if (OverviewFragment.sShowDetails && item.getShowDescription() != null && !item.getShowDescription().equals(""))
                {
                    tag.details.setVisibility(VISIBLE);
                    tag.details.setText(item.getShowDescription());
                }
                else
                {
                    tag.details.setVisibility(GONE);
                }
                // The live badge needs a provider with live TV and a show that TVProDateTimeUtil
                // reports as running now.
                if (item.getShowProvider().isLiveTvAvailable() && TVProDateTimeUtil.isShowRunning(item))
                {
                    tag.badgeLiveTv.setVisibility(VISIBLE);
                }
                else
                {
                    tag.badgeLiveTv.setVisibility(GONE);
                }

                if (item instanceof TVShowBase && item.isProTipp())
                {
                    tag.imageTipps.setImageResource(R.drawable.protipp_listview);
                    tag.imageTipps.setVisibility(VISIBLE);
                    // Tages-Tipp is only checked inside the Pro-Tipp branch, and its icon replaces
                    // the Pro-Tipp icon.
                    if (item.isTagesTipp())
                    {
                        tag.imageTipps.setImageResource(R.drawable.tagestipp_pp);
                    }
                }
                else
                {
                    tag.imageTipps.setVisibility(GONE);
                }

                // The prime branch leaves imageView visibility unchanged, so refreshImageTask
                // works with whatever state the last layout pass left. In the general branch,
                // refreshImageTaskB runs before imageViewAlternate is made visible; if that view
                // was GONE, the load is skipped here and the layout listener's call starts it.
                if (isPrimeShow)
                {
                    refreshImageTask();
                    tag.contentGenre.setText(item.getGenre());
                    tag.contentGenre.setTypeface(guardianTypeface);
                    // The show type is lower-cased with the default locale before the substring
                    // tests in getDrawableColor.
                    tag.contentGenre.setBackgroundResource(getDrawableColor(item.getShowType().toLowerCase(Locale.getDefault())));
                    tag.contentGenre.setVisibility(VISIBLE);
                    tag.alternateContentGenre.setVisibility(GONE);
                }
                else
                {
                    refreshImageTaskB();
                    tag.alternateContentGenre.setText(item.getGenre());
                    tag.contentGenre.setVisibility(GONE);
                    tag.alternateContentGenre.setVisibility(VISIBLE);
                    tag.imageViewAlternate.setVisibility(VISIBLE);
                    tag.imageView.setVisibility(GONE);
                }

            }

            // Registered even when item is null. The listener then runs the refresh for whichever
            // isPrimeShow value is current.
            tag.contentTitle.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        }
    }

    /**
     * Cancels any earlier alternate load first. It then returns early while imageViewAlternate is
     * hidden, so hidden images are never fetched.
     */
    public void refreshImageTaskB()
    {
        if (taskB != null)
        {
            taskB.cancel(true);
            taskB = null;
        }
        if (tag.imageViewAlternate.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Re-reads the tag so the URL and task use the holder currently attached to this view.
        Object v = this.getTag();
        if (v != null && v instanceof OverViewContentHolder)
        {
            OverViewContentHolder ovh = (OverViewContentHolder) v;
            tag = ovh;
            item = tag.show;
        }
        if (item != null)
        {
            if (item.getTeaserURL() != null)
            {
                // The URL is written into the holder, where ListingImageTask receives it together
                // with the holder.
                tag.imageURL = UrlConstants.BASE_URL_IMAGE_THUMBNAIL + item.getTeaserURL();
                try
                {
                    // If the pool rejects the task, the stack trace is printed and taskB stays
                    // null, so the cell shows no thumbnail.
                    taskB = TVProMainActivity.taskThreadPool.submit(new ListingImageTask((Activity) context, true, tag));
                }
                catch (RejectedExecutionException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same flow as refreshImageTaskB, but for tag.imageView with flag false. The old task is
     * cancelled only when item is already set.
     */
    public void refreshImageTask()
    {
        if (item != null)
        {
            if (taskA != null)
            {
                taskA.cancel(true);
                taskA = null;
            }
        }
        if (tag.imageView.getVisibility() != View.VISIBLE)
        {
            return;
        }
        Object v = this.getTag();
        if (v != null && v instanceof OverViewContentHolder)
        {
            OverViewContentHolder ovh = (OverViewContentHolder) v;
            tag = ovh;
            item = tag.show;
        }
        if (item.getTeaserURL() != null)
        {
            tag.imageURL = UrlConstants.BASE_URL_IMAGE_THUMBNAIL + item.getTeaserURL();
            try
            {
                taskA = TVProMainActivity.taskThreadPool.submit(new ListingImageTask((Activity) context, false, tag));
            }
            catch (RejectedExecutionException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void init()
    {
        init = true;
        // 24-hour pattern, so a 20:15 start prints as "20:15" and not in 12-hour form.
        targetFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        guardianTypeface = TypefaceUtil.getInstance(context).getGuardianTypeface();
        robotBoldTypeface = TypefaceUtil.getInstance(context).getRobotBoldTypeface();
    }

    /**
     * Public entry point for binding. It does the same as getViewPopulated.
     */
    public void initViews()
    {
        getViewPopulated();
    }

    // Prime-time shows start at 20:15
    private boolean isPrime(Date date)
    {
        // Uses the default Calendar time zone. Only exactly 20:15 counts, so 20:14 or 20:16 is
        // general.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return (cal.get(Calendar.HOUR_OF_DAY) == 20 && cal.get(Calendar.MINUTE) == 15) ? true : false;
    }

    /**
     * After detach, tag is null. A reattached cell needs initViews again before any refresh.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        cleanup();
    }

    /**
     * Can be called from any thread, because the view update is posted to the UI thread. It does
     * nothing after cleanup, since tag is null then.
     */
    public void refreshDetailView(FragmentActivity activity)
    {
        activity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                if (tag != null && tag.details != null)
                {
                    if (OverviewFragment.sShowDetails && item != null && item.getShowDescription() != null && !item.getShowDescription().equals(""))
                    {
                        tag.details.setVisibility(VISIBLE);
                        tag.details.setText(item.getShowDescription());
                    }
                    else
                    {
                        tag.details.setVisibility(GONE);
                    }
                }
            }

        });

    }

    /**
     * Each block is a child's height plus padding plus extra (10 converted by getPX), converted by
     * getAsDIP and compared with the cell height. Thresholds add up in the order start, title,
     * genre, image. Example: height 100, start 30, title 40, genre 25, image 60 shows start
     * (100>30), title (100>70) and genre (100>95), and hides the image (100>155 fails).
     */
    private void refreshGeneralViews()
    {
        int height = TVProMiscUtil.getAsDIP(getHeight(), context);
        int extra = TVProMiscUtil.getPX(10.0f);

        int titleBlock = TVProMiscUtil.getAsDIP(tag.contentTitle.getHeight() + tag.contentTitle.getPaddingTop() + tag.contentTitle.getPaddingBottom()
                + extra, context);
        int genreBlock = TVProMiscUtil.getAsDIP(tag.contentGenre.getHeight() + tag.contentGenre.getPaddingTop() + tag.contentGenre.getPaddingBottom()
                + extra, context);
        int startBlock = TVProMiscUtil.getAsDIP(tag.contentStart.getHeight() + tag.contentStart.getPaddingTop() + tag.contentStart.getPaddingBottom()
                + extra, context);
        int imageBlock = TVProMiscUtil.getAsDIP(tag.imageViewAlternate.getHeight() + tag.imageViewAlternate.getPaddingTop()
                + tag.imageViewAlternate.getPaddingBottom() + extra, context);

        // Einblenden je nachdem ob genug Platz da ist
        if (height > startBlock)
        {
            tag.contentStart.setVisibility(VISIBLE);
        }
        else
        {
            tag.contentStart.setVisibility(GONE);
        }
        if (height > (startBlock + titleBlock))
        {
            tag.contentTitle.setVisibility(VISIBLE);
        }
        else
        {
            tag.contentTitle.setVisibility(GONE);
        }
        if (height > (startBlock + titleBlock + genreBlock))
        {
            tag.alternateContentGenre.setVisibility(VISIBLE);
        }
        else
        {
            tag.alternateContentGenre.setVisibility(GONE);
        }
        if (height > (startBlock + titleBlock + genreBlock + imageBlock))
        {
            tag.imageViewAlternate.setVisibility(VISIBLE);
        }
        else
        {
            tag.imageViewAlternate.setVisibility(GONE);
        }

        // Wenn nicht genug Platz da ist für alles, soll letztendlich
        // mindestens entweder der Titel oder der Startzeitpunkt zu sehen sein
        if (tag.contentTitle.getVisibility() == View.GONE && tag.contentStart.getVisibility() == View.VISIBLE)
        {
            if (height > titleBlock)
            {
                tag.contentTitle.setVisibility(View.VISIBLE);
                tag.contentStart.setVisibility(View.GONE);
            }
            else
            {
                tag.contentTitle.setVisibility(View.GONE);
                tag.contentStart.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Genre is tested alone, so it is kept first. The image needs all four blocks, the title needs
     * room for start and genre, and the start needs start plus genre. Example: height 120, start
     * 20, title 30, genre 20, image 80 shows genre, hides the image (120>150 fails), shows the
     * title (120>70) and shows the start (120>40).
     */
    private void refreshPrimeViews()
    {
        int height = TVProMiscUtil.getAsDIP(getHeight(), context);
        int extra = TVProMiscUtil.getPX(10.0f);

        int titleBlock = TVProMiscUtil.getAsDIP(tag.contentTitle.getHeight() + tag.contentTitle.getPaddingTop() + tag.contentTitle.getPaddingBottom()
                + extra, context);
        int genreBlock = TVProMiscUtil.getAsDIP(tag.contentGenre.getHeight() + tag.contentGenre.getPaddingTop()
                + tag.contentGenre.getPaddingBottom() + extra, context);
        int startBlock = TVProMiscUtil.getAsDIP(tag.contentStart.getHeight() + tag.contentStart.getPaddingTop() + tag.contentStart.getPaddingBottom()
                + extra, context);
        int imageBlock = TVProMiscUtil.getAsDIP(tag.imageView.getHeight() + tag.imageView.getPaddingTop() + tag.imageView.getPaddingBottom() + extra,
                context);

        // Einblenden je nachdem ob genug Platz da ist
        if (height > genreBlock)
        {
            tag.contentGenre.setVisibility(VISIBLE);
        }
        else
        {
            tag.contentGenre.setVisibility(GONE);
        }
        if (height > (startBlock + titleBlock + genreBlock + imageBlock))
        {
            tag.imageView.setVisibility(VISIBLE);
        }
        else
        {
            tag.imageView.setVisibility(GONE);
        }

        // Abwechslungsreiche Reihenfolge. Bei keinem Bild soll der Titel vom
        // Startbalken verdraengt werden koennen.
        if (tag.imageView.getVisibility() == View.VISIBLE && height > (startBlock + titleBlock + genreBlock + imageBlock))
        {
            tag.contentTitle.setVisibility(VISIBLE);
        }
        else if (tag.imageView.getVisibility() == View.GONE && height > (startBlock + titleBlock + genreBlock))
        {
            tag.contentTitle.setVisibility(VISIBLE);
        }
        else
        {
            tag.contentTitle.setVisibility(GONE);
        }
        // Checked after the title, and independent of it, so start and title can both be hidden
        // when only the genre fits.
        if (height > (startBlock + genreBlock))
        {
            tag.contentStart.setVisibility(VISIBLE);
        }
        else
        {
            tag.contentStart.setVisibility(GONE);
        }
    }

}

/*
 * Builds and maintains one magazine banner tile for a single TV show. getView inflates the layout
 * once, binds its child views to fields, fills them through initViews and picks dark or light
 * text; later calls return the same view. refrehsViews fills the summary and ratings grid, and
 * refreshDetails fills the description and extra text. refreshAttached and refreshDetached work as
 * a pair as the tile enters and leaves the screen: the first fills details once and loads the
 * teaser image on the shared thread pool, the second clears the image and cancels the load. The
 * other methods rely on the fields getView binds.
 */
package de.galvirix.tvproapp.tvpro.magazine;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.customviews.WatchListProgressBar;
import de.galvirix.tvproapp.tvpro.customviews.justify.JustifyTextView;
import de.galvirix.tvproapp.tvpro.fragments.MagazineFragment;
import de.galvirix.tvproapp.tvpro.fragments.TVShowDetailFragment;
import de.galvirix.tvproapp.tvpro.model.Rating;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.multimedia.ImageThread;
import de.galvirix.tvproapp.tvpro.utils.RatingsViewHelper;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;
import de.galvirix.tvproapp.tvpro.utils.TypefaceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class MagazineView14B extends MagazineView{

    private FragmentActivity mContext;
    private ImageView mImageView;
    private RelativeLayout convertView;
    private View rootView;
    private TextView nameContent;
    private JustifyTextView detailContent;
    private TableLayout contentRating;
    private TextView contentExtra;
    private TVShowBase show;
    /**
     * Pending teaser image load; null means nothing is running or the pool rejected the task,
     * which lets a later attach submit it again.
     */
    private Future<?> imagetask;
    private TextView contentStart;
    private TextView contentGenre;
    private TextView contentDuration;
    private RelativeLayout contentStartHolder;
    private RelativeLayout contentProviderHolder;
    private TextView summaryContent;
    private TextView contentProvider;
    private RelativeLayout watchContentHolder;
    private WatchListProgressBar watchlistprogress;
    private ImageView watchlistdrawable;
    private ImageView contentTipp;
    private View dummySep;
    /**
     * Whether the tile is treated as on screen; it guards both refreshAttached and
     * refreshDetached, so repeated calls of either do nothing.
     */
    private boolean attached;
    /**
     * Set on the first attach and never cleared, so refreshAttached fills the description at most
     * once over the tile's life.
     */
    private boolean detailRefreshed;
    /**
     * Set at the end of getView so later calls return the cached view instead of inflating and
     * binding again.
     */
    private boolean init;

    private View ratingExtraHolder;
    private MagazineFragment frag;

    public MagazineView14B(FragmentActivity context, TVShowBase show, MagazineFragment frag) {
        this.show = show;
        this.mContext = context;
        this.frag = frag;
    }

    @Override
    public RelativeLayout getView() {

        if(init){
            return convertView;
        }

        // Inflated without a parent; the layout params are settled further down.
        convertView = (RelativeLayout) LayoutInflater.from(mContext).inflate(
                R.layout.banner_1_4_b, null);

        rootView = convertView.findViewById(R.id.content_root);
        mImageView = (ImageView) convertView.findViewById(R.id.imageView);
        nameContent = (TextView) convertView
                .findViewById(R.id.detail_name_current_content);
        dummySep = convertView.findViewById(R.id.dummy_separator);
        detailContent = (JustifyTextView) convertView
                .findViewById(R.id.detail_content_description);
        contentRating = (TableLayout) convertView
                .findViewById(R.id.content_rating_holder_grid);
        contentExtra = (TextView) convertView
                .findViewById(R.id.detail_extra_text);
        ratingExtraHolder = convertView.findViewById(R.id.content_rating_holder);
        contentStart = (TextView) convertView.findViewById(R.id.banner_show_start);
        contentStartHolder = (RelativeLayout) convertView.findViewById(R.id.banner_show_start_holder);
        contentGenre = (TextView) convertView.findViewById(R.id.detail_content_genre);
        contentProvider = (TextView) convertView.findViewById(R.id.banner_content_provider_short);
        contentProviderHolder = (RelativeLayout) convertView.findViewById(R.id.banner_content_provider_short_holder);
        contentDuration = (TextView)convertView.findViewById(R.id.banner_duration);
        summaryContent = (TextView) convertView.findViewById(R.id.content_summary_text_title_original);
        contentTipp = (ImageView) convertView.findViewById(R.id.banner_is_Pro_Tipp);
        watchContentHolder = (RelativeLayout) convertView.findViewById(R.id.content_user_tipps_holder);
        watchlistprogress = (WatchListProgressBar) convertView.findViewById(R.id.content_watchlist_progress);
        watchlistdrawable = (ImageView) convertView.findViewById(R.id.content_watchlist_badge);

        // Default progress look for the magazine; refreshProgressDrawable may switch it to a light
        // variant once the teaser image is known.
        watchlistprogress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.watchlist_custom_progressbar_magazine));
        watchlistprogress.refreshDrawableState();

        initViews(mContext, show);

        refreshOrFetchDetails(show,mContext);


        // With existing params the tile becomes square (height set to width); otherwise it is one
        // column width wide and four tall, e.g. a 200 px column gives 200 by 800.
        ViewGroup.LayoutParams para = convertView.getLayoutParams();
        if (para != null) {
            para.height = para.width;
            convertView.setLayoutParams(para);
        } else {

            RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
                    TVProMiscUtil.getColumnWidthInt(mContext), TVProMiscUtil.getColumnWidthInt(mContext)*4);
            convertView.setLayoutParams(mParams);
        }

        // pick dark or light text depending on the block's dominant color
        if(show != null && show.getMagazineBlock() != null) {
            // True selects black text and separator with the show-name colour for the title; false
            // makes all of them white.
            if(configureDomColor(show.getMagazineBlock(),rootView)){
                detailContent.setTextColor(mContext.getResources().getColor(android.R.color.black));
                nameContent.setTextColor(mContext.getResources().getColor(R.color.main_row_show_name));
                summaryContent.setTextColor(mContext.getResources().getColor(android.R.color.black));
                contentDuration.setTextColor(mContext.getResources().getColor(android.R.color.black));
                dummySep.setBackgroundColor(mContext.getResources().getColor(android.R.color.black));

            } else {
                detailContent.setTextColor(mContext.getResources().getColor(android.R.color.white));
                nameContent.setTextColor(mContext.getResources().getColor(android.R.color.white));
                summaryContent.setTextColor(mContext.getResources().getColor(android.R.color.white));
                contentDuration.setTextColor(mContext.getResources().getColor(android.R.color.white));
                dummySep.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
            }
        }

        // Shows that are no longer valid get the dark expired background behind both the provider
        // and the start time badges.
        if(!TVProDateTimeUtil.isShowValid(show)){
            contentProviderHolder.setBackgroundColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
            contentStartHolder.setBackgroundColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
        }

        // The show is kept as the view's tag, and the click listener is built for this show and
        // fragment.
        convertView.setTag(show);
        convertView.setOnClickListener(getItemClickListener(show, frag));


        init = true;
        return convertView;
    }

    @Override
    public void initViews(FragmentActivity context, TVShowBase show) {

        if(show != null) {
            if (show.getShowName() != null) {
                nameContent.setText(show.getShowName());
            }

            nameContent.setTypeface(TypefaceUtil.getInstance(context).getGuardianTypeface());
            // The watchlist badge appears only for a TVShowToday marked as a user tip with a
            // positive watchlist count; every other case hides it.
            if (show instanceof TVShowToday && ((TVShowToday) show).isUserTip()) {
                TVShowToday todayShow = (TVShowToday) show;
                if (todayShow.getWatchListCount()>0 && watchlistprogress != null) {
                    int progNum = TVShowDetailFragment.calculateWatchListProgress(todayShow.getWatchListCount());
                    watchlistprogress.setProgress(progNum);
                    watchContentHolder.setVisibility(View.VISIBLE);
                } else watchContentHolder.setVisibility(View.GONE);
            } else watchContentHolder.setVisibility(View.GONE);

            // The start time is shown as HH:mm in the default locale, e.g. 20:15; without a status
            // the field turns INVISIBLE, so it still keeps its space.
            if (show.getShowStatus() != null) {
                Date showtime = show.getShowStatus();
                SimpleDateFormat htmlFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                if (showtime != null) {
                    contentStart.setText(htmlFormat.format(showtime));
                }
            }
            else contentStart.setVisibility(View.INVISIBLE);

            // A daily tip shows the tagestipp image, any other pro tip the protipp image, and
            // non-tips hide the badge.
            if (show instanceof TVShowBase && show.isProTipp()) {
                contentTipp.setVisibility(View.VISIBLE);
                if (show.isTagesTipp()) contentTipp.setImageResource(R.drawable.tagestipp_pp);
                else contentTipp.setImageResource(R.drawable.protipp_listview);
            } else contentTipp.setVisibility(View.GONE);

            if (show.getShowProvider() != null && contentProvider != null && show.getShowProvider().getStreamProviderShort() != null) {
                contentProvider.setText(show.getShowProvider().getStreamProviderShort());
            }

            // Without a duration or start time the duration text keeps whatever the layout holds.
            if(show.getDuration() != 0 && show.getShowStatus() != null) {

                // Only shows with a start time get the remaining-time text.
                Date expiredTime = new Date(show.getShowStatus().getTime() + (show.getDuration() * 60000));
                Date now = new Date(System.currentTimeMillis());

                // The difference between the end time and now, in milliseconds as the division
                // below assumes; a value of zero or less is handled as an ended show.
                long timeDifference = TVProDateTimeUtil.getTimeDifference(expiredTime, now);

                //convert milliseconds in minutes;
                long timeDiff = timeDifference / 60000;

                // elapsed share of the show in percent
                int elapsedPercent = (int) (((show.getDuration() - timeDiff) * 100) / show.getDuration());

                // If timeDiff is at least the duration, elapsedPercent is <= 0 and the plain length is
                // shown. With a duration of 90 and timeDiff of 60, elapsedPercent is 33 and the
                // remaining-time text is shown.
                if (elapsedPercent <= 0 || timeDifference <= 0) {
                    // For an ended show elapsedPercent can pass 100, e.g. duration 90 and timeDiff
                    // -10 give 111, so the timeDifference check is what still picks the plain "90
                    // min" on a transparent background.
                    contentDuration.setText(show.getDuration() + " min");
                    contentDuration.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                } else {

                    final String strTmp = mContext.getResources().getString(R.string.magazine_time_remaining);

                    // Remaining minutes are rounded up here, e.g. 60500 ms gives 2, while timeDiff
                    // above truncates the same value to 1.
                    String time = String.format(strTmp, (int) Math.ceil(timeDifference / 60000.0));

                    contentDuration.setText(time);
                    contentDuration.setBackgroundColor(mContext.getResources().getColor(R.color.text_highlight));
                }
            }

            if (show.getGenre() != null) {
                contentGenre.setText(show.getGenre());
                contentGenre.setTextColor(Color.parseColor(MagazineFragment.textColor));
                contentGenre.setVisibility(View.VISIBLE);
            } else {
                contentGenre.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void refrehsViews(FragmentActivity context, TVShowBase show, boolean includeDetails) {
        if(show != null) {
            initializeSummaryText(show, summaryContent);
            // An empty ratings list hides the grid without configuring it.
            if (!show.getRatings().isEmpty()) {
                RatingsViewHelper.getInstance().configureRatingGrid(context, show, contentRating, true);
                boolean hasRatings = false;
                for (Rating rate : show.getRatings()) {
                    // Only a positive rating from a server other than ID 1 makes the grid visible;
                    // zero ratings and server 1 alone leave it hidden.
                    if (rate.getRating() > 0 && rate.getServerID() != 1) {
                        hasRatings = true;
                        break;
                    }
                }
                if (hasRatings) {
                    // contentRating is itself the view with this ID, and View.findViewById returns
                    // the view itself when its ID matches, so this toggles the grid directly.
                    contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.VISIBLE);
                } else {
                    contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);
                }
            } else contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);


            // Set up the rating grid first, since refreshDetails reads its visibility to decide
            // whether the shared holder can be hidden.
            if(includeDetails){
                refreshDetails(show);
            }
        }
    }

    @Override
    public void refreshAttached() {

        if(!attached){
            // Description, which may be long, is filled on the first attach only, and justified
            // wrapping is switched on after the text is set.
            if(!detailRefreshed) {
                refreshDetails(show);
                detailContent.setWrapEnabled(true);
                detailRefreshed = true;
            }

            // The imagetask check stops a second load while one is pending or finished and not yet
            // cancelled by a detach.
            if (show.getTeaserURL() != null && imagetask == null) {

                mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                try {
                    imagetask = TVProMainActivity.taskThreadPool.submit(new ImageThread(
                            UrlConstants.BASE_URL_IMAGE_TABLET + show.getTeaserURL(), mImageView, mContext, null, null));

                } catch (RejectedExecutionException e) {
                    // A rejected submission leaves imagetask null, but attached is still set
                    // below, so a retry happens only after a detach and the next attach.
                    e.printStackTrace();
                }
            }
            attached = true;
        }


    }

    @Override
    public void refreshDetached() {
        if(attached) {
            if (mImageView != null) {
                // Dropping the drawable frees the bitmap while off screen; refreshProgressDrawable
                // then returns early until a new image arrives.
                mImageView.setImageDrawable(null);
            }

            if (imagetask != null) {
                // Cancelling with interruption stops a running load, and nulling the field lets
                // the next attach submit a fresh one.
                imagetask.cancel(true);
                imagetask = null;
            }
            attached = false;
        }
    }

    @Override
    public void refreshProgressDrawable() {
        // Samples the teaser bitmap at the progress bar's X and Y position, using the view's
        // position as bitmap pixel coordinates; it returns early when no image or bitmap is
        // present yet.
        Drawable draw = mImageView.getDrawable();

        if(draw == null) return;

        Bitmap bitmap = ((BitmapDrawable) draw).getBitmap();

        if(bitmap == null) return;

        int pix =  bitmap.getPixel((int) watchlistprogress.getX(),(int) watchlistprogress.getY());

        // Only a dark pixel changes anything, to the light progress drawable and white badge;
        // nothing switches them back for a light pixel.
        if(MagazineView.isDarkBG(pix)){
            watchlistprogress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.parallax_custom_progressbar));
            watchlistprogress.refreshDrawableState();

            watchlistdrawable.setBackgroundResource(R.drawable.usertipp_drawable_white);
        }
    }

    private void refreshDetails(TVShowBase show){

        if (show.getShowDescription() != null) {
            // Each line break is doubled so paragraphs get a blank line between them, e.g. "A\nB"
            // becomes "A\n\nB".
            StringBuffer stringBuffer = new StringBuffer()
                    .append(show.getShowDescription().replaceAll("\n", "\n\n"));
            detailContent.setText(stringBuffer.toString(), true);
            detailContent.setDrawingCacheEnabled(true);

        }
        String tmpContentExtra = show.getShowExtraDescription();
        if (tmpContentExtra != null) {
            contentExtra.setText(tmpContentExtra);
            contentExtra.setTypeface(TypefaceUtil.getInstance(mContext).getGuardianTypeface());
            contentExtra.setVisibility(View.VISIBLE);
            ratingExtraHolder.setVisibility(View.VISIBLE);
        } else {
            contentExtra.setVisibility(View.GONE);
            // The holder also contains the rating grid, so it is hidden only when there is no
            // extra text and the grid is already GONE.
            if (contentRating.getVisibility() == View.GONE) {
                ratingExtraHolder.setVisibility(View.GONE);
            }
        }
    }
}

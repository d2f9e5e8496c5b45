/*
 * Builds a magazine tile for one TV show, three columns wide and four tall, and fills it with the
 * show's name, start time, provider, duration, rating grid, a description split across two
 * justified columns, and two images. getView inflates the layout once, finds every child view and
 * caches the root, so it must run before any other method here touches a view. refreshAttached and
 * refreshDetached form a pair: the first loads a teaser image and either a second image or
 * background text, submitting image loads to the shared task pool; the second clears both images
 * and cancels those loads. The attached flag keeps each of them to one run per state change.
 */
package de.galvirix.tvproapp.tvpro.magazine;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import de.galvirix.tvproapp.tvpro.items.magazine.MagazineBlockImg;
import de.galvirix.tvproapp.tvpro.model.Image;
import de.galvirix.tvproapp.tvpro.model.Rating;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.multimedia.ImageThread;
import de.galvirix.tvproapp.tvpro.utils.RatingsViewHelper;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;
import de.galvirix.tvproapp.tvpro.utils.TypefaceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class MagazineView34BC extends MagazineView {

    /**
     * Set only at the end of getView; later calls return the cached convertView without inflating
     * or binding again.
     */
    private boolean init = false;
    private ImageView mImageView;
    private ImageView mImageView2;

    // Information types
    private TextView contentStart;
    private TableLayout contentRating;
    private TextView contentProvider;
    private TextView contentDuration;
    private TextView contentExtra;
    private TextView contentGenre;

    // Info types small
    private TextView summaryContent;


    // main UI nodes.
    private ImageView contentTipp;
    private JustifyTextView detailContentLeft;
    private JustifyTextView detailContentRight;
    private JustifyTextView detailContentInfo;
    private TextView detailContentHeader;
    private RelativeLayout imageInfoHolder;

    /**
     * True between refreshAttached and refreshDetached, so repeated attach or detach calls do
     * nothing until the opposite call resets it.
     */
    private boolean attached;

    private FragmentActivity mContext;
    private TVShowBase show;
    /**
     * Pending loads for mImageView (A) and mImageView2 (B), kept so they can be cancelled before a
     * reload or on detach.
     */
    private Future<?> imagetaskA, imagetaskB;


    /**
     * Never reset on detach, so the details block is filled at most once per object, even across
     * several attach cycles.
     */
    private boolean detailRefreshed = false;
    private TextView nameContent;

    private RelativeLayout watchContentHolder;
    private WatchListProgressBar watchlistprogress;
    private View rootView;

    /**
     * When true, the lower image slot shows the show's background text in place of a second
     * picture.
     */
    private boolean hinterGrund;
    private View ratingExtraHolder;
    private RelativeLayout contentProviderHolder;
    private RelativeLayout contentStartHolder;
    private MagazineFragment frag;
    private RelativeLayout convertView;
    private ImageView watchlistdrawable;

    /**
     * Only stores its arguments; no view exists until getView is called.
     */
    public MagazineView34BC(FragmentActivity context, TVShowBase show, MagazineFragment frag, boolean hinterGrund) {
        this.show = show;
        mContext = context;
        this.frag = frag;
        this.hinterGrund = hinterGrund;
    }

    @Override
    public RelativeLayout getView() {
        // Each later call returns the same view tree, so state set on it earlier, such as image
        // loads or visibility, carries over.
        if (init) return convertView;

        convertView = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.banner_3_4_b, null);
        rootView = convertView.findViewById(R.id.content_root);

        // Find views
        mImageView = (ImageView) convertView.findViewById(R.id.imageView);
        mImageView2 = (ImageView) convertView.findViewById(R.id.imageView2);
        nameContent = (TextView) convertView.findViewById(R.id.detail_name_current_content);
        detailContentLeft = (JustifyTextView) convertView.findViewById(R.id.detail_content_description_left);
        detailContentRight = (JustifyTextView) convertView.findViewById(R.id.detail_content_description_right);
        detailContentInfo = (JustifyTextView) convertView.findViewById(R.id.detail_content_info);
        detailContentHeader = (TextView) convertView.findViewById(R.id.detail_content_info_header);
        imageInfoHolder = (RelativeLayout) convertView.findViewById(R.id.image_Info_holder);

        contentRating = (TableLayout) convertView.findViewById(R.id.content_rating_holder_grid);
        contentGenre = (TextView) convertView.findViewById(R.id.detail_content_genre);
        contentExtra = (TextView) convertView.findViewById(R.id.detail_extra_text);
        ratingExtraHolder = convertView.findViewById(R.id.content_rating_holder);

        contentProviderHolder = (RelativeLayout) convertView.findViewById(R.id.banner_content_provider_short_holder);
        contentStartHolder = (RelativeLayout) convertView.findViewById(R.id.banner_show_start_holder);
        contentStart = (TextView) convertView.findViewById(R.id.banner_show_start);
        contentProvider = (TextView) convertView.findViewById(R.id.banner_content_provider_short);
        contentDuration = (TextView) convertView.findViewById(R.id.banner_duration);
        summaryContent = (TextView) convertView.findViewById(R.id.content_summary_text_title_original);

        contentTipp = (ImageView)convertView.findViewById(R.id.banner_is_Pro_Tipp);

        watchContentHolder = (RelativeLayout) convertView.findViewById(R.id.content_user_tipps_holder);
        watchlistprogress = (WatchListProgressBar) convertView.findViewById(R.id.content_watchlist_progress);
        watchlistdrawable = (ImageView) convertView.findViewById(R.id.content_watchlist_badge);
        // The magazine variant of the progress drawable is the default; refreshProgressDrawable
        // may later swap it for a light-on-dark one.
        watchlistprogress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.watchlist_custom_progressbar_magazine));
        watchlistprogress.refreshDrawableState();

        // Init views
        initViews(mContext, this.show);

        // Connect views with show data
        refreshOrFetchDetails(this.show, mContext);

        // Where layout params exist, the tile is forced square. Where none exist, it gets three
        // column widths by four; with a column width of 100 px that gives 300 x 400.
        ViewGroup.LayoutParams params = convertView.getLayoutParams();
        if (params != null) {
            params.height = params.width;
            convertView.setLayoutParams(params);
        }else{
            double height = TVProMiscUtil.getColumnWidthInt(mContext) * 4;
            params = new RelativeLayout.LayoutParams(
                    (int)(TVProMiscUtil.getColumnWidthInt(mContext) * 3),
                    (int)height
            );
            convertView.setLayoutParams(params);
        }

         if (this.show != null && this.show.getMagazineBlock() != null) {

            // configureDomColor decides the text colour: when it returns true, both description
            // columns and the summary turn black, otherwise white.
            if (configureDomColor(this.show.getMagazineBlock(),
                    rootView)) {
                detailContentLeft.setTextColor(mContext.getResources().getColor(
                        android.R.color.black));
                detailContentRight.setTextColor(mContext.getResources().getColor(
                        android.R.color.black));
                summaryContent.setTextColor(mContext.getResources().getColor(
                        android.R.color.black));
            } else {

                detailContentLeft.setTextColor(mContext.getResources().getColor(
                        android.R.color.white));
                detailContentRight.setTextColor(mContext.getResources().getColor(
                        android.R.color.white));
                summaryContent.setTextColor(mContext.getResources().getColor(
                        android.R.color.white));
            }

        }

        // A show that is no longer valid gets the expired dark background on its provider and
        // start-time badges.
        if (!TVProDateTimeUtil.isShowValid(this.show)) {
            contentProviderHolder.setBackgroundColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
            contentStartHolder.setBackgroundColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
        }

        // The show is kept as the tag, and the click listener is built from the same show and
        // fragment.
        convertView.setTag(this.show);
        convertView.setOnClickListener(getItemClickListener(this.show, frag));
        init = true;

        return convertView;
    }


    @Override
    public void initViews(final FragmentActivity activity, TVShowBase show) {
        if (show != null) {

            // Content.
            if (show.getShowName() != null)
                nameContent.setText(show.getShowName());

            nameContent.setTypeface(TypefaceUtil.getInstance(activity).getGuardianTypeface());

            //Configure Watchlist

            if (show instanceof TVShowToday && ((TVShowToday)show).isUserTip() && ((TVShowToday) show).getWatchListCount() > 0 && watchlistprogress != null) {
                TVShowToday tipp = (TVShowToday) show;
                int progress = TVShowDetailFragment.calculateWatchListProgress(tipp.getWatchListCount());
                watchlistprogress.setProgress(progress);
                watchContentHolder.setVisibility(View.VISIBLE);
            } else {
                watchContentHolder.setVisibility(View.GONE);
            }

            //Time
            if (show.getShowStatus() != null) {
                Date date = show.getShowStatus();
                // The start time is shown as 24-hour HH:mm. With no start time, INVISIBLE hides it
                // but keeps its space in the layout.
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm",
                        Locale.getDefault());
                if (date != null) {
                    contentStart.setText(timeFormat.format(date));
                }
            } else {
                contentStart.setVisibility(View.INVISIBLE);
            }

            // check if pro tipp;
            if (show instanceof TVShowBase && show.isProTipp()) {
                contentTipp.setVisibility(View.VISIBLE);
                // A day tip uses its own badge; any other pro tip gets the regular pro-tip badge.
                if(show.isTagesTipp()){
                    contentTipp.setImageResource(R.drawable.tagestipp_pp);
                }else{
                    contentTipp.setImageResource(R.drawable.protipp_listview);
                }
            } else {
                contentTipp.setVisibility(View.GONE);
            }

            if (show.getShowProvider() != null && contentProvider != null && show.getShowProvider().getStreamProviderShort() != null ) {
                contentProvider.setText(show.getShowProvider().getStreamProviderShort());
            }
            // Remaining time while running, otherwise the duration
            if(show.getDuration() != 0 ) {
                // Minutes are turned into milliseconds to get the end time. Without a start time,
                // timeRemaining is 0 and the duration is shown.
                long timeRemaining = show.getShowStatus() == null ? 0 : TVProDateTimeUtil.getTimeDifference(new Date(show.getShowStatus().getTime() + (show.getDuration() * 60 * 1000)), new Date(System.currentTimeMillis()));

                // Example: a 90-minute show where getTimeDifference reports 3,600,000 ms gives 60
                // minutes remaining, so (90 - 60) * 100 / 90 = 33 and the remaining-time text
                // appears. A show that has not started reports more than 90 minutes, which gives a
                // negative percentage, so the plain duration is shown.
                int progressPercentage = (int) (100 * (show.getDuration() - (timeRemaining / 60000))/show.getDuration());
                if ( progressPercentage > 0 && timeRemaining >0) {
                    // Math.ceil rounds a partial minute up, so 90,500 ms displays as 2 minutes
                    // rather than 1.
                    contentDuration.setText(String.format(mContext.getResources().getString(R.string.magazine_time_remaining), (int) Math.ceil(timeRemaining / 60000.0)));
                    contentDuration.setBackgroundColor(mContext.getResources().getColor(R.color.text_highlight));
                } else {
                    contentDuration.setText(show.getDuration() + " min");
                    contentDuration.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                }
            }
        }
    }

    @Override
    public void refrehsViews(final FragmentActivity activity, TVShowBase show, boolean configureFont) {
        if (show != null) {


            initializeSummaryText(show, summaryContent);

            // Configure rating grid
            if (!show.getRatings().isEmpty()) {
                // The grid is configured whenever ratings exist, but it stays visible only if some
                // rating is above zero and comes from a server other than ID 1. Otherwise the
                // configured grid is hidden.
                RatingsViewHelper.getInstance().configureRatingGrid(activity, show, contentRating, true);
                boolean ratingsfound = false;
                for (Rating r : show.getRatings()) {
                    if (r.getRating() > 0 && r.getServerID() != 1) {
                        ratingsfound = true;
                        break;
                    }
                }
                if(ratingsfound) {
                    // contentRating is itself the view with this ID, so the lookup returns the
                    // grid.
                    contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.VISIBLE);
                }else {
                    contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);
                }
            }else {
                contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);
            }

            if (configureFont) {
                refreshDetails(mContext, show);
            }


        }
    }

    @Override
    public void refreshAttached() {
        if (!attached) {

            // Do one refresh of details
            if (!detailRefreshed) {
                refreshDetails(mContext, show);
                detailRefreshed = true;
            }

            // Load image
            if (show.getTeaserURL() != null) {
                // Cancelling the earlier load first keeps two tasks from writing into the same
                // ImageView.
                if (imagetaskA != null) {
                    imagetaskA.cancel(true);
                    imagetaskA = null;
                }

                mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                try {
                    imagetaskA = TVProMainActivity.taskThreadPool.submit(new ImageThread(UrlConstants.BASE_URL_IMAGE_TABLET + show.getTeaserURL(), mImageView, mContext, this, null));

                } catch (RejectedExecutionException e) {
                    e.printStackTrace();
                }

            }

                // In background mode the second image is hidden, and the info header and text take
                // the slot. The text is set only when the show has background text.
                if (hinterGrund) {
                    mImageView2.setVisibility(View.GONE);
                    detailContentHeader.setVisibility(View.VISIBLE);
                    detailContentInfo.setVisibility(View.VISIBLE);
                    imageInfoHolder.setVisibility(View.VISIBLE);
                    if (show.getShowHinterGrund() != null) {
                        // Each newline is doubled so single line breaks show as paragraph gaps in
                        // the justified view.
                        StringBuffer descriptionTextBuffer = new StringBuffer()
                                .append(show.getShowHinterGrund().replaceAll("\n",
                                        "\n\n"));

                        // Add description
                        detailContentInfo.setText(
                                descriptionTextBuffer.toString(), true);
                        detailContentInfo.setDrawingCacheEnabled(true);
                        detailContentInfo.setWrapEnabled(true);
                    }
                } else if ((show.getTvShowImages().isEmpty() || show.getMagazineBlock() == null) || hinterGrund) {


                    imageInfoHolder.setVisibility(View.GONE);
                }   else {

                            String imageURL = null;


                            if (show.getTvShowImages() != null && show.getMagazineBlock() != null && !hinterGrund) {
                                ArrayList<MagazineBlockImg> magazineImages = show
                                        .getMagazineBlock().getImages();

                                if (magazineImages != null
                                        && !magazineImages.isEmpty()) {


                                    // A show image qualifies when its server ID matches a
                                    // magazine-block image ID and its URL differs from the teaser,
                                    // ignoring case, so the same picture is not shown twice. break
                                    // exits only the inner loop, so a later matching show image
                                    // replaces imageURL and the colour.
                                    for (Image m : show.getTvShowImages()) {
                                        for (MagazineBlockImg mm : magazineImages) {
                                            if ((m.getImageServerID() == mm
                                                    .getImageID())
                                                    && !m.getImageURL()
                                                    .equalsIgnoreCase(
                                                            show.getTeaserURL())) {
                                                imageURL = m.getImageURL();

                                                // The block's dominant colour fills the image view
                                                // behind the picture while it loads;
                                                // Color.parseColor throws IllegalArgumentException
                                                // on a string it cannot parse.
                                                if (mm.getDomColor() != null)
                                                    mImageView2.setBackgroundColor(Color
                                                            .parseColor(mm
                                                                    .getDomColor()));
                                                break;
                                            }
                                        }
                                    }

                                }
                            }


                            // With no distinct match, the teaser URL is used again for the lower
                            // image.
                            if (imageURL == null
                                    && show.getTeaserURL() != null
                                    ) {

                                imageURL = show.getTeaserURL();

                            }


                            // When a second image is loading, the holder becomes transparent and
                            // the background-text views are hidden, so only the picture fills the
                            // slot.
                            if (imageURL != null  && !hinterGrund) {
                                if (imagetaskB != null) {
                                    imagetaskB.cancel(true);
                                    imagetaskB = null;
                                }

                                mImageView2
                                        .setScaleType(ImageView.ScaleType.CENTER_CROP);

                                try {
                                    imagetaskB = TVProMainActivity.taskThreadPool
                                            .submit(new ImageThread(
                                                    UrlConstants.BASE_URL_IMAGE_TABLET
                                                            + imageURL,
                                                    mImageView2, mContext, null, null));
                                } catch (RejectedExecutionException e) {
                                    e.printStackTrace();
                                }

                                imageInfoHolder.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                                imageInfoHolder.setVisibility(View.VISIBLE);
                                mImageView2.setVisibility(View.VISIBLE);
                                detailContentHeader.setVisibility(View.GONE);
                                detailContentInfo.setVisibility(View.GONE);
                            } else {
                                mImageView2.setVisibility(View.GONE);
                                imageInfoHolder.setVisibility(View.GONE);
                            }
                        }

                // Set at the end so a detach can undo everything started above.
                attached = true;

            }

        }

    @Override
    public void refreshDetached() {
        if (attached) {
            if (mImageView != null)
                mImageView.setImageDrawable(null);

            if (mImageView2 != null)
                mImageView2.setImageDrawable(null);

            if (imagetaskA != null) {
                imagetaskA.cancel(true);
                imagetaskA = null;
            }
            if (imagetaskB != null) {
                imagetaskB.cancel(true);
                imagetaskB = null;
            }

            attached = false;

        }
    }



    @Override
    public void refreshProgressDrawable() {
        // The colour check only works once the teaser has loaded; before that it returns without
        // change.
        Drawable d = mImageView.getDrawable();

        if (d == null) {
            return;
        }

        // Assumes the teaser is a BitmapDrawable, which provides the pixel to sample.
        Bitmap bmp = ((BitmapDrawable) d).getBitmap();

        if (bmp == null) {
            return;
        }

        // Samples the teaser bitmap at the progress bar's position. The position is mapped into
        // bitmap coordinates and kept inside the bitmap.
        int[] barPos = new int[2];
        int[] imgPos = new int[2];
        watchlistprogress.getLocationInWindow(barPos);
        mImageView.getLocationInWindow(imgPos);
        // The offset of the progress bar's top-left corner inside the image view is mapped to
        // bitmap coordinates. bitmapPoint returns null when no mapping exists.
        int[] point = bitmapPoint(mImageView, d, bmp, barPos[0] - imgPos[0], barPos[1] - imgPos[1]);
        if (point == null) {
            return;
        }
        // The point is clamped to the bitmap: on an 800 x 600 bitmap, (-5, 1200) becomes (0, 599).
        int px = Math.max(0, Math.min(bmp.getWidth() - 1, point[0]));
        int py = Math.max(0, Math.min(bmp.getHeight() - 1, point[1]));
        int pixel = bmp.getPixel(px, py);

        // Only a dark pixel changes anything, switching the bar and badge to their light variants.
        // A light pixel keeps whatever drawables are already set.
        if (isDarkBG(pixel)) {
            watchlistprogress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.parallax_custom_progressbar));
            watchlistprogress.refreshDrawableState();
            watchlistdrawable.setBackgroundResource(R.drawable.usertipp_drawable_white);
        }
    }

    /**
     * Fills the description columns, extra text and genre. getView, refrehsViews and
     * refreshAttached may each call it.
     */
    private void refreshDetails(final FragmentActivity activity, final TVShowBase show) {


        if (show.getShowDescription() != null) {
            // post defers the split to the view's message queue, so TextMeasure reads the column's
            // size after this call returns rather than during it.
            detailContentLeft.post(new Runnable() {
                @Override
                public void run() {

                    // Split the description
                    TextMeasure(show.getShowDescription(), detailContentLeft,
                            detailContentRight, activity);
                }
            });
        }

        String showExtraDescription = show.getShowExtraDescription();
        if (showExtraDescription != null) {
            contentExtra.setText(showExtraDescription);
            contentExtra.setTypeface(TypefaceUtil.getInstance(mContext).getGuardianTypeface());
            contentExtra.setVisibility(View.VISIBLE);
            ratingExtraHolder.setVisibility(View.VISIBLE);
        } else {
            contentExtra.setVisibility(View.GONE);
            // The shared rating/extra holder is hidden only when the rating grid is also hidden,
            // so a visible grid keeps its container.
            if(contentRating.getVisibility() == View.GONE) {
                ratingExtraHolder.setVisibility(View.GONE);
            }
        }

        if (show.getGenre() != null) {
            contentGenre.setText(show.getGenre());
            // The genre colour comes from MagazineFragment.textColor and is parsed on each call.
            contentGenre.setTextColor(Color
                    .parseColor(MagazineFragment.textColor));
            contentGenre.setVisibility(View.VISIBLE);
        } else {
            contentGenre.setVisibility(View.GONE);
        }
    }


    /**
     * Splits text between two justified columns by estimating how many characters fit in the first
     * one. The split is moved forward to a word, sentence or line boundary, and only the remainder
     * goes to the second column.
     */
    private void TextMeasure(String text, JustifyTextView textfield,
                               JustifyTextView textfield2, FragmentActivity activity) {


        // getLineSpacingExtra exists only from JELLY_BEAN on. Older versions use just the fixed 3
        // px gap per line.
        int space = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? (3 + (int) textfield
                .getLineSpacingExtra())
                : 3;
        int fieldheight = textfield.getHeight();
        int textsize = textfield.getLineHeight();
        // Example: a height of 300 px, a line height of 27 and no extra spacing give 300 / 30 = 10
        // lines. If 40 characters fit on the first line, about 400 characters go in the first
        // column.
        int numlines = fieldheight / (textsize + space);
        float textwidth = textfield.getWidth();
        Paint p = textfield.getPaint();
        // The characters-per-line figure is measured on the start of the text only, then
        // multiplied by the line count, so it is an estimate.
        int textlen = p.breakText(text, 0, text.length(), true, textwidth, null);
        textlen = textlen * numlines;
        String overflow = "";
        if (text.length() > textlen) {

            if ((!(text.charAt(textlen) == ' ')) || (!(text.charAt(textlen) == '\n'))) {
                // Scans forward from the estimate to the first space, period or newline. If none
                // exists, textlen keeps the estimated value and the cut falls mid-word.
                for (int i = textlen; i < text.length(); i++) {

                    if ((text.charAt(i) == ' ') || (text.charAt(i) == '.') || (text.charAt(i) == '\n')) {
                        textlen = i;
                        break;
                    }
                }
            }
            // The boundary character itself begins the second column's text, because the substring
            // starts at textlen.
            String text2 = text.substring(textlen, text.length());
            text = text.substring(0, textlen);

            // A short remainder stays in the first column
            if (text2.length() <= 10) {
                text = text + text2;
            } else {
                overflow = text2;
            }

        }

        // Both columns are always set, so a short text also clears any earlier overflow in the
        // right column.
        textfield.setText(text, true);
        textfield.setDrawingCacheEnabled(true);
        textfield.setWrapEnabled(true);
        textfield2.setText(overflow, true);
        textfield2.setDrawingCacheEnabled(true);
        textfield2.setWrapEnabled(true);


    }


}

/*
 * Builds and fills one magazine tile for a single TV show. getView inflates the layout once,
 * caches the child views in fields, fills the name, start time, tip badge, provider and duration
 * through initViews, and sets text colours and the click handler. refrehsViews fills the rating
 * grid and the teaser caption, and refreshAttached and refreshDetached load and release the two
 * images and the description texts. getView must run first, because every other method writes into
 * the views it caches. The attached flag pairs the attach and detach calls, and the two Future
 * fields let a pending image load be cancelled.
 */
package de.galvirix.tvproapp.tvpro.magazine;

import android.graphics.Bitmap;
import android.graphics.Color;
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

public class MagazineView36C extends MagazineView
{
    private FragmentActivity mContext;
    private TVShowBase show;
    private RelativeLayout imageInfoHolder;
    private JustifyTextView detailContentRight;
    private View dummySeparator;
    private JustifyTextView detailContentLeft;
    private TextView mainImageSummary;
    private TextView nameContent;
    private RelativeLayout convertView;
    private ImageView mImageView;
    private TextView contentExtra;
    private ImageView mImageView2;
    private TextView contentGenre;
    private JustifyTextView detailContentInfo;
    private TextView contentProvider;
    private TableLayout contentRating;
    private TextView contentDuration;
    private RelativeLayout watchContentHolder;
    private RelativeLayout contentProviderHolder;
    private RelativeLayout contentStartHolder;
    private WatchListProgressBar watchlistprogress;
    private ImageView watchlistdrawable;
    private ImageView contentTipp;
    private View ratingExtraHolder;
    private MagazineFragment frag;
    /**
     * Set by refreshAttached and cleared by refreshDetached, so each pair of calls loads and
     * releases the images once.
     */
    private boolean attached;
    private View rootView;
    /**
     * Becomes true after the first refreshAttached and is never cleared here, so the description
     * split and extras are computed at most once through that path.
     */
    private boolean detailRefreshed;
    /**
     * Marks the view tree as built, so getView hands back the same tile instead of inflating
     * again.
     */
    private boolean init;
    private TextView detailContentHeader;
    /**
     * Starts out true and is not reassigned in this class, so refreshAttached takes the
     * background-text branch.
     */
    private boolean hinterGrund = true;
    private TextView contentStart;
    /**
     * Pending loads of the teaser image (A) and the second image (B), kept so that reloading or
     * detaching can cancel them.
     */
    private Future<?> imagetaskA;
    private Future<?> imagetaskB;

    /**
     * Only stores its arguments; no views exist until getView is called.
     */
    public MagazineView36C (FragmentActivity act, TVShowBase s, MagazineFragment f){
        this.show = s;
        this.mContext = act;
        this.frag =f;
    }


    @Override
    public RelativeLayout getView() {


        // Later calls skip inflation and return the cached tile with whatever state earlier
        // refresh calls left in it.
        if (init ) {
            return convertView;

        }

        // Inflated with a null parent, so the root gets no layout params from the parent, and the
        // size is set further down.
        convertView = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.banner_3_6_c, null);
        rootView = convertView.findViewById(R.id.rootview);
        mImageView = (ImageView) convertView.findViewById(R.id.imageView);
        mainImageSummary =(TextView) convertView.findViewById(R.id.image_Summary);
        mImageView2 = (ImageView) convertView.findViewById(R.id.imageView2);
        nameContent = (TextView) convertView.findViewById(R.id.detail_name_current_content);
        dummySeparator = (View) convertView.findViewById(R.id.dummy_separator);

        detailContentLeft = (JustifyTextView) convertView.findViewById(R.id.detail_content_description_left);
        detailContentRight = (JustifyTextView) convertView.findViewById(R.id.detail_content_description_right);
        detailContentInfo = (JustifyTextView) convertView.findViewById(R.id.detail_content_info);
        detailContentHeader  = (TextView) convertView.findViewById(R.id.detail_content_info_header);
        imageInfoHolder = (RelativeLayout) convertView.findViewById(R.id.image_Info_holder);


        contentRating = (TableLayout) convertView.findViewById(R.id.content_rating_holder_grid);
        contentGenre  = (TextView) convertView.findViewById(R.id.detail_content_genre);
        contentExtra  = (TextView) convertView.findViewById(R.id.detail_extra_text);
        ratingExtraHolder = convertView.findViewById(R.id.content_rating_holder);

        contentProviderHolder = (RelativeLayout) convertView.findViewById(R.id.banner_content_provider_short_holder);
        contentStartHolder = (RelativeLayout) convertView.findViewById(R.id.banner_show_start_holder);
        contentStart = (TextView) convertView.findViewById(R.id.banner_show_start);
        contentProvider  = (TextView) convertView.findViewById(R.id.banner_content_provider_short);
        contentDuration  = (TextView) convertView.findViewById(R.id.banner_duration);
        contentTipp      = (ImageView) convertView.findViewById(R.id.banner_is_Pro_Tipp);
        watchContentHolder = (RelativeLayout) convertView.findViewById(R.id.content_user_tipps_holder);

        watchlistprogress = (WatchListProgressBar) convertView.findViewById(R.id.content_watchlist_progress);
        watchlistdrawable = (ImageView) convertView.findViewById(R.id.content_watchlist_badge);
        // Starts the watch-list bar with the magazine drawable; refreshProgressDrawable may later
        // swap it for one drawn for dark backgrounds.
        watchlistprogress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.watchlist_custom_progressbar_magazine));
        watchlistprogress.refreshDrawableState();

        initViews(mContext, show);
        refreshOrFetchDetails(show, mContext);
        // With no params yet, the tile is sized from the column width: at 100 px per column it
        // becomes 300 px wide and 600 px tall. Existing params are made square instead.
        ViewGroup.LayoutParams params = convertView.getLayoutParams();
                if (params != null ) {
                    params.height = params.width;
                    convertView.setLayoutParams(params);
                } else{
                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(3 * TVProMiscUtil.getColumnWidthInt(mContext), 6 * TVProMiscUtil.getColumnWidthInt(mContext));
                    convertView.setLayoutParams(params1);
                }

        if (show != null && show.getMagazineBlock() != null) {
            // When configureDomColor returns true, the name keeps its own colour and the other
            // texts and the separator turn black; otherwise all of them turn white.
            boolean cond = configureDomColor(show.getMagazineBlock(), rootView);

                    if(cond) {
                        nameContent.setTextColor(mContext.getResources().getColor(R.color.main_row_show_name));
                        detailContentLeft.setTextColor(mContext.getResources().getColor(android.R.color.black));
                        detailContentRight.setTextColor(mContext.getResources().getColor(android.R.color.black));
                        contentDuration.setTextColor(mContext.getResources().getColor(android.R.color.black));
                        dummySeparator.setBackgroundColor(mContext.getResources().getColor(android.R.color.black));
                    } else{
                        detailContentLeft.setTextColor(mContext.getResources().getColor(android.R.color.white));
                        detailContentRight.setTextColor(mContext.getResources().getColor(android.R.color.white));
                        nameContent.setTextColor(mContext.getResources().getColor(android.R.color.white));
                        contentDuration.setTextColor(mContext.getResources().getColor(android.R.color.white));
                        dummySeparator.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
                    }

        }

        if (show != null) {
            // Valid shows keep the layout's colours; only a show that fails the check gets the
            // dark expired background behind provider and start time.
            if (TVProDateTimeUtil.isShowValid(show)) {
            } else {
                contentProviderHolder.setBackgroundColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
                contentStartHolder.setBackgroundColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
            }

        }


        if (show != null) {
                // The show is stored as the tag and bound to the shared item click listener, so a
                // tap opens this show.
                convertView.setTag(show);
                convertView.setOnClickListener(super.getItemClickListener(show, frag));

        }


        // Set only at the end, so a tile that threw during setup would be inflated again on the
        // next call.
        init = true;
                return convertView;
     }

    @Override
    public void initViews(FragmentActivity act, TVShowBase show) {
            if (show != null ) {
                if (show.getShowName() != null) {
                    nameContent.setText(show.getShowName());
                }

                nameContent.setTypeface(TypefaceUtil.getInstance(act).getGuardianTypeface());
                // The watch-list bar appears only for a TVShowToday user tip with a positive
                // watch-list count; every other show hides the whole holder.
                if (show instanceof TVShowToday && ((TVShowToday) show).isUserTip() && ((TVShowToday)show).getWatchListCount() >0 && watchlistprogress!=null){

                    int progress = TVShowDetailFragment.calculateWatchListProgress((((TVShowToday)show).getWatchListCount()));

                    watchlistprogress.setProgress(progress);
                    watchContentHolder.setVisibility(View.VISIBLE);

                }else{
                    watchContentHolder.setVisibility(View.GONE);
                }

                // The status Date is used as the start time and shown as hours and minutes in the
                // device locale; without it the start label stays invisible but keeps its space.
                if (show.getShowStatus() != null) {
                    Date d= show.getShowStatus();
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());


                    if (d != null) {
                        contentStart.setText(sdf.format(d));

                    }

                } else{
                    contentStart.setVisibility(View.INVISIBLE);
                }



                if (show instanceof TVShowBase) {
                    // Pro tips show a badge, and a day tip within them gets the day-tip image
                    // instead of the list one.
                    if (show.isProTipp()) {
                        contentTipp.setVisibility(View.VISIBLE);
                        if (show.isTagesTipp()) {
                            contentTipp.setImageResource(R.drawable.tagestipp_pp);
                        } else {
                            contentTipp.setImageResource(R.drawable.protipp_listview);
                        }
                    } else {
                        contentTipp.setVisibility(View.GONE);
                    }
                }


                // Provider text is set only when the provider and its short name both exist;
                // otherwise the layout's text remains.
                if (show.getShowProvider() != null && contentProvider != null && show.getShowProvider().getStreamProviderShort() !=null) {
                    contentProvider.setText(show.getShowProvider().getStreamProviderShort());
                }



                // With a 90-minute show and millis of 3,600,000, minutestoString is 60 and (90 −
                // 60) × 100 / 90 = 33 > 0, so the remaining-time branch runs.
                if (show.getDuration() != 0 && show.getShowStatus() != null){
                    Date endTime = new Date(show.getShowStatus().getTime() + show.getDuration() * 60000);
                    Date now = new Date(System.currentTimeMillis());
                    long millis = TVProDateTimeUtil.getTimeDifference(endTime, now);
                    long duration = show.getDuration();
                    long minutestoString = millis/(1000 * 60);
                    if ((int)((duration -minutestoString)*100L/show.getDuration()) >0  && millis >0 ){


                        // Rounds the remaining minutes up, so 61.5 minutes is shown as 62 on the
                        // highlight background.
                        contentDuration.setText(String.format(mContext.getResources().getString(R.string.magazine_time_remaining), (int)Math.ceil(millis/(1000 * 60.0)) ));
                        contentDuration.setBackgroundColor(mContext.getResources().getColor(R.color.text_highlight));

                    }
                    else{
                        // Used when millis is not positive or the ratio drops to zero, for example
                        // millis of 90 minutes or more on a 90-minute show; it shows the full
                        // length, "90 min", on a transparent background.
                        contentDuration.setText(""+show.getDuration()+" min");
                        contentDuration.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                    }

                }

            }

    }

    @Override
    public void refrehsViews(FragmentActivity act, TVShowBase show, boolean needsDetailsRefresh) {
            boolean hasValues= false;
            if (show != null ) {


                // The grid is built first, but it is shown only if a rating above zero comes from
                // a server other than ID 1.
                if (!show.getRatings().isEmpty() ) {
                    RatingsViewHelper.getInstance().configureRatingGrid(act, show, contentRating, true);

                    for (Rating r : show.getRatings()) {
                        if (r.getRating() > 0 && r.getServerID() != 1) {
                            hasValues = true;
                            break;
                        }
                    }
                    if (hasValues) {
                        // contentRating itself has this ID, so the lookup returns the grid itself
                        // and toggles it.
                        contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.VISIBLE);

                    } else {
                        contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);
                    }

                }else{
                    contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);
                }



                // Callers decide whether the description and extras need redoing; refreshAttached
                // also does this on its own once.
                if (needsDetailsRefresh){
                    refreshDetails(mContext, show);
                }


                // The caption comes from the show image whose URL matches the teaser URL, ignoring
                // case. The first match with a non-empty description wins and ends the method.
                if (show.getTvShowImages() != null && !show.getTvShowImages().isEmpty() && show.getTeaserURL() != null){
                    for( Image img :  show.getTvShowImages()){
                        if (img.getImageURL().equalsIgnoreCase(show.getTeaserURL())){
                            if (img.getImageDescription() != null && !img.getImageDescription().isEmpty()) {
                                mainImageSummary.setText(img.getImageDescription());
                                mainImageSummary.setVisibility(View.VISIBLE);
                                return;
                            }

                        }

                    }
                }

            }

    }

    @Override
    public void refreshAttached() {
        if (!attached) {


            // The details run once, before the images, so the description split is posted as soon
            // as the tile is attached.
            if(!detailRefreshed) {
                refreshDetails(mContext, show);
                detailRefreshed = true;
            }


                if (show.getTeaserURL() != null) {

                    // Cancels any earlier teaser load before starting a new one, so two tasks
                    // never write into mImageView.
                    if(imagetaskA !=null){
                        imagetaskA.cancel(true);
                        imagetaskA = null;
                    }

                    mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    try {
                        // This tile is passed to the teaser task, unlike the second image's task,
                        // which gets null there. A saturated pool only logs the rejection and
                        // leaves the image empty.
                        imagetaskA = TVProMainActivity.taskThreadPool.submit(new ImageThread(UrlConstants.BASE_URL_IMAGE_TABLET + show.getTeaserURL(), mImageView, mContext, MagazineView36C.this, null));
                    } catch (RejectedExecutionException e) {
                        e.printStackTrace();
                    }
                }


            if (hinterGrund) {
                detailContentHeader.setVisibility(View.VISIBLE);
                detailContentInfo.setVisibility(View.VISIBLE);
                imageInfoHolder.setVisibility(View.VISIBLE);

                if (show.getShowHinterGrund() != null) {

                    // Each newline is doubled for paragraph spacing, so "a\nb" becomes "a\n\nb".
                    StringBuffer showText = new StringBuffer().append(show.getShowHinterGrund().replaceAll("\n", "\n\n"));

                    detailContentInfo.setText(showText.toString(), true);

                    detailContentInfo.setDrawingCacheEnabled(true);
                    detailContentInfo.setWrapEnabled(true);
                }else{
                    imageInfoHolder.setVisibility(View.VISIBLE);
                }


            }else{
                imageInfoHolder.setVisibility(View.VISIBLE);
            }

            // The second image must belong to the show's magazine block and differ from the
            // teaser, and that block image's colour fills the background.
            if (!show.getTvShowImages().isEmpty() && show.getMagazineBlock() != null) {
                ArrayList<MagazineBlockImg> imgs = show.getMagazineBlock().getImages();
                String url2 = null;
                if (imgs != null && !imgs.isEmpty()) {

                    for (Image img : show.getTvShowImages()) {
                        for (MagazineBlockImg img1 : imgs) {
                            // The break leaves only the inner loop, so a later matching show image
                            // replaces url2 and the background colour.
                            if (img.getImageServerID() == img1.getImageID()) {
                                if (!img.getImageURL().equalsIgnoreCase(show.getTeaserURL())) {
                                    url2 = img.getImageURL();
                                    if (img1.getDomColor() != null)
                                        mImageView2.setBackgroundColor(Color.parseColor(img1.getDomColor()));
                                    break;
                                }
                            }
                        }
                    }


                }
                // With no distinct block image, the teaser is reused for the second slot; with no
                // teaser either, the slot is hidden.
                if (url2 == null && show.getTeaserURL() != null){
                    url2 = show.getTeaserURL();
                }

                if (url2 != null) {

                    if(imagetaskB !=null){
                        imagetaskB.cancel(true);
                        imagetaskB = null;
                    }

                    mImageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    try {
                        imagetaskB = TVProMainActivity.taskThreadPool.submit(new ImageThread(UrlConstants.BASE_URL_IMAGE_TABLET + url2, mImageView2, mContext, null, null));
                    } catch (RejectedExecutionException e) {
                        e.printStackTrace();
                    }

                    mImageView2.setVisibility(View.VISIBLE);
                }else{
                    mImageView2.setVisibility(View.GONE);
                }

            } else{
                mImageView2.setVisibility(View.GONE);
            }


            // Set only after both loads are queued, so a second refreshAttached does nothing until
            // refreshDetached runs.
            attached = true;
        }
    }

    @Override
    public void refreshDetached() {
        // Clears both images and cancels their loads, then allows the next refreshAttached to load
        // them again.
        if(attached){
            if (mImageView != null)
                mImageView.setImageDrawable(null);
            if (mImageView2 != null)
                mImageView2.setImageDrawable(null);

            if(imagetaskA !=null){
                imagetaskA.cancel(true);
                imagetaskA = null;
            }
            if(imagetaskB !=null){
                imagetaskB.cancel(true);
                imagetaskB = null;
            }

            attached = false;
        }
    }

    @Override
    public void refreshProgressDrawable() {
        // Assumes the teaser is a BitmapDrawable; with no image or bitmap the bar keeps its
        // current drawable.
        Drawable image = (mImageView).getDrawable();
        if (image ==null)
            return;
        Bitmap bitmap = ((BitmapDrawable) (image)).getBitmap();
        if (bitmap == null)
            return;
        // The progress bar's position is mapped through the image matrix into bitmap coordinates to
        // sample the background under it. Positions outside the bitmap are not sampled.
        if (image.getIntrinsicWidth() <= 0 || image.getIntrinsicHeight() <= 0)
            return;
        // The bar's X/Y are relative to watchContentHolder, a sibling of mImageView in the same
        // FrameLayout, so the holder's offset is added first.
        int[] point = bitmapPoint(mImageView, image, bitmap,
                watchContentHolder.getX() + watchlistprogress.getX() - mImageView.getX(),
                watchContentHolder.getY() + watchlistprogress.getY() - mImageView.getY());
        // Stops when the point falls outside the bitmap, so getPixel never gets coordinates out of
        // range.
        if (point == null || point[0] < 0 || point[1] < 0 || point[0] >= bitmap.getWidth() || point[1] >= bitmap.getHeight())
            return;
        int pixel =  bitmap.getPixel(point[0], point[1]);
        boolean bool = isDarkBG(pixel);
        // Only switches to the dark-background drawable and white badge; nothing here switches
        // back if a later image is light.
        if (bool) {

            watchlistprogress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.parallax_custom_progressbar));
            watchlistprogress.refreshDrawableState();
            watchlistdrawable.setBackgroundResource(R.drawable.usertipp_drawable_white);
        }
    }

    /**
     * Fills the two description columns, the extra text and the genre, and hides each part that
     * the show lacks.
     */
    private void refreshDetails(final FragmentActivity act, final TVShowBase show) {
        if (show.getShowDescription() != null) {
            // Posted to the view's message queue so the split runs later, not during setup, when
            // the column sizes it measures may still be zero.
            detailContentLeft.post(new Runnable() {

                public void run() {
                    TextMeasure(show.getShowDescription(), detailContentLeft, detailContentRight, act);
                }
            });

        }

        String extra = show.getShowExtraDescription();
        if (extra != null) {

            contentExtra.setText(extra);
            contentExtra.setTypeface(TypefaceUtil.getInstance(mContext).getGuardianTypeface());
            contentExtra.setVisibility(View.VISIBLE);
            ratingExtraHolder.setVisibility(View.VISIBLE);
        } else {
            // The shared holder is hidden only when the rating grid is also gone, so its result
            // depends on refrehsViews having set the grid first.
            contentExtra.setVisibility(View.GONE);
            if (contentRating.getVisibility() == View.GONE)
                ratingExtraHolder.setVisibility(View.GONE);
        }

        // The genre colour is parsed from MagazineFragment.textColor as a colour string.
        if (show.getGenre() != null) {
            contentGenre.setText(show.getGenre());
            contentGenre.setTextColor(Color.parseColor(MagazineFragment.textColor));
            contentGenre.setVisibility(View.VISIBLE);
        } else {
            contentGenre.setVisibility(View.GONE);
        }
    }

    // Splits the text so that what fits into the left column stays there and the rest flows into the right one.
    private void TextMeasure(String text, JustifyTextView text1, JustifyTextView text2, FragmentActivity act) {

        // Each line is taken as its line height plus 3 px, plus the extra line spacing on API 16
        // and later.
        int date = 3;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            date += (int) text1.getLineSpacingExtra();
        }
        // With a 300 px column, 27 px line height and no extra spacing, 300 / (27 + 3) = 10 lines
        // fit.
        int normalLines = text1.getHeight() / (text1.getLineHeight() + date);
        // breakText gives how many characters of the text fit on one line; at 40 characters and 10
        // lines, the left column gets about 400.
        int length = text1.getPaint().breakText(text, 0, text.length(), true, text1.getWidth(), null) * normalLines;
        String second = "";

        if (text.length() > length) {
            String first = null;

            if (text.charAt(length) != ' ' || text.charAt(length) != '\n') {
                // Moves the cut forward to the next space, period or newline, so the left column
                // ends at a word boundary; with none found, the cut stays at the estimate.
                for (int i = length; i < text.length(); i++) {
                    if (text.charAt(i) == ' ' || text.charAt(i) == '.' || text.charAt(i) == '\n') {
                        length = i;
                        break;
                    }
                }
            }

            first = text.substring(0, length);
            second = text.substring(length, text.length());

            // A tail of ten characters or fewer is put back into the left column rather than
            // standing alone in the right one.
            if (second.length() <= 10) {
                first += second;
                second = "";
            }

            text = first;
        }

        // Text that fits whole stays in the left column, and the right column gets an empty
        // string.
        text1.setText(text, true);
        text1.setDrawingCacheEnabled(true);
        text1.setWrapEnabled(true);
        text2.setText(second, true);
        text2.setDrawingCacheEnabled(true);
        text2.setWrapEnabled(true);

    }

}

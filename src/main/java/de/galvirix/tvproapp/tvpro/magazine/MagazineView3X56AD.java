/*
 * Builds and fills a tall magazine tile that is three columns wide and five or six columns high,
 * with a teaser image, up to two extra block images, show texts, ratings, a watch-list progress
 * bar and an optional background-info panel. getView inflates and sizes the tile once, then fills
 * it through initViews and refreshOrFetchDetails. Images are only loaded between refreshAttached
 * and refreshDetached. The attached flag pairs those two calls, so each attach starts new image
 * tasks and each detach cancels them. Description and extra text are set once, through
 * refreshDetails, from refreshAttached or from refrehsViews.
 */
package de.galvirix.tvproapp.tvpro.magazine;

import android.content.res.Resources;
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

public class MagazineView3X56AD extends MagazineView {

	/**
	 * Show rendered by this tile; getView, refreshAttached and refreshProgressDrawable use it
	 * without a null check.
	 */
	private TVShowBase show;
	private FragmentActivity mContext;
	private MagazineFragment frag;
	/**
	 * Tile height counted in column widths, used only when the inflated view has no layout params;
	 * the factory passes 5 or 6.
	 */
	private int height;

	/**
	 * When true, refreshAttached shows the background-info panel if the show has background text.
	 */
	private boolean isHintergrund;

	// View elements
	private RelativeLayout convertView;
	/**
	 * Set at the end of the first getView so that later calls return the same inflated view.
	 */
	private boolean init;
	private View dummySeparator;

	private ImageView mImageView;
	/**
	 * True between refreshAttached and refreshDetached; it keeps image loads from being started
	 * twice.
	 */
	private boolean attached;
	private JustifyTextView detailContent;
	private JustifyTextView detailContentInfo;
	private TextView nameContent;
	private TextView contentExtra;
	private TextView summaryContent;
	private TableLayout contentRating;
	private TextView contentStart;
	private RelativeLayout watchContentHolder;
	private WatchListProgressBar watchlistprogress;
	private TextView contentProvider;
	private TextView contentDuration;
	private TextView contentGenre;
	private View detailContentInfoHolder;
	private View rootView;
	private View ratingExtraHolder;
	/**
	 * Set once the description has been filled from refreshAttached; unlike attached it is never
	 * reset, so the text is not rebuilt on re-attach.
	 */
	private boolean detailRefreshed;

	private ImageView mImageView3;

	private ImageView mImageView2;

	/**
	 * Pending load of the teaser into mImageView; nulled on detach so the next attach submits a
	 * new one.
	 */
	private Future<?> imagetask;

	private ImageView contentTipp;

	private ImageView watchlistdrawable;

	/**
	 * Pending load for mImageView3, stored by configureImageView.
	 */
	private Future<?> imagetaskC;

	/**
	 * Pending load for mImageView2, stored by configureImageView.
	 */
	private Future<?> imagetaskB;
	
	public MagazineView3X56AD(FragmentActivity context, TVShowBase aShow,
			MagazineFragment fragment, int height, boolean inHintergrund) {
		show = aShow;
		mContext = context;
		frag = fragment;
		this.height = height;
		isHintergrund = inHintergrund;
	}

	/**
	 * Paints the block's dominant colour as a background while the image loads, then falls back to
	 * the show teaser when the image has no URL. It cancels the given earlier task and submits an
	 * ImageThread. The new future is stored in imagetaskB or imagetaskC depending on which view is
	 * passed. With no URL at all, the view is hidden.
	 */
	private void configureImageView(Image image, MagazineBlockImg im, ImageView iv, Future<?> task) {
		String imageURL = image.getImageURL();
		if(im.getDomColor() != null){
			iv.setBackgroundColor(Color.parseColor(im.getDomColor()));
		}
		if(imageURL == null && show.getTeaserURL() != null){
			imageURL = show.getTeaserURL();
		}
		
		if(imageURL != null){
			if(task != null){
				task.cancel(true);
			}
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			try {
				Future<?> submitted = TVProMainActivity.taskThreadPool.submit(new ImageThread(UrlConstants.BASE_URL_IMAGE_TABLET + imageURL, iv, mContext, null, null));
				if (iv == mImageView2) {
					imagetaskB = submitted;
				} else {
					imagetaskC = submitted;
				}
			} catch (RejectedExecutionException ree) {
				ree.printStackTrace();
			}
			iv.setVisibility(View.VISIBLE);
		}else{
			iv.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public RelativeLayout getView() {
		// Everything below runs once; after that the cached convertView is returned unchanged.
		if (!init) {
			// Inflate the layout:
			convertView = (RelativeLayout) LayoutInflater.from(mContext).inflate(
					R.layout.banner_3_56_ad, null);

			mImageView = (ImageView) convertView.findViewById(R.id.imageView);
			mImageView2 = (ImageView) convertView.findViewById(R.id.imageView2);
			mImageView3 = (ImageView) convertView.findViewById(R.id.imageView3);
			rootView = convertView.findViewById(R.id.rootview);

			dummySeparator = convertView
					.findViewById(R.id.dummy_separator);

			nameContent = (TextView) convertView
					.findViewById(R.id.detail_name_current_content);
			detailContent = (JustifyTextView) convertView
					.findViewById(R.id.detail_content_description);
			detailContentInfo = (JustifyTextView) convertView
					.findViewById(R.id.detail_content_info);
			detailContentInfoHolder = convertView
					.findViewById(R.id.detail_content_info_holder);
			summaryContent = (TextView) convertView
					.findViewById(R.id.content_summary_text_title_original);
			contentRating = (TableLayout) convertView
					.findViewById(R.id.content_rating_holder_grid);
			contentExtra = (TextView) convertView
					.findViewById(R.id.detail_extra_text);
			ratingExtraHolder = convertView.findViewById(R.id.content_rating_holder);
			contentStart = (TextView) convertView
					.findViewById(R.id.banner_show_start);
			contentGenre = (TextView) convertView
			.findViewById(R.id.detail_content_genre);
			contentProvider = (TextView)convertView.findViewById(R.id.banner_content_provider_short);
			contentDuration = (TextView)convertView.findViewById(R.id.banner_duration);
			contentTipp = (ImageView)convertView.findViewById(R.id.banner_is_Pro_Tipp);
			
			watchContentHolder = (RelativeLayout) convertView
					.findViewById(R.id.content_user_tipps_holder);
			watchlistprogress = (WatchListProgressBar) convertView
					.findViewById(R.id.content_watchlist_progress);
			Resources res = mContext.getResources();
			Drawable progressDrawable = res
					.getDrawable(R.drawable.watchlist_custom_progressbar_magazine);
			watchlistprogress
					.setProgressDrawable(progressDrawable);
			watchlistdrawable = (ImageView) convertView.findViewById(R.id.content_watchlist_badge);
			
			// The default magazine progress drawable set here may later be replaced by
			// refreshProgressDrawable once the teaser bitmap is known.
			watchlistprogress.refreshDrawableState();
			
			initViews(mContext, show);

			refreshOrFetchDetails(show, mContext);
			
			// Resize the layout:
			ViewGroup.LayoutParams params = convertView.getLayoutParams();
			// A view inflated with a null parent normally has no layout params, so the else branch
			// sizes it. With a column width of 200 px and height 5, the tile is 600 px wide and
			// 1000 px high.
			if (params != null) {
				params.height = params.width;
				convertView.setLayoutParams(params);
			} else {
				int screenwidth = TVProMiscUtil.getColumnWidthInt(mContext);
				RelativeLayout.LayoutParams layoutParams = null;
				layoutParams = new RelativeLayout.LayoutParams(screenwidth * 3,
						screenwidth * height);
				convertView.setLayoutParams(layoutParams);
			}
			if(show != null && show.getMagazineBlock() != null){
				// A true result from configureDomColor leads to dark texts and separator, and
				// false leads to white ones.
				if(configureDomColor(show.getMagazineBlock(), rootView)){
					detailContent.setTextColor(mContext.getResources().getColor(android.R.color.black));
					nameContent.setTextColor(mContext.getResources().getColor(R.color.main_row_show_name));
					summaryContent.setTextColor(mContext.getResources().getColor(android.R.color.black));
					contentDuration.setTextColor(mContext.getResources().getColor(android.R.color.black));
					dummySeparator.setBackgroundColor(mContext.getResources().getColor(android.R.color.black));
				}
				else{
					detailContent.setTextColor(mContext.getResources().getColor(android.R.color.white));
					nameContent.setTextColor(mContext.getResources().getColor(android.R.color.white));
					summaryContent.setTextColor(mContext.getResources().getColor(android.R.color.white));
					contentDuration.setTextColor(mContext.getResources().getColor(android.R.color.white));
					dummySeparator.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
				}
			}
			
			// This runs after the colour branch above, so for an expired show the expired colour
			// wins over the duration colour set there.
			if (!TVProDateTimeUtil.isShowValid(show)) {
				contentProvider.setTextColor(mContext.getResources().getColor(
						R.color.magazine_show_expired_dark));
				contentDuration.setTextColor(mContext.getResources().getColor(
						R.color.magazine_show_expired_dark));
				contentStart.setBackgroundColor(mContext.getResources().getColor(
						R.color.magazine_show_expired_dark));
			}
			
			convertView.setTag(show);
			convertView.setOnClickListener(getItemClickListener(show, frag));
			init = true;
		}
		return convertView;
	}

	/**
	 * refresh the showcontent for the given side
	 * 
	 * @param show
	 *            content to fill with
	 * @param mActivity
	 *            context
	 */

	@Override
	public void initViews(FragmentActivity mActivity, TVShowBase show) {
		// Fills the texts that need no detail data: name, watch-list progress, start time, tip
		// badge, provider, remaining time and genre. A null show leaves the views untouched.
		if (show != null) {
			// Setting show text
			if (show.getShowName() != null) {
				nameContent.setText(show.getShowName());
			}
			nameContent.setTypeface(TypefaceUtil.getInstance(mActivity).getGuardianTypeface());
			if (show instanceof TVShowToday) {
				// The progress bar is shown only for today's shows that are user tips with at
				// least one watch-list entry; every other case hides the holder.
				if (((TVShowToday) show).isUserTip() && ((TVShowToday) show).getWatchListCount() > 0 && watchlistprogress != null) {
					int wlprogress = TVShowDetailFragment
							.calculateWatchListProgress(((TVShowToday) show).getWatchListCount());
					watchlistprogress.setProgress(wlprogress);
					watchContentHolder.setVisibility(View.VISIBLE);
				
				} else {
					watchContentHolder.setVisibility(View.GONE);
				}
			} else {
				watchContentHolder.setVisibility(View.GONE);
			}

			// The start time is printed as hours and minutes in the device locale; without one the
			// field is hidden but keeps its space.
			if (show.getShowStatus() != null) {
				Date d = show.getShowStatus();
				SimpleDateFormat smpl = new SimpleDateFormat("HH:mm", Locale
						.getDefault());
				if (d != null) {
					contentStart.setText(smpl.format(d));
				}
			}
			else{
				contentStart.setVisibility(View.INVISIBLE);
			}
			/* PRO Tipp icon **/
			if(show instanceof TVShowBase){
				if(show.isProTipp()){
					contentTipp.setVisibility(View.VISIBLE);
					if(show.isTagesTipp()){
						contentTipp.setImageResource(R.drawable.tagestipp_pp);
					}
					else{
						contentTipp.setImageResource(R.drawable.protipp_listview);
					}
				}
				else{
					contentTipp.setVisibility(View.GONE);	
				}
			}
			else{
				contentTipp.setVisibility(View.GONE);
			}
			
			if (show.getShowProvider() != null && contentProvider != null) {
				if(show.getShowProvider().getStreamProviderShort() != null){
					contentProvider.setText(show.getShowProvider()
							.getStreamProviderShort());
				}
			}
			// The code takes the end as start plus duration minutes and uses time as the
			// milliseconds from now until that end. For a 90-minute show with time = 1,800,000 ms,
			// diffProgress = (90 - 30) * 100 / 90 = 66, and the label shows 30 minutes remaining,
			// highlighted. Once time is zero or less, the plain length, "90 min", is shown on a
			// transparent background.
			if (show.getDuration() != 0 && show.getShowStatus() != null) {
				// Needs a start time as well as a duration. The start time plus the
				// duration in minutes gives the end time.
				Date date1 = new Date(show.getShowStatus().getTime()
						+ show.getDuration() * 60000);
				Date date2 = new Date(System.currentTimeMillis());
				long time = TVProDateTimeUtil.getTimeDifference(date1, date2);

				int diffProgress = (int) ((show.getDuration() - time / (60 * 1000L)) * 100L / show
						.getDuration());

				if (diffProgress > 0 && time > 0) {
					String timeRemaining = mContext.getResources().getString(
							R.string.magazine_time_remaining);
					contentDuration.setText(String.format(timeRemaining,
							(int) Math.ceil(time/ (60 * 1000.0))));
					contentDuration
							.setBackgroundColor(mContext.getResources().getColor(
									R.color.text_highlight));
				} else {
					contentDuration.setText(show.getDuration() + " min");
					contentDuration
							.setBackgroundColor(mContext.getResources().getColor(
									android.R.color.transparent));
				}
			}
			if (show.getGenre() != null) {
				contentGenre.setText(show.getGenre());
				contentGenre
						.setTextColor(Color.parseColor(MagazineFragment.textColor));
				contentGenre.setVisibility(View.VISIBLE);
			} else {
				contentGenre.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * refresh the showcontent for the given side
	 * 
	 * @param show
	 *            content to fill with
	 * @param mActivity
	 *            context
	 */
	@Override
	public void refrehsViews(FragmentActivity mActivity, TVShowBase show, boolean refreshAttached) {
		// Fills the summary and the rating grid. When refreshAttached is true it also fills
		// description and extra text through refreshDetails.
		if (show != null) {
			this.initializeSummaryText(show, summaryContent);

			/* Rating view and rating text view both together make ratings:*/
			if (!show.getRatings().isEmpty()) {

				boolean hasRating = false;
				RatingsViewHelper.getInstance().configureRatingGrid(mActivity, show, contentRating, true);
				// The grid is kept visible only if some rating is above zero and does not come
				// from server ID 1; a grid holding only such ratings is hidden even though it was
				// configured.
				for(Rating r : show.getRatings()){
					if(r.getRating() > 0 &&  r.getServerID() != 1){
						hasRating = true;
						break;
					}
				}
				if(hasRating){
					contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.VISIBLE);
				}
				else{
					contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);
				}
			} else {
				contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);
			}
			
			// This must come after the rating visibility is set, because refreshDetails hides the
			// shared holder only when the grid is already gone.
			if(refreshAttached){
				refreshDetails(show);
			}
			
		}
		
	}

	@Override
	public void refreshAttached() {
		// First attach after creation or after a detach: fill details once, start the teaser load,
		// and assign the matching block images.
		if(!attached){
			if(!detailRefreshed){
			refreshDetails(show);
			detailContent.setWrapEnabled(true);
			detailRefreshed = true;
			}
			
			// The imagetask == null check stops a second submit while a load is still referenced.
			if(show.getTeaserURL() != null && imagetask == null){
				mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				try {
					imagetask = TVProMainActivity.taskThreadPool.submit(new ImageThread(UrlConstants.BASE_URL_IMAGE_TABLET + show.getTeaserURL(), mImageView, mContext, null, null));
				} catch (RejectedExecutionException ree) {
					ree.printStackTrace();
				}
			}
			
			// The loop scans every show image against every block image and skips those whose IDs
			// differ or whose URL is the teaser. The first match goes to mImageView2, the second
			// to mImageView3, and any further matches are ignored. With no show images or no
			// block, both extra views are hidden.
			if(!show.getTvShowImages().isEmpty() && show.getMagazineBlock() != null){
				ArrayList<MagazineBlockImg> imgs = show.getMagazineBlock().getImages();
				if(imgs != null && !imgs.isEmpty()){
					int recentAdded = 0;
					for(Image image : show.getTvShowImages()){
						for(MagazineBlockImg im : imgs){
						 if(image.getImageServerID() != im.getImageID() ||
								 image.getImageURL().equalsIgnoreCase(show.getTeaserURL())){
							continue;
						 }
						 
						 recentAdded++;
						 if(recentAdded == 1){
							 configureImageView(image,im,mImageView2, imagetaskB);
						 }
						 else if(recentAdded == 2){
							 configureImageView(image,im,mImageView3, imagetaskC);
						 }
					 }
					}
				}
			}else{
				mImageView2.setVisibility(View.GONE);
				mImageView3.setVisibility(View.GONE);
			}
			
			attached = true;
		}
		
		// This panel runs on every refreshAttached call, not only the first. Doubling each line
		// break turns "a\nb" into "a\n\nb", so paragraphs get an empty line between them.
		if(isHintergrund){
			detailContentInfoHolder.setVisibility(View.VISIBLE);
			detailContentInfo.setVisibility(View.VISIBLE);
			if (show.getShowHinterGrund() != null) {
				StringBuffer strb = new StringBuffer(show.getShowHinterGrund()
						.replaceAll("\n", "\n\n"));
				detailContentInfo.setText(strb.toString(),true);
			   	detailContentInfo.setDrawingCacheEnabled(true);
			   	detailContentInfo.setWrapEnabled(true);
			} else {
				detailContentInfoHolder.setVisibility(View.GONE);
				detailContentInfo.setVisibility(View.GONE);
			}
		}else{
			detailContentInfoHolder.setVisibility(View.GONE);
			detailContentInfo.setVisibility(View.GONE);
		}
	}

	@Override
	public void refreshDetached() {
		// Frees the bitmaps and cancels the three image loads. Nulling the futures lets the next
		// refreshAttached start them again.
		if(attached){
		if (mImageView != null) {
			mImageView.setImageDrawable(null);
		} 
		if (mImageView2!= null) {
			mImageView2.setImageDrawable(null);
		}
		
		if(mImageView3 != null){
			mImageView3.setImageDrawable(null);
		}
		
		if(imagetask != null){
			imagetask.cancel(true);
			imagetask = null;
		}
		
		if(imagetaskB != null){
			imagetaskB.cancel(true);
			imagetaskB = null;
		}
		
		if(imagetaskC != null){
			imagetaskC.cancel(true);
			imagetaskC = null;
		}
		attached = false;
		}
	}

	/**
	 * Refresh WatchlistProgresbar drawable after image set finished
	 */
	@Override
	public void refreshProgressDrawable() {
		// Reads the teaser bitmap at the progress bar's x/y position. A dark pixel there swaps in
		// the parallax progress drawable and a white badge background. Nothing happens while no
		// image is set, and the change is never reverted.
		Drawable drawable = mImageView.getDrawable();
		if (drawable == null) {
			return;
		}
		final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		if (bitmap == null) {
			return;
		}

		if (isDarkBG(bitmap.getPixel((int) watchlistprogress.getX(),
				(int) watchlistprogress.getY()))) {
			Resources res = mContext.getResources();
			Drawable progressDrawable = res
					.getDrawable(R.drawable.parallax_custom_progressbar);
			watchlistprogress
					.setProgressDrawable(progressDrawable);
			watchlistprogress.refreshDrawableState();
			watchlistdrawable.setBackgroundResource(R.drawable.usertipp_drawable_white);
		}
	}
	
	
	/**
	 * Refresh detail views based on the show
	 * @param show object
	 */
	private void refreshDetails(TVShowBase show){

		// Setting description text
		if (show.getShowDescription() != null) {
			// Line breaks are doubled as in the background text, so paragraphs are set apart.
			StringBuffer strb = new StringBuffer(show.getShowDescription()
					.replaceAll("\n", "\n\n"));
			detailContent.setText(strb.toString(),true);
		   	detailContent.setDrawingCacheEnabled(true);
		}

		// Setting extra text
		String extraText = show.getShowExtraDescription();
		if (extraText != null) {
			contentExtra.setText(extraText);
			contentExtra.setTypeface(TypefaceUtil
					.getInstance(mContext).getGuardianTypeface());
			contentExtra.setVisibility(View.VISIBLE);
			ratingExtraHolder.setVisibility(View.VISIBLE);
		} else {
			contentExtra.setVisibility(View.GONE);
			// The rating and extra holder is hidden only when both the extra text and the rating
			// grid are absent.
			if(contentRating.getVisibility() == View.GONE){
				ratingExtraHolder.setVisibility(View.GONE);
			}
		}
	}

}

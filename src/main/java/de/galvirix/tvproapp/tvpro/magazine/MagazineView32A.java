/*
 * Builds and maintains one magazine tile, three columns wide and two rows high, for a single show.
 * getView inflates the layout once, looks up its child views, fills them through initViews and
 * sizes the tile; later calls return the same cached view. Attachment state drives the heavier
 * work: refreshAttached fills the description columns on the first attach and submits a teaser
 * image load to a shared thread pool, while refreshDetached clears the image and cancels that
 * load. refreshProgressDrawable samples the loaded image to pick watch-list colours, and
 * refrehsViews rebuilds the rating grid and, on request, the details.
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
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Magazine Fragment Element Type 3/2-A
 */
public class MagazineView32A extends MagazineView {

	/**
	 * Inflated root, created once in getView and returned unchanged on every later call once init
	 * is set.
	 */
	private RelativeLayout convertView;
	
	/* TableView elements */
	private TextView contentProvider;
	private TextView contentStart;
	private ImageView contentTipp;
	private TextView nameContent;
	private TextView contentExtra;
	private TextView contentGenre;
	private TextView contentDuration;
	private RelativeLayout watchContentHolder;
	private WatchListProgressBar watchlistprogress;
	private ImageView watchlistdrawable;
	private TableLayout contentRating;
	private RelativeLayout contentProviderHolder, contentStartHolder;
	/**
	 * Makes refreshAttached run refreshDetails only on the first attach, not on every reattach.
	 */
	private boolean detailRefreshed;
	
	private View ratingExtraHolder;
	
	
	
	private JustifyTextView detailContentLeft;
	private JustifyTextView detailContentRight;
	
	/**
	 * refreshAttached acts only while this is false and refreshDetached only while it is true, so
	 * repeated calls of the same kind do nothing.
	 */
	private boolean attached;
	
	private boolean init;
	
	private TVShowBase show; 
	private FragmentActivity mContext;
	private View rootView;
	
	private ImageView mImageView;
	
	/**
	 * Pending teaser load; it is cancelled and cleared before each new submit and on detach, so
	 * this tile has at most one load in flight.
	 */
	private Future<?> imagetaskA;
	
	private MagazineFragment frag;
	
	/**
	 * Only stores the arguments; the view fields stay null until getView runs, so the other
	 * methods expect getView to have been called first.
	 */
	public MagazineView32A(FragmentActivity context, TVShowBase show, MagazineFragment frag) {
		this.show = show;
		this.mContext = context;
		this.frag = frag;
	}

	@Override
	public RelativeLayout getView(){
		
		if (init)
			return convertView;

		// Inflated without a parent, so the root normally has no layout params yet and the else
		// branch below gives it its size.
		convertView = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.banner_3_2_a, null);
		
		rootView =  convertView.findViewById(R.id.content_root);
		
		mImageView = (ImageView) convertView.findViewById(R.id.imageView);
		
		nameContent = (TextView) convertView.findViewById(R.id.detail_name_current_content);
	
		detailContentLeft = (JustifyTextView) convertView.findViewById(R.id.detail_content_description_left);
		detailContentRight = (JustifyTextView) convertView.findViewById(R.id.detail_content_description_right);
		
		contentRating = (TableLayout) convertView.findViewById(R.id.content_rating_holder_grid);
		contentGenre = (TextView) convertView.findViewById(R.id.detail_content_genre);
		contentExtra = (TextView) convertView.findViewById(R.id.detail_extra_text);
		
		ratingExtraHolder = (View) convertView.findViewById(R.id.content_rating_holder);
		
		contentProviderHolder = (RelativeLayout) convertView.findViewById(R.id.banner_content_provider_short_holder);
		contentStartHolder = (RelativeLayout)convertView.findViewById(R.id.banner_show_start_holder);
		
		contentStart = (TextView) convertView.findViewById(R.id.banner_show_start);
		contentProvider = (TextView) convertView.findViewById(R.id.banner_content_provider_short);
		
		contentDuration = (TextView) convertView.findViewById(R.id.banner_duration);
		
		contentTipp = (ImageView) convertView.findViewById(R.id.banner_is_Pro_Tipp);
		
		watchContentHolder = (RelativeLayout) convertView.findViewById(R.id.content_user_tipps_holder);
		
		watchlistprogress = (WatchListProgressBar) convertView.findViewById(R.id.content_watchlist_progress);
		watchlistdrawable = (ImageView) convertView.findViewById(R.id.content_watchlist_badge);
		
		// Default progress drawable; recolorProgress may later replace it with the light variant.
		watchlistprogress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.watchlist_custom_progressbar_magazine));
		watchlistprogress.refreshDrawableState();
		
		initViews(mContext, show);
		
		refreshOrFetchDetails(show, mContext);
		

		ViewGroup.LayoutParams params = convertView.getLayoutParams();
		
		if (params != null) {
			
			// Existing params are made square by copying the width into the height.
			params.height = params.width;
			
			convertView.setLayoutParams(params);
			
		} else {
			
			// Three column widths by two, e.g. a column width of 100 px gives a 300 x 200 px tile.
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					TVProMiscUtil.getColumnWidthInt(mContext) * 3, 
					TVProMiscUtil.getColumnWidthInt(mContext) * 2);
			
			convertView.setLayoutParams(rlp);
			
		}
		
		if (show != null && show.getMagazineBlock() != null) {

			configureDomColor(show.getMagazineBlock(),rootView);
			
			// With a magazine block both description columns get white text after the root is
			// coloured from that block.
			detailContentLeft.setTextColor(mContext.getResources().getColor(android.R.color.white));
			detailContentRight.setTextColor(mContext.getResources().getColor(android.R.color.white));
		}
		
		if (!TVProDateTimeUtil.isShowValid(show)) {
			
			// Shows that fail the validity check get dark backgrounds on both the provider and
			// start-time labels.
			contentProviderHolder.setBackgroundColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
			contentStartHolder.setBackgroundColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));

		}
		
		convertView.setTag(show);
		
		convertView.setOnClickListener(getItemClickListener(show, frag));
		
		// Set only after all setup, so a second getView call skips inflation and listener wiring.
		init = true;
		
		return convertView;
	}
	
	@Override
	public void initViews(FragmentActivity mContext, TVShowBase show) {
		
		// A null show leaves every label as inflated.
		if (show == null)
			return;
		
		if (show.getShowName() != null) {
			
			nameContent.setText(show.getShowName());
			
		}
		
		nameContent.setTypeface(TypefaceUtil.getInstance(mContext).getGuardianTypeface());

		// watchlist badge only for user tips that are on at least one watchlist
		if (show instanceof TVShowToday && (((TVShowToday)show).isUserTip())) {
			int watchlistCount = ((TVShowToday)show).getWatchListCount();

			if (watchlistCount > 0) {
				if (watchlistprogress != null) {
					
					// The watch-list count is turned into a progress value by the detail
					// fragment's helper, so both screens share one scale.
					int progress = TVShowDetailFragment.calculateWatchListProgress(watchlistCount);
					
					watchlistprogress.setProgress(progress);
					
					watchContentHolder.setVisibility(View.VISIBLE);
				} else {
					watchContentHolder.setVisibility(View.GONE);
				}
			} else {
				watchContentHolder.setVisibility(View.GONE);
			}
		} else {
			watchContentHolder.setVisibility(View.GONE);
		}
		
		if (show.getShowStatus() != null) {
			Date show_date = show.getShowStatus();		
			// Start time as hours and minutes, e.g. 20:15; with no status the label is made
			// INVISIBLE, so it still keeps its space in the layout.
			SimpleDateFormat sdf_show = new SimpleDateFormat("HH:mm", Locale.getDefault());

			if (show_date != null) {
				contentStart.setText(sdf_show.format(show_date));
			}
		} else {
			contentStart.setVisibility(View.INVISIBLE);
		}
		
		if (show instanceof TVShowBase && show.isProTipp()) {
			contentTipp.setVisibility(View.VISIBLE);
			// A day tip takes the day-tip icon; any other pro tip gets the regular pro-tip icon.
			if (show.isTagesTipp()) {
				contentTipp.setImageResource(R.drawable.tagestipp_pp);
			} else {
				contentTipp.setImageResource(R.drawable.protipp_listview);
			}
		} else {
			contentTipp.setVisibility(View.GONE);
		}
		
		if (show.getShowProvider() != null && contentProvider != null && show.getShowProvider().getStreamProviderShort() != null) {
			
			contentProvider.setText(show.getShowProvider().getStreamProviderShort());
		}
		
		// Worked case: duration 90 and getTimeDifference returning 3,600,000 ms gives
		// currentDuration (90 - 60) * 100 = 3000 and currentDurationProz 3000 / 90 = 33, so the
		// highlighted remaining-time text shows 60. A zero or negative difference gives 0 and the
		// plain "90 min" label on a transparent background.
		if (show.getDuration() != 0 && show.getShowStatus() != null) {

			// Duration is in minutes, hence the factor of 60000 to reach milliseconds before
			// adding it to the start.
			Date endTime = new Date(show.getShowStatus().getTime() + show.getDuration() * 60000);
			Date currentTime = new Date(System.currentTimeMillis());
			
		    long timeDiference = TVProDateTimeUtil.getTimeDifference(endTime, currentTime);
		    
		    int currentDuration = (timeDiference > 0)? (show.getDuration() - (int)(timeDiference/(60*1000))) * 100 : 0;
		    
	        // Integer division truncates, so a share under one percent counts as 0 and falls back
	        // to the plain duration label.
	        int currentDurationProz = (int)(currentDuration / show.getDuration());
		    
	        
			if (currentDurationProz > 0 && timeDiference > 0) {

				// The millisecond difference is divided as a double before ceil, so the displayed
				// minutes are rounded up to whole minutes.
				contentDuration.setText(String.format(this.mContext.getResources().getString(R.string.magazine_time_remaining), (int)Math.ceil(timeDiference/(60*1000.0))));
				contentDuration.setBackgroundColor(this.mContext.getResources().getColor(R.color.text_highlight));
				
			} else {
				
				contentDuration.setText(show.getDuration() + " min");
				contentDuration.setBackgroundColor(this.mContext.getResources().getColor(android.R.color.transparent));
				
			}
		}
		
	}

	@Override
	public void refrehsViews(FragmentActivity mContext, TVShowBase show,
			boolean redrawDetails) {
		
		if (show == null)
			return;
		
		// getRatings must not return null; an empty list hides the grid.
		if (!show.getRatings().isEmpty()) {

			TableLayout contentRatingGrid = contentRating;

			RatingsViewHelper.getInstance().configureRatingGrid(mContext, show, contentRatingGrid, true);

			boolean userRatingAvaliable = false;

			Iterator<Rating> ratingsIt = show.getRatings().iterator();

			while(ratingsIt.hasNext()){

				Rating rating = ratingsIt.next();

				// The grid is shown only if some rating has a value above zero and a server ID
				// other than 1; the loop stops at the first match.
				if (rating.getRating() > 0 && rating.getServerID() != 1) {
					userRatingAvaliable = true;
					break;
				}

			}

			if (userRatingAvaliable) { 	
				// findViewById on a view also matches the view itself, so this toggles
				// contentRating directly.
				this.contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.VISIBLE);
			} else {
				this.contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);
			}

		} else {
			this.contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);
		}


		// Details are redrawn only on request; refreshDetails hides the shared rating/extra holder
		// only when this grid is already GONE, so this method should run first.
		if (redrawDetails) {
			refreshDetails(this.mContext,show);
		}
	}

	@Override
	public void refreshAttached() {
		if (!attached) {
			if (!detailRefreshed) {
				refreshDetails(mContext, show);	
				detailRefreshed = true;
			}			

			if (show.getTeaserURL() != null) {

				if (imagetaskA != null) {
					imagetaskA.cancel(true);
					imagetaskA = null;
				}
				
				// Scale type is set before the load so the image is centre-cropped when it
				// arrives.
				mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				try {
					// The image path is appended to the tablet base URL, and this tile is passed
					// along with the target view.
					imagetaskA = TVProMainActivity.taskThreadPool.submit(new ImageThread(UrlConstants.BASE_URL_IMAGE_TABLET + show.getTeaserURL(), mImageView, mContext,this,null));
				} catch (RejectedExecutionException ree){
					// A rejected submit leaves imagetaskA null and no image, and attached is still
					// set, so no new load is tried until the tile is detached and reattached.
					ree.printStackTrace();
				}
				
			}

			attached = true;
		}
	}

	@Override
	public void refreshDetached() {
		if (attached) {
			// Dropping the drawable releases this view's hold on the bitmap while the tile is off
			// screen.
			if (mImageView != null)
				mImageView.setImageDrawable(null);
			
			if (imagetaskA != null) {
				imagetaskA.cancel(true);
				imagetaskA = null;
			}
			
			attached = false;
		}
	}
	
	
	@Override
	public void refreshProgressDrawable() {

		Bitmap bitmap = null;

		// No image yet means there is nothing to sample, so the current colours stay.
		Drawable drawable = mImageView.getDrawable();
		if (drawable == null) {
			return;
		}

		// The cast assumes the loaded image is a BitmapDrawable.
		bitmap = ((BitmapDrawable) drawable).getBitmap();

		if (bitmap == null) {
			return;	
		}

		// Samples the centre pixel, e.g. (200, 150) for a 400 x 300 bitmap.
		int pixel = bitmap.getPixel(bitmap.getWidth()/2, bitmap.getHeight()/2);
		
		boolean isDark = MagazineView.isDarkBG(pixel);
		
		// a dark image centre gets the light progress drawable and badge
		if (isDark) {
			// Only ever switches to the light variant; nothing in this class switches back.
			recolorProgress();
		}

	}
	
	private void recolorProgress() {
		watchlistprogress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.parallax_custom_progressbar));
		watchlistprogress.refreshDrawableState();
		watchlistdrawable.setBackgroundResource(R.drawable.usertipp_drawable_white);
	}
	
	private void refreshDetails(final FragmentActivity context, final TVShowBase show) {

		if (show.getShowDescription() != null) {
			// Posted to the view's queue so the measurement runs after layout, when TextMeasure
			// can read real widths and heights instead of zero.
			detailContentLeft.post(new Runnable() {
				@Override
				public void run() {
					TextMeasure(show.getShowDescription(), detailContentLeft, detailContentRight, context);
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
			contentExtra.setVisibility(View.GONE);
			// Without extra text, the shared holder is hidden only if the rating grid is already
			// GONE as well.
			if (contentRating.getVisibility() == View.GONE) 
				ratingExtraHolder.setVisibility(View.GONE);
		}
		
		if (show.getGenre() != null) {
			contentGenre.setText(show.getGenre());
			
			// Color.parseColor throws IllegalArgumentException if the shared text colour string
			// cannot be parsed.
			contentGenre.setTextColor(Color.parseColor(MagazineFragment.textColor));
			contentGenre.setVisibility(View.VISIBLE);
		} else {
			contentGenre.setVisibility(View.GONE);
		}

	}

	// splits the description over the left and right column
	private void TextMeasure(String show_description, JustifyTextView txt, JustifyTextView txt2, FragmentActivity context)
	{
		String show_description1 = show_description;
		String show_description2 = "";

		int posCharDivider = 0;
		
		// Extra spacing per line: the view's own line-spacing extra plus 3 on Jelly Bean and
		// later, a fixed 4 before that.
		int lsEx = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			lsEx = (int)txt.getLineSpacingExtra();
			lsEx += 3;
		} else {
			lsEx += 4;			
		}
		
		
		// Whole lines fitting the left column, e.g. height 300 / (line height 27 + 3) = 10 lines.
		int linesCount = txt.getHeight() / (txt.getLineHeight() + lsEx);
		
		// Counts how many leading characters fit across one line of the column width, e.g. 45,
		// giving 450 characters per column.
		int charsPerLine = txt.getPaint().breakText(show_description1, 0, show_description.length(), true, txt.getWidth(), null);

		int charsPerColumn = linesCount * charsPerLine;

		// A description that fits stays whole in the left column and the right column gets the
		// empty string.
		if (show_description.length() > charsPerColumn) {

			if (show_description.charAt(charsPerColumn) != ' ' || show_description.charAt(charsPerColumn) != '\n') {
				//wir sind mitten im Wort beginnen den text schoen zu machen
				posCharDivider = charsPerColumn;
				// The cut moves forward from charsPerColumn to the first space or period; if none
				// follows, it stays at charsPerColumn.
				for (int i = charsPerColumn; i < show_description.length(); i++) {
					if (show_description.charAt(i) == ' ' || show_description.charAt(i) == '.') {
						posCharDivider = i;
						break;
					}
					if (show_description.charAt(charsPerColumn) == '\n') {
						posCharDivider = i;
						break;
					}
				}
			} else {
				posCharDivider = charsPerColumn;
			}

			// The character at the cut, such as the space, starts the right column rather than
			// ending the left one.
			show_description1 = show_description.substring(0, posCharDivider);
			
			show_description2 = show_description.substring(posCharDivider, show_description.length());
			
			// A remainder of 10 characters or fewer, e.g. a trailing "usw." is appended to the
			// left column so the right one is left empty instead of holding a stub.
			if (show_description2.length() <= 10) {
				show_description1 += show_description2;
				
				show_description2 = "";
			}

		}

		txt.setText(show_description1,true);
		
		// enable cache 
		txt.setDrawingCacheEnabled(true);
        // Specifies whether to wrap words on the view's bounds or at arbitrary character boundaries.
		// else stretch words to fill the line
        txt.setWrapEnabled(true);
        
        
		txt2.setText(show_description2,true);
		
		// enable cache 
		txt2.setDrawingCacheEnabled(true);
        // Specifies whether to wrap words on the view's bounds or at arbitrary character boundaries.
		// else stretch words to fill the line
        txt2.setWrapEnabled(true);
        
	}
	
}

/*
 * Builds the magazine tile for one show at one column wide and four columns high. Beside the
 * fields of the two-column tile it also shows the justified show description, a watch-list
 * progress bar for user tips, and darker label backgrounds once the show is no longer valid.
 * getView inflates and fills the layout once and then returns the cached view. refreshDetails
 * writes the description and the extra text; it runs on the first attach and again whenever
 * refrehsViews is called in detail mode. refreshAttached and refreshDetached start and cancel the
 * teaser image load, guarded by the attached flag. refreshProgressDrawable can then switch the
 * progress bar and badge to light artwork when the loaded image is dark behind them.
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

public class MagazineView14A extends MagazineView {


	private TVShowBase show;
	private FragmentActivity mContext;
	private MagazineFragment frag;

	private RelativeLayout convertView;

	private boolean init;
	private TextView nameContent;
	private JustifyTextView detailContent;
	private ImageView mImageView;
	private TableLayout contentRating;
	private TextView contentExtra;
	/**
	 * Set after the first attach has filled the description, so later attaches skip that work.
	 */
	private boolean detailRefreshed;

	private View ratingExtraHolder;

	private TextView contentGenre;
	private TextView contentStart;
	private TextView contentProvider;
	private TextView contentDuration;
	private ImageView contentTipp;

	private RelativeLayout contentProviderHolder;
	private RelativeLayout contentStartHolder;
	private WatchListProgressBar watchlistprogress;
	private RelativeLayout watchContentHolder;
	private ImageView watchlistdrawable;


	private boolean attached;
	private Future<?> imagetask;

	public MagazineView14A(FragmentActivity activity, TVShowBase base, MagazineFragment fragment) {
		this.show = base;
		this.mContext = activity;
		this.frag = fragment;

	}

	@Override
	public RelativeLayout getView() {

		if (init)
			return convertView;


		convertView = (RelativeLayout) LayoutInflater
				.from(mContext)
				.inflate(R.layout.banner_1_4_a, null);
		mImageView = (ImageView) convertView.findViewById(R.id.imageView);


		nameContent = (TextView) convertView
				.findViewById(R.id.detail_name_current_content);
		detailContent = (JustifyTextView) convertView
				.findViewById(R.id.detail_content_description);
		contentRating = (TableLayout) convertView
				.findViewById(R.id.content_rating_holder_grid);
		contentExtra = (TextView) convertView
				.findViewById(R.id.detail_extra_text);
		ratingExtraHolder = convertView.findViewById(R.id.content_rating_holder);
		contentStart = (TextView) convertView
				.findViewById(R.id.banner_show_start);
		contentProvider = (TextView) convertView
				.findViewById(R.id.banner_content_provider_short);
		contentProviderHolder = (RelativeLayout) convertView.findViewById(R.id.banner_content_provider_short_holder);
		contentStartHolder = (RelativeLayout) convertView.findViewById(R.id.banner_show_start_holder);
		contentGenre = (TextView) convertView
				.findViewById(R.id.detail_content_genre);
		contentDuration = (TextView) convertView
				.findViewById(R.id.banner_duration);
		contentTipp = (ImageView) convertView
				.findViewById(R.id.banner_is_Pro_Tipp);
		watchContentHolder = (RelativeLayout) convertView.findViewById(R.id.content_user_tipps_holder);
		watchlistprogress = (WatchListProgressBar) convertView.findViewById(R.id.content_watchlist_progress);
		watchlistdrawable = (ImageView)convertView.findViewById(R.id.content_watchlist_badge);

		// The default progress artwork is applied before initViews sets the progress value.
		// refreshProgressDrawable may later replace it.
		Drawable progressStandard = mContext.getResources().getDrawable(R.drawable.watchlist_custom_progressbar_magazine);
		watchlistprogress.setProgressDrawable(progressStandard);
		watchlistprogress.refreshDrawableState();

		initViews(mContext, show);
		refreshOrFetchDetails(show, mContext);
		ViewGroup.LayoutParams params = convertView.getLayoutParams();

		if (params != null) {
			params.height = params.width;
			convertView.setLayoutParams(params);
		} else {
			// If no params exist, the tile is sized to one column wide and four columns high; for
			// a 250 px column that is 250 by 1000.
			params = new RelativeLayout.LayoutParams(
					TVProMiscUtil.getColumnWidthInt(mContext),
					TVProMiscUtil.getColumnWidthInt(mContext) * 4);
			convertView.setLayoutParams(params);
		}

		// Marks shows that isShowValid rejects by giving the provider and start labels the darker
		// expired colour. This is done once at build time, and nothing shown here resets that
		// colour.
		if(!TVProDateTimeUtil.isShowValid(show)) {
			contentProviderHolder.setBackgroundColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
			contentStartHolder.setBackgroundColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
		}

		convertView.setTag(show);
		convertView.setOnClickListener(getItemClickListener(show, frag));


		init = true;
		return convertView;
	}

	@Override
	public void initViews(FragmentActivity mContext, TVShowBase show) {
		if (show == null)
			return;

		if (show.getShowName() != null) {
			nameContent.setText(show.getShowName());
		}
		nameContent.setTypeface(TypefaceUtil.getInstance(mContext)
				.getGuardianTypeface());

		//UserTipps
		if (show instanceof TVShowToday) {
			// Only TVShowToday carries user-tip and watch-list data. The bar is shown only for a
			// user tip with a watch-list count above zero, and its value comes from the same
			// calculation the detail screen uses.
			TVShowToday coastShow = (TVShowToday)show;
			if( coastShow.isUserTip()&& coastShow.getWatchListCount() > 0 && watchlistprogress != null) {

				int progress = TVShowDetailFragment.calculateWatchListProgress(coastShow.getWatchListCount());
				watchlistprogress.setProgress(progress);
				watchContentHolder.setVisibility(View.VISIBLE);
			} else {
				watchContentHolder.setVisibility(View.GONE);
			}
		} else {
			watchContentHolder.setVisibility(View.GONE);
		}

		// Content showStart
		if (show.getShowStatus() != null) {
			Date contentStartTime = show.getShowStatus();
			SimpleDateFormat formater = new SimpleDateFormat("HH:mm", Locale.getDefault());
			if (contentStartTime != null)
				contentStart.setText(formater.format(contentStartTime));
		} else {
			contentStart.setVisibility(View.INVISIBLE);

		}

		if (show instanceof TVShowBase && show.isProTipp()) {
			contentTipp.setVisibility(View.VISIBLE);
			if (show.isTagesTipp()) {
				contentTipp.setImageResource(R.drawable.tagestipp_pp);
			} else {
				contentTipp.setImageResource(R.drawable.protipp_listview);
			}
		} else {
			contentTipp.setVisibility(View.GONE);
		}

		if (show.getShowProvider() != null && contentProvider != null) {
			if (show.getShowProvider().getStreamProviderShort() != null) {
				contentProvider.setText(show.getShowProvider()
						.getStreamProviderShort());
			}
		}

		// The remaining-time logic is the same as in the two-column tile. For example, a 60 minute
		// show with remaining at 900,000 ms gives elapsedMin 45, percentage 75 and a label of 15
		// minutes left.
		if (show.getDuration() != 0 && show.getShowStatus() != null) {
			long current = System.currentTimeMillis();
			long showEnd = show.getShowStatus().getTime()
					+ show.getDuration() * 60 * 1000;

			Date endDate = new Date(showEnd);
			Date currentDate = new Date(current);
			long remaining = TVProDateTimeUtil.getTimeDifference(endDate,
					currentDate);

			long elapsedMin = show.getDuration() - remaining / (60 * 1000);
			long percentage = elapsedMin * 100 / show.getDuration();

			// The highlight is used only while the show is running. Before it starts or after it
			// ends, the plain "N min" length is shown on a transparent background.
			if (percentage > 0 && remaining > 0) {
				int minutesLeft = (int) Math.ceil(remaining
						/ ((double) 60 * 1000));

				contentDuration.setText(String.format(this.mContext
						.getResources().getString(
								R.string.magazine_time_remaining),
						minutesLeft));
				contentDuration.setBackgroundColor(this.mContext.getResources()
						.getColor(R.color.text_highlight));
			} else {
				contentDuration.setText(show.getDuration() + " min");
				contentDuration.setBackgroundColor(this.mContext.getResources()
						.getColor(android.R.color.transparent));
			}
		}

		if (show.getGenre() != null) {
			contentGenre.setText(show.getGenre());
			contentGenre.setTextColor(Color
					.parseColor(MagazineFragment.textColor));
			contentGenre.setVisibility(View.VISIBLE);
		} else
			contentGenre.setVisibility(View.GONE);


	}

	@Override
	public void refrehsViews(FragmentActivity mContext, TVShowBase show,
							 final boolean isInDetailModeNow) {
		if (show == null)
			return;

		// getRatings must not be null. The grid is shown only when a rating above zero exists from
		// a server ID other than 1.
		if (!show.getRatings().isEmpty()) {
			RatingsViewHelper.getInstance().configureRatingGrid(mContext, show,
					contentRating, true);

			boolean ratingsAvailable = false;
			for (Rating item : show.getRatings()) {
				if (item.getRating() > 0 && item.getServerID() != 1) {
					ratingsAvailable = true;
					break;
				}
			}

			if (ratingsAvailable) {
				contentRating.findViewById(R.id.content_rating_holder_grid)
						.setVisibility(View.VISIBLE);
			} else {
				contentRating.findViewById(R.id.content_rating_holder_grid)
						.setVisibility(View.GONE);
			}

		} else {
			contentRating.findViewById(R.id.content_rating_holder_grid)
					.setVisibility(View.GONE);
		}


		// In detail mode the description and extra text are rewritten right away, rather than
		// waiting for the next first attach.
		if (isInDetailModeNow)
			refreshDetails(show);

	}




	@Override
	public void refreshAttached() {
		if (!attached) {
			// The description is filled and wrapping is turned on just once, on the first attach.
			// After that only detail mode through refrehsViews rewrites it.
			if (!detailRefreshed) {
				refreshDetails(show);
				detailContent.setWrapEnabled(true);
				detailRefreshed = true;
			}

			if (show.getTeaserURL() != null && imagetask == null) {
				mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				try {
					ImageThread thread = new ImageThread(
							UrlConstants.BASE_URL_IMAGE_TABLET
									+ show.getTeaserURL(), mImageView, mContext, null, null);
					// The Future is held so a detach can cancel the load. If the pool rejects the
					// task, imagetask stays null and the load is tried again on the next attach.
					imagetask = TVProMainActivity.taskThreadPool
							.submit(thread);

				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				}

			}
			attached = true;

		}

	}

	@Override
	public void refreshDetached() {
		if (attached) {
			// The image is cleared first, so refreshProgressDrawable returns early until a new
			// image has loaded.
			if (mImageView != null) {
				mImageView.setImageDrawable(null);
			}

			if (imagetask != null) {
				imagetask.cancel(true);
				imagetask = null;
			}

			attached = false;
		}
	}

	@Override
	public void refreshProgressDrawable() {
		// This only works once the teaser has loaded, and it assumes the drawable is a
		// BitmapDrawable, because of the cast below.
		Drawable drawable = mImageView.getDrawable();
		if(drawable == null)
			return;
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

		if (bitmap == null)
			return;
		// The bar's x and y are its offsets within its parent and are used directly as bitmap
		// coordinates. A coordinate outside the bitmap's width or height makes getPixel throw.
		int pixel = bitmap.getPixel((int) watchlistprogress.getX(), (int) watchlistprogress.getY());
		// The switch only goes to the light artwork and is never undone here, so a tile that once
		// saw a dark pixel keeps the light bar.
		if (MagazineView.isDarkBG(pixel)) {
			Drawable progressStandard = mContext.getResources().getDrawable(R.drawable.parallax_custom_progressbar);
			watchlistprogress.setProgressDrawable(progressStandard);
			watchlistprogress.refreshDrawableState();
			watchlistdrawable.setBackgroundResource(R.drawable.usertipp_drawable_white);
		}
	}

	private void refreshDetails(TVShowBase show) {
		if (show.getShowDescription() != null) {
			StringBuffer desc = new StringBuffer();
			// Each single line break becomes a blank line, so "a\nb" is shown as two separate
			// paragraphs, "a\n\nb".
			desc.append(show.getShowDescription().replaceAll("\n", "\n\n"));
			detailContent.setText(desc.toString(), true);
			detailContent.setDrawingCacheEnabled(true);
		}

		String extraDescription = show.getShowExtraDescription();
		if (extraDescription != null) {
			contentExtra.setText(extraDescription);
			contentExtra.setTypeface(TypefaceUtil.getInstance(mContext)
					.getGuardianTypeface());
			contentExtra.setVisibility(View.VISIBLE);
			ratingExtraHolder.setVisibility(View.VISIBLE);


		} else {
			contentExtra.setVisibility(View.GONE);
			// The shared holder is hidden only when the rating grid is hidden too, which depends
			// on refrehsViews having run before this.
			if (contentRating.getVisibility() == View.GONE)
				ratingExtraHolder.setVisibility(View.GONE);


		}

	}
}

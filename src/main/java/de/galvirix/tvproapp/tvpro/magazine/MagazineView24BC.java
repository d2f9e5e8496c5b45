/*
 * Builds one magazine tile for a TV show: a 2-by-4-column card showing name, start time, provider,
 * duration or remaining time, tip badge, watch-list progress, ratings, genre, a description split
 * across two justified columns, and either a background text or a second image. getView inflates
 * and fills the layout once and returns the cached view afterwards. refreshAttached and
 * refreshDetached are used as a pair around visibility: the first loads details once and starts
 * the image tasks, the second clears the images and cancels those tasks. The attached flag keeps
 * either one from running twice in a row. refrehsViews fills the summary and rating grid and
 * optionally the details.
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

/**
 * Magazine tile variant that lays text over a teaser image and adds either a background text panel
 * or a second block image, depending on the hinterGrund flag.
 */
public class MagazineView24BC extends MagazineView
{
	// Variables
	private ImageView mImageView;
	private ImageView mImageView2;
	/**
	 * True between refreshAttached and refreshDetached; guards both so images load and get
	 * released only once per attach cycle.
	 */
	private boolean attached = false;
	private FragmentActivity mContext;
	private JustifyTextView detailContentLeft;
	private JustifyTextView detailContentRight;
	private JustifyTextView detailContentInfo;
	private TextView detailContentHeader;
	private TVShowBase show;
	private TextView contentGenre;
	private TextView contentStart;
	private TextView contentProvider;
	private TextView contentDuration;
	private TextView contentExtra;
	private TableLayout contentRating;
	private View ratingExtraHolder;
	private RelativeLayout contentStartHolder;
	private RelativeLayout contentProviderHolder;
	private TextView summaryContent;
	private TextView nameContent;
	private ImageView contentTipp;
	private RelativeLayout watchContentHolder;
	private WatchListProgressBar watchlistprogress;
	private ImageView watchlistdrawable;
	private RelativeLayout imageInfoHolder;
	private RelativeLayout convertView;
	private MagazineFragment frag;
	/**
	 * Set at the end of getView; later calls return the same convertView without inflating again.
	 */
	private boolean init;
	/**
	 * Stays true after the first attach, so details are not recomputed after a detach and
	 * reattach; only the images reload.
	 */
	private boolean detailRefreshed;
	/**
	 * Chosen at construction; when true the lower area shows the show's hinterGrund text instead
	 * of a second image.
	 */
	private boolean hinterGrund;
	/**
	 * Pending loads for the teaser image (A) and the second image (B), kept so they can be
	 * cancelled on reload or detach.
	 */
	private Future<?> imagetaskA, imagetaskB;
	private View rootView;

	public MagazineView24BC(FragmentActivity context, TVShowBase show, MagazineFragment frag, boolean hinterGrund)
	{
		super();
		this.show = show;
		mContext = context;
		this.frag = frag;
		this.hinterGrund = hinterGrund;
	}

	@Override
	public RelativeLayout getView()
	{
		if (init)
			return convertView;

		// Inflating with a null parent leaves the root without layout params, so the size is
		// normally set by the else branch below.
		convertView = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.banner_2_4_b, null);
		rootView = convertView.findViewById(R.id.content_root);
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
		contentTipp = (ImageView) convertView.findViewById(R.id.banner_is_Pro_Tipp);
		watchContentHolder = (RelativeLayout) convertView.findViewById(R.id.content_user_tipps_holder);
		watchlistprogress = (WatchListProgressBar) convertView.findViewById(R.id.content_watchlist_progress);
		watchlistdrawable = (ImageView) convertView.findViewById(R.id.content_watchlist_badge);

		watchlistprogress.setProgressDrawable(mContext.getResources().getDrawable(
				R.drawable.watchlist_custom_progressbar_magazine));
		watchlistprogress.refreshDrawableState();

		initViews(mContext, show);
		refreshOrFetchDetails(show, mContext);

		ViewGroup.LayoutParams params = convertView.getLayoutParams();
		if (params != null)
		{
			params.height = params.width;
			convertView.setLayoutParams(params);
		}
		else
		{
			// The tile spans two columns wide and four tall; with a column width of 150 px this
			// gives 300 by 600 px.
			params = new RelativeLayout.LayoutParams(TVProMiscUtil.getColumnWidthInt(mContext) * 2,
					TVProMiscUtil.getColumnWidthInt(mContext) * 4);
			convertView.setLayoutParams(params);
		}

		if(show != null && show.getMagazineBlock() != null)
		{
			// When configureDomColor returns true the description and summary text turn black,
			// otherwise white, so the text contrasts with the colour it configures.
			if(configureDomColor(show.getMagazineBlock(), rootView))
			{
				detailContentLeft.setTextColor(mContext.getResources().getColor(android.R.color.black));
				detailContentRight.setTextColor(mContext.getResources().getColor(android.R.color.black));
				summaryContent.setTextColor(mContext.getResources().getColor(android.R.color.black));
			}
			else
			{
				detailContentLeft.setTextColor(mContext.getResources().getColor(android.R.color.white));
				detailContentRight.setTextColor(mContext.getResources().getColor(android.R.color.white));
				summaryContent.setTextColor(mContext.getResources().getColor(android.R.color.white));
			}
		}
		
		// Shows that fail the validity check get the expired colour behind their provider and
		// start-time labels.
		if (!TVProDateTimeUtil.isShowValid(show))
		{
			contentProviderHolder.setBackgroundColor(mContext.getResources().getColor(
					R.color.magazine_show_expired_dark));
			contentStartHolder.setBackgroundColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
		}

		// The show is stored as the tag and also captured by the click listener.
		convertView.setTag(show);
		convertView.setOnClickListener(getItemClickListener(show, frag));

		init = true;

		return convertView;
	}

	// Helper Methods

	@Override
	public void initViews(FragmentActivity context, TVShowBase show)
	{
		if (show != null)
		{
			if (show.getShowName() != null)
				nameContent.setText(show.getShowName());
			nameContent.setTypeface(TypefaceUtil.getInstance(context).getGuardianTypeface()); // TODO why this?

			// wenn UserTipp mit WLC -> Fortschrittsbalken anzeigen
			TVShowToday today = null;
			// The progress bar appears only for TVShowToday user tips with a positive watch-list
			// count; every other case hides the holder.
			if (show instanceof TVShowToday && ((today = (TVShowToday) show)).isUserTip())
			{
				if (today.getWatchListCount() > 0 && watchlistprogress != null)
				{
					int progress = TVShowDetailFragment.calculateWatchListProgress(today.getWatchListCount());
					watchlistprogress.setProgress(progress);
					watchContentHolder.setVisibility(View.VISIBLE);
				}
				else
					watchContentHolder.setVisibility(View.GONE);
			}
			else
				watchContentHolder.setVisibility(View.GONE);

			// ----------- end WLC

			if (show.getShowStatus() != null)
			{
				Date start = show.getShowStatus();
				// Formats the start in 24-hour form, e.g. 20:15, using the device locale.
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
				if (start != null)
					contentStart.setText(sdf.format(start));
			}
			else
			{
				// no starttime?! TODO: check
				contentStart.setVisibility(View.INVISIBLE);
			}

			// Pro Tipp?
			if (show instanceof TVShowBase && show.isProTipp())
			{
				contentTipp.setVisibility(View.VISIBLE);
				// A day tip uses its own badge; other pro tips use the list badge.
				if (show.isTagesTipp())
					contentTipp.setImageResource(R.drawable.tagestipp_pp);
				else
					contentTipp.setImageResource(R.drawable.protipp_listview);
			}
			else
				contentTipp.setVisibility(View.GONE);
			// ----------- end ProTipp

			if (show.getShowProvider() != null && contentProvider != null
					&& show.getShowProvider().getStreamProviderShort() != null)
			{
				contentProvider.setText(show.getShowProvider().getStreamProviderShort());
			}

			// Laufzeit
			if (show.getDuration() != 0 && show.getShowStatus() != null)
			{
				Date start = show.getShowStatus();
				// Duration is in minutes and converted to milliseconds: a 90-minute show starting
				// at 20:00 ends at 21:30.
				Date end = new Date(start.getTime() + show.getDuration() * 60 * 1000);
				Date now = new Date(System.currentTimeMillis());

				long duration = show.getDuration();
				long diff = TVProDateTimeUtil.getTimeDifference(end, now);
				long diffminutes = diff / (60 * 1000);
				// delta is the share of the show already elapsed. If diff is 1,800,000 ms,
				// diffminutes is 30 and delta is (90 - 30) * 100 / 90 = 66. A positive delta with
				// a positive diff means the show is running.
				int delta = (int) ((((duration - diffminutes) * 100L) / duration));

				if (delta > 0 && diff > 0)
				{
					// Rounds the remaining time up, so 29.5 minutes shows as 30 rather than the
					// truncated 29.
					diffminutes = (long) Math.ceil(diff / (60 * 1000.0));

					String salutation = mContext.getResources().getString(R.string.magazine_time_remaining);

					contentDuration.setText(String.format(salutation, (int) (diffminutes)));
					contentDuration.setBackgroundColor(mContext.getResources().getColor(R.color.text_highlight));
				}
				else
				{
					// Laufzeit in minuten im Bild
					contentDuration.setText(show.getDuration() + " min");
					contentDuration.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
				}
			}
		}
	}

	@Override
	public void refrehsViews(FragmentActivity context, TVShowBase show, boolean refresh)
	{
		if (show != null)
		{
			initializeSummaryText(show, summaryContent);

			// The grid is shown only if at least one rating has a positive value and a server ID
			// other than 1; an empty list hides it.
			if (!show.getRatings().isEmpty())
			{
				RatingsViewHelper.getInstance().configureRatingGrid(context, show, contentRating, true);
				boolean visible = false;
				for (Rating r : show.getRatings())
				{
					if (r.getRating() > 0 && r.getServerID() != 1)
					{
						visible = true;
						break;
					}
				}

				if (visible)
					contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.VISIBLE);
				else
					contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);
			}
			else
				contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);

			// Details are rebuilt only on request; refreshAttached also builds them on first
			// attach.
			if (refresh)
			{
				refreshDetails(context, show);
			}
		}
	}

	@Override
	public void refreshAttached()
	{
		if (!attached)
		{
			// lazy loading
			if (!detailRefreshed)
			{
				// Loaded lazily on the first attach rather than in getView.
				refreshDetails(mContext, show);
				detailRefreshed = true;
			}

			if (show.getTeaserURL() != null)
			{
				// load image A
				if (imagetaskA != null)
				{
					// Any earlier load is cancelled first so two tasks never write to the same
					// view.
					imagetaskA.cancel(true);
					imagetaskA = null;
				}

				mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				try
				{
					// The teaser path is appended to the tablet image base URL. If the pool
					// rejects the task, the exception is only printed and the view stays empty.
					imagetaskA = TVProMainActivity.taskThreadPool.submit(new ImageThread(
							UrlConstants.BASE_URL_IMAGE_TABLET + show.getTeaserURL(), mImageView, mContext, null, null));
				}
				catch (RejectedExecutionException e)
				{
					e.printStackTrace();
				}
			}

			if (hinterGrund)
			{
				mImageView2.setVisibility(View.GONE);
				detailContentHeader.setVisibility(View.VISIBLE);
				detailContentInfo.setVisibility(View.VISIBLE);
				imageInfoHolder.setVisibility(View.VISIBLE);
				if (show.getShowHinterGrund() != null)
				{
					StringBuffer buffer = new StringBuffer();
					// Doubles each line break so paragraphs are separated by a blank line: "a\nb"
					// becomes "a\n\nb".
					buffer.append(show.getShowHinterGrund().replaceAll("\n", "\n\n"));
					detailContentInfo.setText(buffer.toString(), true);
					detailContentInfo.setDrawingCacheEnabled(true);
					detailContentInfo.setWrapEnabled(true);
				}
			}
			else if (!show.getTvShowImages().isEmpty() && show.getMagazineBlock() != null && !hinterGrund)
			{
				// load block image b
				ArrayList<MagazineBlockImg> images = show.getMagazineBlock().getImages();
				// Picks a show image whose server ID matches a block image and whose URL differs
				// from the teaser ignoring case, so the second image never repeats the first. The
				// matching block image's dominant colour, when present, fills the view's
				// background while the image loads.
				String imagePath = null;
				if (images != null && !images.isEmpty())
				{
					// the last show image that matches a block image wins
					for (Image i : show.getTvShowImages())
					{
						for (MagazineBlockImg m : images)
						{
							if (i.getImageServerID() == m.getImageID())
							{
								if (!i.getImageURL().equalsIgnoreCase(show.getTeaserURL()))
								{
									imagePath = i.getImageURL();
									if(m.getDomColor() != null)
										mImageView2.setBackgroundColor(Color.parseColor(m.getDomColor()));
									break;
								}
							}
						}
					}
				}

				// With no distinct block image, the teaser is loaded again as the second image.
				if (imagePath == null && show.getTeaserURL() != null)
					imagePath = show.getTeaserURL();

				if (imagePath != null && !hinterGrund)
				{
					if (imagetaskB != null)
					{
						imagetaskB.cancel(true);
						imagetaskB = null;
					}

					mImageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
					try
					{
						imagetaskB = TVProMainActivity.taskThreadPool.submit(new ImageThread(
								UrlConstants.BASE_URL_IMAGE_TABLET + imagePath, mImageView2, mContext, null, null));
					}
					catch (RejectedExecutionException e)
					{
						e.printStackTrace();
					}

					// Showing the image hides the background text views that share this area.
					imageInfoHolder.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
					imageInfoHolder.setVisibility(View.VISIBLE);
					mImageView2.setVisibility(View.VISIBLE);
					detailContentHeader.setVisibility(View.GONE);
					detailContentInfo.setVisibility(View.GONE);
				}
				else
				{
					// No usable path at all collapses the whole image area.
					mImageView2.setVisibility(View.GONE);
					imageInfoHolder.setVisibility(View.GONE);
				}
			}
			else
				imageInfoHolder.setVisibility(View.GONE);

			attached = true;
		}
	}

	@Override
	public void refreshDetached()
	{
		// cleanup things that were freed in memory or chache
		if (attached)
		{
			// Dropping the drawables lets the bitmaps be freed while the tile is off screen.
			if (mImageView != null)
				mImageView.setImageDrawable(null);

			if (mImageView2 != null)
				mImageView2.setImageDrawable(null);

			// terminate it all
			if (imagetaskA != null)
			{
				// cancel(true) interrupts a task that is already running, so it will not set an
				// image on a detached view.
				imagetaskA.cancel(true);
				imagetaskA = null;
			}

			if (imagetaskB != null)
			{
				imagetaskB.cancel(true);
				imagetaskB = null;
			}

			// Resetting the flag lets the next refreshAttached start new image loads.
			attached = false;
		}
	}

	@Override
	public void refreshProgressDrawable()
	{
		// Returns early until the teaser image has loaded; the cast assumes the loaded drawable is
		// a BitmapDrawable.
		Drawable d = mImageView.getDrawable();
		if (d == null)
			return;
		Bitmap bit = ((BitmapDrawable) d).getBitmap();
		if (bit == null)
			return;

		// Samples the teaser bitmap at the progress bar's x/y position. If that pixel counts as
		// dark, the bar and badge switch to their white-style drawables; this method never
		// switches them back.
		boolean isDark = isDarkBG(bit.getPixel((int) watchlistprogress.getX(), (int) watchlistprogress.getY()));
		if (isDark)
		{
			watchlistprogress.setProgressDrawable(mContext.getResources().getDrawable(
					R.drawable.parallax_custom_progressbar));
			watchlistprogress.refreshDrawableState();

			watchlistdrawable.setBackgroundResource(R.drawable.usertipp_drawable_white);
		}
	}

	private void refreshDetails(final FragmentActivity context, final TVShowBase show)
	{
		// Details:
		if (show.getShowDescription() != null)
		{
			// Posting defers the split until the view has been laid out, because TextMeasure needs
			// the column's real width and height.
			detailContentLeft.post(new Runnable()
			{

				@Override
				public void run()
				{
					TextMeasure(show.getShowDescription(), detailContentLeft, detailContentRight, context);
				}
			});
		}
		String extra = show.getShowExtraDescription();
		if (extra != null)
		{
			contentExtra.setText(extra);
			contentExtra.setTypeface(TypefaceUtil.getInstance(mContext).getGuardianTypeface());
			contentExtra.setVisibility(View.VISIBLE);
			ratingExtraHolder.setVisibility(View.VISIBLE);
		}
		else
		{
			contentExtra.setVisibility(View.GONE);
			// The shared rating/extra holder is hidden only when both the extra text and the
			// rating grid are gone, so the rating visibility must already be set.
			if (contentRating.getVisibility() == View.GONE)
				ratingExtraHolder.setVisibility(View.GONE);
		}

		if (show.getGenre() != null)
		{
			contentGenre.setText(show.getGenre());
			// Genre colour comes from the static text colour string on MagazineFragment, parsed on
			// each call.
			contentGenre.setTextColor(Color.parseColor(MagazineFragment.textColor));
			contentGenre.setVisibility(View.VISIBLE);
		}
		else
			contentGenre.setVisibility(View.GONE);
	}

	/**
	 * Splits the description so the left column is filled and the rest flows into the right
	 * column. It estimates how many characters fit the left column, moves the cut forward to a
	 * word boundary, and keeps short tails on the left.
	 */
	private void TextMeasure(String summary, JustifyTextView story, JustifyTextView static_root,
			FragmentActivity activity)
	{
		String firstHalf;
		String secondHalf;
		int numberLinesInTextView = 0;

		// Per-line padding is 3 px plus the extra line spacing where the platform exposes it,
		// otherwise 3 px.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			numberLinesInTextView += (3 + (int) story.getLineSpacingExtra());
		else
			numberLinesInTextView += 3;

		// Estimates the lines that fit: height 400, line height 30 and padding 5 give 400 / 35 =
		// 11 lines.
		numberLinesInTextView = (story.getHeight() / (story.getLineHeight() + numberLinesInTextView));

		// Counts how many characters of the text fit across one line at the column width, e.g. 40.
		int numberCharInOneLine = story.getPaint().breakText(summary, 0, summary.length(), true, story.getWidth(), null);

		// Assumes every line holds as many characters as the first one: 11 lines of 40 give a cut
		// near 440.
		int i = numberLinesInTextView * numberCharInOneLine;

		if (summary.length() > i)
		{
			if (summary.charAt(i) != ' ' || summary.charAt(i) != '\n')
			{
				// Moves the split forward to the next space, period or line break. If none follows, i stays at
				// the estimate.
				for (int j = i; j < summary.length(); j++)
				{
					if (summary.charAt(j) == ' ' || summary.charAt(j) == '.' || summary.charAt(j) == '\n')
					{
						i = j; // i = position of ' ' or '.'
						break;
					}
				}
			}

			// The boundary character itself starts the second half.
			firstHalf = summary.substring(0, i);
			secondHalf = summary.substring(i, summary.length());

			// A tail of 10 characters or fewer stays in the left column. For a 445-character text
			// cut at 440, all 445 characters go left and the right column is empty.
			if (secondHalf.length() > 10)
				summary = firstHalf;
			else
			{
				summary = firstHalf + secondHalf;
				secondHalf = "";
			}
		}
		else
		{
			// Text that fits completely leaves the right column empty.
			secondHalf = "";
		}

		story.setText(summary, true);
		story.setDrawingCacheEnabled(true);
		story.setWrapEnabled(true);
		// The right column is always set, even to an empty string, so text from an earlier call
		// does not remain.
		static_root.setText(secondHalf, true);
		static_root.setDrawingCacheEnabled(true);
		static_root.setWrapEnabled(true);

	}
}

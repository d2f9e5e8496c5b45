/*
 * Builds one magazine banner card for a single show from the banner_1_2_b layout and keeps it in
 * step with the card being attached or detached. getView inflates the layout once and caches its
 * child views in fields. It then fills the static parts through initViews and sets size, block
 * colors, expired styling, tag and click listener; later calls return the same view. refrehsViews
 * fills the rating grid and summary, refreshAttached starts the teaser image load and shows the
 * extra text, and refreshDetached drops the image and cancels the load. The view fields are set
 * only inside getView, so it must run before the other methods.
 */
package de.galvirix.tvproapp.tvpro.magazine;

import android.graphics.Color;
import android.graphics.Typeface;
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
import de.galvirix.tvproapp.tvpro.fragments.MagazineFragment;
import de.galvirix.tvproapp.tvpro.model.Rating;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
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

public class MagazineView12B extends MagazineView {
	private FragmentActivity mContext;
	/**
	 * Set at the end of the first getView call; once true, getView returns the cached convertView
	 * without inflating or binding again.
	 */
	private boolean init;
	private RelativeLayout convertView;
	private MagazineFragment frag;
	private View rootView;
	private TextView contentExtra;
	private TextView nameContent;
	private TextView summaryContent;
	private TVShowBase show;
	private ImageView mImageView;
	/**
	 * Pending teaser image load on the shared pool; null when none was submitted, when submission
	 * was rejected, or after refreshDetached cancelled it.
	 */
	private Future imagetask;
	
	private TextView contentProvider;
	private TextView contentGenre;
	private TextView contentStart;
	private TextView contentDuration;
	private ImageView contentTipp;
	private TableLayout contentRating;
	
	private View ratingExtraHolder;

	/**
	 * Tracks whether refreshAttached has run since the last refreshDetached, so each of the two
	 * does its work once per transition.
	 */
	private boolean attached;
	
	/**
	 * Only stores its arguments; no view exists until getView inflates the layout.
	 */
	public MagazineView12B(FragmentActivity mContext, TVShowBase show, MagazineFragment frag) {
		super();
		this.show = show;
		this.mContext = mContext;
		this.frag = frag;
	}

	@Override
	public RelativeLayout getView() {
		if (init) {
			return convertView;
		}
		
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		// Inflated without a parent, so the root gets no layout params from XML and the size
		// branch below normally takes the else path.
		convertView = (RelativeLayout) inflater.inflate(R.layout.banner_1_2_b, null);
		
		rootView = convertView.findViewById(R.id.content_root);
		
		nameContent = (TextView) convertView.findViewById(R.id.detail_name_current_content);
		mImageView = (ImageView) convertView.findViewById(R.id.imageView);
		summaryContent = (TextView) convertView.findViewById(R.id.content_summary_text_title_original);
		contentRating = (TableLayout) convertView.findViewById(R.id.content_rating_holder_grid);
		
		contentExtra = (TextView) convertView.findViewById(R.id.detail_extra_text);
		ratingExtraHolder = convertView.findViewById(R.id.content_rating_holder);

		contentGenre = (TextView) convertView.findViewById(R.id.detail_content_genre);
		contentStart = (TextView) convertView.findViewById(R.id.banner_show_start);
		contentProvider = (TextView) convertView.findViewById(R.id.banner_content_provider_short);
		contentDuration = (TextView) convertView.findViewById(R.id.banner_duration);
		
		contentTipp = (ImageView)convertView.findViewById(R.id.banner_is_Pro_Tipp);
		
		// initViews writes straight into the fields looked up above, so it has to come after all
		// of them.
		initViews(mContext, show);

		refreshOrFetchDetails(show, mContext);
		
		// With params already present the card is made square; otherwise it gets one column width
		// wide and two tall, e.g. a 300 px column gives 300 x 600.
		ViewGroup.LayoutParams lay = convertView.getLayoutParams();
		if (lay != null) {
			lay.height = lay.width;
			convertView.setLayoutParams(lay);
		}else{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(TVProMiscUtil.getColumnWidthInt(mContext), TVProMiscUtil.getColumnWidthInt(mContext)*2);
			convertView.setLayoutParams(lp);
		}
		
		// Without a magazine block the text keeps the colors from the layout.
		if (show != null && show.getMagazineBlock() != null) {
			// Light block backgrounds get dark text, dark ones white text
			if (configureDomColor(this.show.getMagazineBlock(), rootView)) {
				nameContent.setTextColor(mContext.getResources().getColor(
						R.color.main_row_show_name));
				summaryContent.setTextColor(mContext.getResources().getColor(android.R.color.black));
			} else {
				nameContent.setTextColor(mContext.getResources().getColor(
						android.R.color.white));
				summaryContent.setTextColor(mContext.getResources().getColor(
						android.R.color.white));
			}
		}							
	
		// A show that isShowValid rejects gets the expired color on provider and duration text and
		// on the start-time background.
		if (!TVProDateTimeUtil.isShowValid(show)){
			
			contentProvider.setTextColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
			contentDuration.setTextColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
			
			contentStart.setBackgroundColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
			
		}						

		// The show is stored as the view's tag, and the click listener is built from the same show
		// and fragment.
		convertView.setTag(show);
		convertView.setOnClickListener(this.getItemClickListener(this.show , frag));
		// Set only after all binding, so an exception above leaves init false and the next call
		// inflates again.
		init = true;
		return convertView;
	}
	
	
	@Override
	public void initViews(FragmentActivity activity,
			TVShowBase show2) {
		
		if (show2 != null) {
			if (show2.getShowName() != null) {
				nameContent.setText(show2.getShowName());
			}
			
			final TypefaceUtil typefaceUtil = TypefaceUtil.getInstance(activity);
			Typeface typeface = typefaceUtil.getGuardianTypeface();
			nameContent.setTypeface(typeface);

			// Start
			if (show2.getShowStatus() != null) {
		
				Date showStatus = show2.getShowStatus();
				// HH gives a 24-hour clock, so an evening start at quarter past eight shows as
				// 20:15.
				SimpleDateFormat dfDate = new SimpleDateFormat("HH:mm",	Locale.getDefault());
				if (showStatus != null) {
					contentStart.setText(dfDate.format(showStatus));
				}
			} else {
				// INVISIBLE keeps the space of the missing start time, so the rest of the row does
				// not shift.
				contentStart.setVisibility(TextView.INVISIBLE);
			}

			// ProTipp
			if (show2 instanceof TVShowBase) {
				// The badge appears only for a ProTipp; a Tagestipp that is not also a ProTipp
				// shows no badge at all.
				if (show2.isProTipp()) {
					contentTipp.setVisibility(View.VISIBLE);
					if (show2.isTagesTipp()) {
						contentTipp.setImageResource(R.drawable.tagestipp_pp);
					} else {
						contentTipp.setImageResource(R.drawable.protipp_listview);
					}
				} else {
					contentTipp.setVisibility(View.GONE);
				}

			}

			// Show Provider
			if (show2.getShowProvider() != null && contentProvider != null) {
				if (show2.getShowProvider()
						.getStreamProviderShort() != null) {
					contentProvider.setText(show2.getShowProvider()
							.getStreamProviderShort());
				}
			}

			// Time Remaining
			if (show2.getDuration() != 0 && show2.getShowStatus() != null) {
				// This runs only when a start time is set as well as a duration. The duration is in
				// minutes, so 90 adds 5,400,000 ms.
				Date showEnd = new Date((show2.getShowStatus().getTime() + (show2.getDuration() * 60 * 1000)));
				Date now = new Date(System.currentTimeMillis());
				long timeLeft = TVProDateTimeUtil.getTimeDifference(
						showEnd, now);

				long durationMin = show2.getDuration();
				long minutesLeft = timeLeft / 60 / 1000;
				
				// This is the percentage of the show already elapsed. For a 90 min show with 60
				// min left, (90-60)*100/90 = 33, so the countdown appears. Before the start, minutesLeft
				// is about 90 or more, and the value drops to 0 or below.
				int elapsedPercent = (int) ((durationMin - minutesLeft) * 100 / show2.getDuration());
				if (elapsedPercent > 0 && timeLeft > 0) {
					// Partial minutes round up: 61,000 ms left gives 1.02 and shows 2, so the
					// countdown does not read 0 while time remains.
					int timeLeftInt = (int) Math.ceil(timeLeft / (60 * 1000.0));
					contentDuration.setText(String.format(mContext.getResources().getString(R.string.magazine_time_remaining),
							timeLeftInt));
					contentDuration.setBackgroundColor(mContext.getResources().getColor(R.color.text_highlight));
				} else {
					// Before the start or after the end the plain length is shown, e.g. "90 min",
					// on a transparent background that clears an earlier highlight.
					contentDuration.setText(show2.getDuration() + " min");
					contentDuration.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
				}
			}

			// Show Genre
			if (show2.getGenre() != null) {
				contentGenre.setText(show2.getGenre());
				// Color.parseColor accepts forms such as #RRGGBB and throws
				// IllegalArgumentException for text it cannot parse.
				contentGenre.setTextColor(Color.parseColor(MagazineFragment.textColor));
				contentGenre.setVisibility(View.VISIBLE);
			} else {
				contentGenre.setVisibility(View.GONE);
			}
		
		}
		
		
	}

	@Override
	public void refrehsViews(FragmentActivity activity,
			TVShowBase show2, boolean buttonsActive) {

		if(show2 != null){
			// getRatings is used without a null check, so it must return a list, possibly empty.
			if (!show2.getRatings().isEmpty()) {
				RatingsViewHelper.getInstance().configureRatingGrid(activity, show2, contentRating, true);

				boolean hasRating = false;

				for (Rating rating2 : show2.getRatings()) {

					// Only a positive rating from a server other than ID 1 counts; ratings that
					// are all zero or all from server 1 leave the grid hidden.
					if ((rating2.getRating() > 0) && (rating2.getServerID() != 1)) {
						hasRating = true;
						break;
					}
				}
				if (hasRating){
					// findViewById checks the view's own ID first, so this resolves to
					// contentRating itself.
					this.contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.VISIBLE);
				}else{
					this.contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);
				}
			} else {
				this.contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);
			}
			
			// The summary is filled whether or not any rating exists.
			initializeSummaryText(show2, summaryContent);			
		}
		
	}

	@Override
	public void refreshAttached() {

		// Repeated attach calls do nothing until refreshDetached clears the flag.
		if (!attached ){
		
			// show is used unchecked here, so it must be non-null; an existing task blocks a
			// second load.
			if (show.getTeaserURL() != null && imagetask == null) {
				mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	
				try {
					imagetask = TVProMainActivity.taskThreadPool.submit(new ImageThread(UrlConstants.BASE_URL_IMAGE_TABLET
							+ show.getTeaserURL(), mImageView, mContext,null,null));
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				}
			}
			
			
			String showExtra = show.getShowExtraDescription();
			if (showExtra != null) {
				contentExtra.setText(showExtra);
				Typeface typeface = TypefaceUtil.getInstance(mContext).getGuardianTypeface();
				contentExtra.setTypeface(typeface);
				contentExtra.setVisibility(View.VISIBLE);
				ratingExtraHolder.setVisibility(View.VISIBLE);
			} else {
				contentExtra.setVisibility(View.GONE);
				// The holder hides only when the extra text and the rating grid are both gone,
				// reading the grid visibility last set by refrehsViews or the layout.
				if(contentRating.getVisibility() == View.GONE){
					ratingExtraHolder.setVisibility(View.GONE);
				}
			}
			
		attached = true;
		}
	}

	@Override
	public void refreshDetached() {
		if (attached) {
			if(mImageView != null){
				// Drops the view's reference to the loaded image while the card is detached; the
				// next refreshAttached loads it again.
				mImageView.setImageDrawable(null);
			}	
			if(imagetask != null){
				// cancel(true) also interrupts a load already running, and resetting to null lets
				// the next refreshAttached submit a new one.
				imagetask.cancel(true);
				imagetask = null;
			}
			attached = false;
		}
		
	}

}

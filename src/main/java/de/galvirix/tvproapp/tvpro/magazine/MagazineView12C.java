/*
 * Builds one magazine banner card for a show from the banner_1_2_c layout; the name and summary
 * keep the text colors the layout sets. getView inflates once, caches the child views in fields,
 * binds the static show data through initViews, and sets size, expired styling, tag and click
 * listener. It returns the cached view on every later call. refrehsViews fills ratings and
 * summary, refreshAttached loads the teaser image and extra text, and refreshDetached releases the
 * image and cancels its load. Every method after the constructor uses fields that only getView
 * fills, so getView comes first.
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

public class MagazineView12C extends MagazineView {
	private FragmentActivity mContext;
	/**
	 * Becomes true once the first getView finishes; after that getView skips all inflation and
	 * binding.
	 */
	private boolean init;
	private RelativeLayout convertView;
	private MagazineFragment frag;
	
	private TextView contentExtra;
	private TextView nameContent;
	private TextView summaryContent;
	private TVShowBase show;
	private ImageView mImageView;
	/**
	 * Handle of the submitted teaser image load; null before any submission, after a rejected one,
	 * and after refreshDetached cancels it.
	 */
	private Future<?> imagetask;
	
	private TextView contentProvider;
	private TextView contentGenre;
	private TextView contentStart;
	private TextView contentDuration;
	private ImageView contentTipp;
	private TableLayout contentRating;
	
	private View ratingExtraHolder;

	/**
	 * True between refreshAttached and refreshDetached; each method checks it so repeated calls in
	 * the same state are ignored.
	 */
	private boolean attached;
	
	/**
	 * Keeps its arguments for later; the layout is inflated lazily in getView.
	 */
	public MagazineView12C(FragmentActivity mContext, TVShowBase show, MagazineFragment frag) {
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
		// With a null parent the root gets no layout params, which is why the sizing step below
		// usually builds new ones.
		convertView = (RelativeLayout) inflater.inflate(R.layout.banner_1_2_c, null);
		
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
		
		// Must follow the lookups, since initViews writes into these view fields directly.
		initViews(mContext, show);

		refreshOrFetchDetails(show, mContext);
		
		// Existing params make the card square; new ones are one column width wide and twice that
		// tall, e.g. 250 px gives 250 x 500.
		ViewGroup.LayoutParams lay = convertView.getLayoutParams();
		if (lay != null) {
			lay.height = lay.width;
			convertView.setLayoutParams(lay);
		}else{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(TVProMiscUtil.getColumnWidthInt(mContext), TVProMiscUtil.getColumnWidthInt(mContext)*2);
			convertView.setLayoutParams(lp);
		}
		
		// Shows rejected by isShowValid get the expired color on provider and duration text and
		// behind the start time.
		if (!TVProDateTimeUtil.isShowValid(show)){
			
			contentProvider.setTextColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
			contentDuration.setTextColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
			
			contentStart.setBackgroundColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
			
		}				

		// The tag holds the show, and the click listener is created from the same show and
		// fragment.
		convertView.setTag(show);
		convertView.setOnClickListener(this.getItemClickListener(this.show , frag));
		// Set last, so if binding throws, the next getView call starts over with a fresh
		// inflation.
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
				// HH is a 24-hour hour field, so a 21:45 start is not shown as 9:45.
				SimpleDateFormat dfDate = new SimpleDateFormat("HH:mm",	Locale.getDefault());
				if (showStatus != null) {
					contentStart.setText(dfDate.format(showStatus));
				}
			} else {
				// INVISIBLE rather than GONE keeps the empty slot's width, so neighboring views
				// stay in place.
				contentStart.setVisibility(TextView.INVISIBLE);
			}

			// ProTipp
			if (show2 instanceof TVShowBase) {
				// Tagestipp only picks which badge is drawn; without ProTipp the badge is hidden
				// whatever Tagestipp says.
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
				// This runs only when getShowStatus returns a start time. Minutes
				// become ms, so 45 gives 2,700,000.
				Date showEnd = new Date((show2.getShowStatus().getTime() + (show2.getDuration() * 60 * 1000)));
				Date now = new Date(System.currentTimeMillis());
				long timeLeft = TVProDateTimeUtil.getTimeDifference(
						showEnd, now);

				long durationMin = show2.getDuration();
				long minutesLeft = timeLeft / 60 / 1000;
				
				// This is the elapsed share of the show in percent. For a 60 min show with 15 min
				// left, (60-15)*100/60 = 75, so the countdown shows. When minutesLeft is at or above the
				// duration, the show has not started and the result is 0 or less.
				int elapsedPercent = (int) ((durationMin - minutesLeft) * 100 / show2.getDuration());
				if (elapsedPercent > 0 && timeLeft > 0) {
					// Dividing by 60,000.0 keeps the fraction so ceil can round up: 119,000 ms
					// left gives 1.98 and shows 2.
					int timeLeftInt = (int) Math.ceil(timeLeft / (60 * 1000.0));
					contentDuration.setText(String.format(mContext.getResources().getString(R.string.magazine_time_remaining),
							timeLeftInt));
					contentDuration.setBackgroundColor(mContext.getResources().getColor(R.color.text_highlight));
				} else {
					// Outside the running window the full length is shown, e.g. "45 min", and the
					// transparent background removes a highlight set earlier.
					contentDuration.setText(show2.getDuration() + " min");
					contentDuration.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
				}
			}

			// Show Genre
			if (show2.getGenre() != null) {
				contentGenre.setText(show2.getGenre());
				// Color.parseColor throws IllegalArgumentException when the shared color string is
				// not a form it understands, such as #RRGGBB.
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
			// The ratings list is read without a null check and must exist, though it may be
			// empty.
			if (!show2.getRatings().isEmpty()) {
				RatingsViewHelper.getInstance().configureRatingGrid(activity, show2, contentRating, true);

				boolean hasRating = false;

				for (Rating rating2 : show2.getRatings()) {

					// A rating counts only when above zero and not from server ID 1; if none
					// qualifies the grid stays hidden even though it was configured.
					if ((rating2.getRating() > 0) && (rating2.getServerID() != 1)) {
						hasRating = true;
						break;
					}
				}
				if (hasRating){
					// findViewById matches the view's own ID first, so this returns contentRating
					// itself.
					this.contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.VISIBLE);
				}else{
					this.contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);
				}
			} else {
				this.contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);
			}
			
			// Filled for every non-null show, with or without ratings.
			initializeSummaryText(show2, summaryContent);			
		}
		
	}

	@Override
	public void refreshAttached() {

		// A second attach without a detach in between does nothing.
		if (!attached ){
		
			// show has no null check here and must be non-null; a task still held blocks another
			// load.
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
				// The holder goes away only when the extra text and the rating grid are both gone;
				// the grid visibility comes from refrehsViews or the layout.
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
				// Removes the loaded image from the view while detached; refreshAttached fetches
				// it again.
				mImageView.setImageDrawable(null);
			}	
			if(imagetask != null){
				// cancel(true) interrupts a load in progress, and clearing the field allows a
				// fresh submission on the next attach.
				imagetask.cancel(true);
				imagetask = null;
			}
			attached = false;
		}
		
	}

}

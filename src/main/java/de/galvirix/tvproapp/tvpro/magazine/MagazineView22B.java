/*
 * Builds one square magazine tile for a single show and fills it in stages. getView inflates the
 * layout once, caches its child views in fields and fills the header data through initViews. Every
 * other method reads those fields, so getView must run first. refrehsViews fills the summary and
 * the rating grid, and can also fill the description. refreshAttached and refreshDetached form a
 * pair guarded by the attached flag: attaching fills the description once and queues the teaser
 * image on the shared thread pool, and detaching clears the image and cancels that task.
 */
package de.galvirix.tvproapp.tvpro.magazine;

import android.graphics.Color;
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

public class MagazineView22B  extends MagazineView{
	
	private FragmentActivity mContext;
	private TextView nameContent;
	private TextView contentExtra;
	private TextView contentGenre;
	private TextView contentStart;
	private TextView contentProvider;
	private TextView contentDuration;
	private ImageView contentTipp;
	private View ratingExtraHolder;

	private TableLayout contentRating;
	private TextView summaryContent;
	private JustifyTextView detailContent;
	private RelativeLayout watchContentHolder;
	private WatchListProgressBar watchlistprogress;
	private ImageView mImageView;
	private RelativeLayout convertView;
	private TVShowBase show;
	/**
	 * Set at the end of getView. Once it is true, getView returns the cached tile and never
	 * inflates or binds again.
	 */
	private boolean init;
	private MagazineFragment frag;
	/**
	 * Pending teaser load. Null means none is queued, which lets refreshAttached start a new load
	 * after a detach.
	 */
	private Future<?>  imagetask;
	/**
	 * True between refreshAttached and refreshDetached, so calling either method twice in a row
	 * does nothing the second time.
	 */
	private boolean attached;
	/**
	 * Never reset, so refreshAttached fills the description at most once per instance, even across
	 * detach and reattach.
	 */
	private boolean detailRefreshed;
	
	/**
	 * Only stores its arguments; no view exists until getView runs.
	 */
	public MagazineView22B(FragmentActivity context, TVShowBase show,MagazineFragment frag){
		this.show = show;
		this.mContext= context;
		this.frag = frag;
	}

	@Override
	public RelativeLayout getView() {
		if(init)
			return convertView;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// The layout is inflated with a null parent, so the root gets no layout params from a
		// parent and the else branch below normally sets the size.
		convertView = (RelativeLayout) inflater.inflate(R.layout.banner_2_2_b, null);
		mImageView = ((ImageView) convertView.findViewById(R.id.imageView));
		nameContent = (TextView) convertView.findViewById(R.id.detail_name_current_content);
		detailContent = (JustifyTextView) convertView.findViewById(R.id.detail_content_description);
		summaryContent = (TextView) convertView.findViewById(R.id.content_summary_text_title_original);
		contentRating= (TableLayout) convertView.findViewById(R.id.content_rating_holder_grid);
		contentExtra = (TextView) convertView.findViewById(R.id.detail_extra_text);
		ratingExtraHolder = convertView.findViewById(R.id.content_rating_holder);
		contentStart = (TextView) convertView.findViewById(R.id.banner_show_start);
		contentGenre = (TextView) convertView.findViewById(R.id.detail_content_genre);
		contentProvider = (TextView) convertView.findViewById(R.id.banner_content_provider_short);
		contentDuration = (TextView) convertView.findViewById(R.id.banner_duration);
		contentTipp = (ImageView) convertView.findViewById(R.id.banner_is_Pro_Tipp);
		watchContentHolder = (RelativeLayout) convertView.findViewById(R.id.content_user_tipps_holder);
		watchlistprogress = (WatchListProgressBar) convertView.findViewById(R.id.content_watchlist_progress);
		watchlistprogress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.watchlist_custom_progressbar_magazine));
		watchlistprogress.refreshDrawableState();
		initViews(mContext,show);
		refreshOrFetchDetails(show,mContext);
		// Keeps the tile square. Existing params get a height equal to their width; otherwise each
		// side is two column widths, e.g. 2 × 180 = 360 pixels when getColumnWidthInt returns 180.
		ViewGroup.LayoutParams layoutParams2 = convertView.getLayoutParams();
		if (layoutParams2!= null) {
			layoutParams2.height = layoutParams2.width;
			convertView.setLayoutParams(layoutParams2);
		}else{
			layoutParams2 = new RelativeLayout.LayoutParams(TVProMiscUtil.getColumnWidthInt(mContext)*2, TVProMiscUtil.getColumnWidthInt(mContext)*2);
			convertView.setLayoutParams(layoutParams2);
		}	
		// For a show that isShowValid rejects, the provider text, the duration text and the start
		// badge background use the dark expired colour.
		if (!TVProDateTimeUtil.isShowValid(show)) {
			contentProvider.setTextColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
			contentDuration.setTextColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
			contentStart.setBackgroundColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
		}
		// The tag carries the show, and the listener from getItemClickListener receives the same
		// show, so a tap acts on this tile's show.
		convertView.setTag(show);
		convertView.setOnClickListener(getItemClickListener(show, frag));
		init = true;
		return convertView;
	}

	@Override
	public void initViews(FragmentActivity context,TVShowBase show) {

		if (show!= null) {
			if (show.getShowName()!= null) {
				nameContent.setText(show.getShowName());
			}		
			nameContent.setTypeface(TypefaceUtil.getInstance(context).getGuardianTypeface());

			if (show instanceof TVShowToday) {
				TVShowToday todayShow = (TVShowToday) show;
				// The watch-list bar appears only for a today show marked as a user tip with a
				// positive watch-list count. Every other show hides the whole holder.
				if (todayShow.isUserTip() && todayShow.getWatchListCount()>0 && watchlistprogress != null) {
					int calculatedProgress = TVShowDetailFragment.calculateWatchListProgress(todayShow.getWatchListCount());
					watchlistprogress.setProgress(calculatedProgress);
					watchContentHolder.setVisibility(View.VISIBLE);
				}else{
					watchContentHolder.setVisibility(View.GONE);
				}
			}else{
				watchContentHolder.setVisibility(View.GONE);
			}

			if (show.getShowStatus()!= null) {
				java.util.Date dateShowStart = show.getShowStatus();
				final SimpleDateFormat dateFormatWait = new SimpleDateFormat("HH:mm", Locale.getDefault());
				if (dateShowStart!=null) {
					contentStart.setText(dateFormatWait.format(dateShowStart));
				}
			}else{
				// INVISIBLE rather than GONE keeps the badge's space in the layout.
				contentStart.setVisibility(View.INVISIBLE);
			}

			// A pro tip shows the day-tip image when isTagesTipp is set and the pro-tip image
			// otherwise. Any other show hides the icon.
			if ((show instanceof TVShowBase) && (show.isProTipp())) {
				contentTipp.setVisibility(View.VISIBLE);
				if (show.isTagesTipp()) {
					contentTipp.setImageResource(R.drawable.tagestipp_pp);
				}else{
					contentTipp.setImageResource(R.drawable.protipp_listview);
				}				
			}else{
				contentTipp.setVisibility(View.GONE); 
			}
			// With no provider or no short name, the provider text keeps whatever the layout
			// holds.
			if(show.getShowProvider() != null && contentProvider != null){
				if (show.getShowProvider().getStreamProviderShort()!= null) {
					contentProvider.setText(show.getShowProvider().getStreamProviderShort());
				}
			}
			// Duration is in minutes. It is shown only when getShowStatus() returns a start date.
			if(show.getDuration() !=0 && show.getShowStatus() != null){
				Date showEnd = new Date(show.getShowStatus().getTime() +(show.getDuration()*60*1000));
				Date sysTime = new Date(System.currentTimeMillis());
				long timeDifference = TVProDateTimeUtil.getTimeDifference(showEnd, sysTime);
				// Share of the show already run, in whole minutes left. For duration 90 and
				// timeDifference 1,800,000 ms, the remaining minutes are 1,800,000 / 60,000 = 30
				// and the share is (90 − 30) × 100 / 90 = 66. With 100 minutes left the share is
				// −11.
				int showPassness = (int) ((show.getDuration()-((timeDifference)/(1000*60)))*100/show.getDuration());
				// The highlighted remaining time appears only when both the share and the time
				// difference are positive. Otherwise the plain length, such as "90 min", is drawn
				// on a transparent background.
				if(showPassness > 0 && timeDifference > 0){	
					// Remaining minutes are rounded up, so 29 min 50 s left shows as 30.
					contentDuration.setText(String.format(mContext.getResources().getString(R.string.magazine_time_remaining),(int) Math.ceil((timeDifference/(1000*60.0)))));
					contentDuration.setBackgroundColor(mContext.getResources().getColor(R.color.text_highlight));

				}else{
					contentDuration.setText(show.getDuration()+" min");
					contentDuration.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
				}
			}
			if (show.getGenre() != null) {
				contentGenre.setText(show.getGenre());
				// Color.parseColor throws IllegalArgumentException if MagazineFragment.textColor
				// is not a valid colour string.
				contentGenre.setTextColor(Color.parseColor(MagazineFragment.textColor));
				contentGenre.setVisibility(View.VISIBLE);
			}else{
				contentGenre.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void refrehsViews(FragmentActivity context, TVShowBase toShow,
			boolean refreshDetail) {

		if (toShow != null) {
			initializeSummaryText(toShow, summaryContent);
			boolean hasRatings = false;
			// The grid is filled whenever ratings exist, but it is shown only if some rating is
			// positive and has a server ID other than 1. A list holding only server-1 or zero
			// ratings leaves it hidden.
			if (!toShow.getRatings().isEmpty()) {
				RatingsViewHelper.getInstance().configureRatingGrid(context, toShow, contentRating, true);
				for (Rating rating : toShow.getRatings()) {
					if ((rating.getRating() > 0) && (rating.getServerID() != 1)) {
						hasRatings = true;
						break;
					}
				}

				if (hasRatings) {
					// contentRating carries this id itself, and View.findViewById returns the view
					// itself on a matching id, so this toggles the grid.
					contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.VISIBLE);
				}else{
					contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);
				}
			}else{
				contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);
			}
			// Runs after the grid's visibility is set, because refreshDetails reads that
			// visibility to decide whether to hide ratingExtraHolder.
			if (refreshDetail) {
				refreshDetails(toShow);
			}
		}
	}

	@Override
	public void refreshAttached() {

		if(!attached){
			if(!detailRefreshed){
				refreshDetails(show);
				detailContent.setWrapEnabled(true);
				detailRefreshed = true;
			}
			// If submit throws RejectedExecutionException, imagetask stays null, and the next
			// attach after a detach tries again.
			if (show.getTeaserURL() != null && imagetask == null) {
				mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				try {
					// The image address is the tablet image base followed by the teaser path. The
					// thread is given mImageView to load into.
					imagetask = TVProMainActivity.taskThreadPool.submit(new ImageThread(UrlConstants.BASE_URL_IMAGE_TABLET + show.getTeaserURL(), mImageView, mContext, null, null));
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				}

			}
			attached = true;
		}
	}

	@Override
	public void refreshDetached() {
		if(attached){
			if(mImageView !=null)
				mImageView.setImageDrawable(null);
			if(imagetask !=null){
				// cancel(true) may interrupt a running load. Resetting the field to null lets the
				// next attach queue a fresh load, which is needed because the drawable was just
				// cleared.
				imagetask.cancel(true);
				imagetask = null;
			}
			attached = false;
		}
	}
	private void refreshDetails(TVShowBase toShow) {

		if (toShow.getShowDescription() != null) {
			StringBuffer sb = new StringBuffer();	
			// Each newline is doubled, so "A\nB" becomes "A\n\nB", which puts a blank line between
			// paragraphs.
			sb.append(toShow.getShowDescription().replaceAll("\n", "\n\n"));
			detailContent.setText(sb.toString(), true);
			detailContent.setDrawingCacheEnabled(true);
		}

		String extraDesc = toShow.getShowExtraDescription();
		if(extraDesc != null){
			contentExtra.setText(extraDesc);
			contentExtra.setTypeface(TypefaceUtil.getInstance(mContext).getGuardianTypeface());
			contentExtra.setVisibility(View.VISIBLE);
			ratingExtraHolder.setVisibility(View.VISIBLE);
		}else{
			contentExtra.setVisibility(View.GONE);
		    // The holder stays visible while the rating grid is showing, even without extra text.
		    if(contentRating.getVisibility() == View.GONE)
		    	ratingExtraHolder.setVisibility(View.GONE);
		}
	}

}

/*
 * Square one-column magazine tile. getView inflates banner_1_1 once, caches its child views and
 * fills the name, start time, tip icon, provider, duration or remaining time and genre through
 * initViews. It then refreshes or fetches the ratings through refreshOrFetchDetails, sizes the
 * tile, dims expired shows, tags the tile with its show and attaches the click listener. Later
 * getView calls return the cached layout. refrehsViews only updates the rating grid and ignores
 * hideSummaryText; the attach and detach hooks do nothing.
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
import de.galvirix.tvproapp.tvpro.fragments.MagazineFragment;
import de.galvirix.tvproapp.tvpro.model.Rating;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.utils.RatingsViewHelper;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;
import de.galvirix.tvproapp.tvpro.utils.TypefaceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MagazineView11 extends MagazineView{

	/**
	 * Found once in getView and null before that, so initViews and refrehsViews work only after
	 * getView has run.
	 */
	private TextView nameContent,contentGenre,contentProvider,contentDuration,contentStart;
	private ImageView contentTipp;
	private TableLayout contentRating;
	private RelativeLayout convertView;
	private FragmentActivity mContext;
	private TVShowBase show;
	
	/**
	 * Set at the end of the first getView, so every later call returns the same layout without
	 * inflating again.
	 */
	private boolean init;
	private MagazineFragment frag;
	
	/**
	 * Only stores the arguments; nothing is inflated until getView.
	 */
	public MagazineView11(FragmentActivity context,TVShowBase show,MagazineFragment frag) {
		
		this.show = show;
		this.mContext = context;
		this.frag = frag;
	}
	
	@Override
	public RelativeLayout getView() {
		
		if(init)
			return convertView;
		
		LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
		// Inflated with no parent, so the root's layout attributes are not applied and the size is
		// set further down.
		convertView = (RelativeLayout) mLayoutInflater.inflate(R.layout.banner_1_1,null);


		nameContent = (TextView) convertView.findViewById(R.id.detail_name_current_content);


		contentRating = (TableLayout) convertView.findViewById(R.id.content_rating_holder_grid);

		contentStart = (TextView) convertView.findViewById(R.id.banner_show_start);

		contentGenre = (TextView) convertView.findViewById(R.id.detail_content_genre);
		contentProvider = (TextView) convertView.findViewById(R.id.banner_content_provider_short);
		contentDuration = (TextView) convertView.findViewById(R.id.banner_duration);
		contentTipp = (ImageView) convertView.findViewById(R.id.banner_is_Pro_Tipp);

		// initViews needs the child views found above, and refreshOrFetchDetails may start a fetch
		// that later calls refrehsViews on the UI thread.
		initViews(mContext,show);
		refreshOrFetchDetails(show, mContext);

		ViewGroup.LayoutParams layoutParam = convertView.getLayoutParams();

		if(layoutParam!=null){
			// Existing params are made square by copying the width into the height.
			layoutParam.height = layoutParam.width;
			convertView.setLayoutParams(layoutParam);
		}else{
			// Without params, the tile is one column wide and one column high.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(TVProMiscUtil.getColumnWidthInt(mContext),TVProMiscUtil.getColumnWidthInt(mContext));
			convertView.setLayoutParams(lp);
		}

		// Shows that TVProDateTimeUtil judges no longer valid get the dimmed expired color on
		// provider, duration and start time.
		if(!TVProDateTimeUtil.isShowValid(show)){
			contentProvider.setTextColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
			contentDuration.setTextColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
			contentStart.setBackgroundColor(mContext.getResources().getColor(R.color.magazine_show_expired_dark));
		}

		// The show is stored as the tag so code holding only the view can find its show.
		convertView.setTag(show);

		convertView.setOnClickListener(getItemClickListener(show,frag));

		init = true;
		return convertView;
	}

	@Override
	public void initViews(FragmentActivity activity, TVShowBase show) {

		if(show!=null){
			if(show.getShowName()!=null){
				nameContent.setText(show.getShowName());
			}

			Typeface tf = TypefaceUtil.getInstance(activity).getGuardianTypeface();
			nameContent.setTypeface(tf);


			//Fill the Base Information
			if(show.getShowName()!=null){
				nameContent.setText(show.getShowName());

			}
			if(show.getShowStatus()!=null){
				Date d = show.getShowStatus();
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
				if(d!=null){
					String currentDateText = sdf.format(d);
					contentStart.setText(currentDateText);
				}
			}else{
				contentStart.setVisibility(View.INVISIBLE);
			}


			if(show instanceof TVShowBase){
				if(show.isProTipp()){
					contentTipp.setVisibility(View.VISIBLE);
					if(show.isTagesTipp())
						contentTipp.setImageResource(R.drawable.tagestipp_pp);
					else
						contentTipp.setImageResource(R.drawable.protipp_listview);
				}else{
					contentTipp.setVisibility(View.GONE);
				}

			}


			if((show).getShowProvider()!=null && 
					contentProvider!=null &&
					(show).getShowProvider().getStreamProviderShort()!=null ){
				contentProvider.setText((show).getShowProvider().getStreamProviderShort());



			}
			// The remaining time is shown only for a show with a duration and a start time.
			// projectedVal is the percent of the duration not covered by diffDate. For example, 90
			// min with 30 min in diffDate gives (90-30)*100/90 = 66.
			if(show.getDuration() != 0 && show.getShowStatus() != null){
				// End time is the start plus the duration in minutes converted to milliseconds.
				Date endTimeDate = new Date(show.getShowStatus().getTime() +(show.getDuration()*(60*1000)));
				Date currentDate = new Date(System.currentTimeMillis());
				long diffDate = TVProDateTimeUtil.getTimeDifference(endTimeDate, currentDate);

				long projectedVal = show.getDuration() - (diffDate/(60*1000));
				projectedVal = (projectedVal*100)/show.getDuration();

				// Remaining minutes are rounded up, so 29.5 minutes left shows as 30. With 90
				// minutes and a diffDate of 100 minutes, projectedVal is (90-100)·100/90 = -11,
				// and the plain "90 min" on a transparent background is shown instead.
				if((int)projectedVal > 0 && diffDate > 0){
					//calculate minutes remaining
					contentDuration.setText(String.format(mContext.getResources().getString(R.string.magazine_time_remaining), (int)Math.ceil(diffDate/(60*1000.0))));
					contentDuration.setBackgroundColor(mContext.getResources().getColor(R.color.text_highlight));
				}else{
					contentDuration.setText(show.getDuration()+" min");
					contentDuration.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
				}

			}

			if(show.getGenre()!=null){
				contentGenre.setText(show.getGenre());
				// MagazineFragment.textColor is a static color string, parsed on every call.
				contentGenre.setTextColor(Color.parseColor(MagazineFragment.textColor));
				contentGenre.setVisibility(View.VISIBLE);
			}else{
				contentGenre.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void refrehsViews(FragmentActivity activity, TVShowBase show,boolean hideSummaryText) {

		if(show!=null){

			// getRatings must return a non-null list here.
			if(!show.getRatings().isEmpty()){
				RatingsViewHelper.getInstance().configureRatingGrid(activity,show, contentRating,true);

				boolean isRatingSync = false;



				//Does these ratings have a non zero value and is a non crawled rating
				for (Rating rate : show.getRatings()) {
					// One rating with a value above 0 and a server id other than 1 is enough to
					// show the grid.
					if(rate.getRating() > 0 && !(rate.getServerID() == 1)){
						isRatingSync = true;
						break;
					}
				}
				if(isRatingSync){
					// contentRating was itself found by this id, and findViewById on a view
					// returns that view when its own id matches, so this toggles contentRating
					// itself.
					contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.VISIBLE);
				}else{
					contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);
				}
			}else{
				contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);
			}


		}	
	}

	/**
	 * The square tile needs no work on attach or detach.
	 */
	@Override
	public void refreshAttached() {

	}

	@Override
	public void refreshDetached() {

	}
}

/*
 * Tall magazine tile, one column wide, that adds a description, an extra text, a summary line and
 * a holder for rating and extra text. getView builds and caches the views and fills the basic
 * fields as the square tile does. refrehsViews sets the summary and rating grid each time, and
 * also fills description and extra text when hideSummaryText is true. refreshAttached fills the
 * description and enables wrapping on its first call only. Because refreshDetails reads the rating
 * grid's visibility, it is called after the rating step.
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
import de.galvirix.tvproapp.tvpro.customviews.justify.JustifyTextView;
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

public class MagazineView12A extends MagazineView{

	private TextView nameContent,contentGenre,contentProvider,contentDuration,contentStart,summaryContent,contentExtra;
	private ImageView contentTipp;
	private TableLayout contentRating;
	private JustifyTextView detailContent;
	private RelativeLayout convertView;
	private FragmentActivity mContext;
	private TVShowBase show;
	private View ratingExtraHolder;
	/**
	 * init marks the built layout, detailRefreshed records that refreshAttached has filled the
	 * details, and attached makes later refreshAttached calls return at once. None of them is
	 * reset anywhere.
	 */
	private boolean init,detailRefreshed,attached;
	private MagazineFragment frag;


	public MagazineView12A(FragmentActivity context,TVShowBase show,MagazineFragment frag) {
		this.show = show;
		this.mContext = context;
		this.frag = frag;
	}

	@Override
	public RelativeLayout getView() {

		if(init)
			return convertView;

		LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
		// Inflated with no parent, so the layout's root attributes are not applied and the size is
		// set below.
		convertView = (RelativeLayout)mLayoutInflater.inflate(R.layout.banner_1_2_a, null);

		nameContent = (TextView) convertView.findViewById(R.id.detail_name_current_content);
		detailContent = (JustifyTextView) convertView.findViewById(R.id.detail_content_description);
		
		// Receives the comma-separated line built by initializeSummaryText.
		summaryContent = (TextView) convertView.findViewById(R.id.content_summary_text_title_original);

		contentRating = (TableLayout) convertView.findViewById(R.id.content_rating_holder_grid);
		contentExtra = (TextView) convertView.findViewById(R.id.detail_extra_text);
		// Wraps rating and extra text; it is hidden only when there is no extra text and the
		// rating grid is gone.
		ratingExtraHolder = convertView.findViewById(R.id.content_rating_holder);

		contentGenre = (TextView) convertView.findViewById(R.id.detail_content_genre);
		contentStart = (TextView) convertView.findViewById(R.id.banner_show_start);
		contentProvider = (TextView) convertView.findViewById(R.id.banner_content_provider_short);
		contentDuration = (TextView) convertView.findViewById(R.id.banner_duration);
		contentTipp = (ImageView) convertView.findViewById(R.id.banner_is_Pro_Tipp);

		
		// Runs after all child views are found, because initViews and any refresh write to them.
		initViews(mContext,show);
		refreshOrFetchDetails(show, mContext);

		ViewGroup.LayoutParams layoutParam = convertView.getLayoutParams();

		if(layoutParam!=null){
			// When params already exist, the height is set equal to the width.
			layoutParam.height = layoutParam.width;
			convertView.setLayoutParams(layoutParam);
		}else{
			// Without params, the tile is one column wide and two columns high.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(TVProMiscUtil.getColumnWidthInt(mContext),TVProMiscUtil.getColumnWidthInt(mContext)*2);
			convertView.setLayoutParams(lp);
		}

		// Dims provider, duration and start time for shows that are no longer valid.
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
			// Same remaining-time rule as the square tile. For example, 60 minutes with 20 minutes
			// of diffDate gives (60-20)·100/60 = 66, so "20" minutes remaining is shown on the
			// highlight color.
			if(show.getDuration() != 0 && show.getShowStatus() != null){
				Date endTimeDate = new Date(show.getShowStatus().getTime() +(show.getDuration()*(60*1000)));
				Date currentDate = new Date(System.currentTimeMillis());
				long diffDate = TVProDateTimeUtil.getTimeDifference(endTimeDate, currentDate);
				
				long projectedVal = show.getDuration() - (diffDate/(60*1000));
				projectedVal = (projectedVal*100)/show.getDuration();
				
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
			
			// The summary is rebuilt on every refresh, the immediate one and the one after a fetch
			// alike.
			initializeSummaryText(show, summaryContent);

			if(!show.getRatings().isEmpty()){
				RatingsViewHelper.getInstance().configureRatingGrid(activity,show, contentRating,true);

				boolean isRatingSync = false;

				//Does these ratings have a non zero value and is a non crawled rating
				for (Rating rate : show.getRatings()) {
					// One rating with a value above 0 and a server id other than 1 makes the grid
					// visible.
					if(rate.getRating() > 0 && !(rate.getServerID() == 1)){
						isRatingSync = true;
						break;
					}
				}
				
				if(isRatingSync){
					// contentRating carries this id itself, and findViewById returns the view when
					// its own id matches, so this toggles contentRating.
					contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.VISIBLE);
				}else{
					contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);
				}
			}else{
				contentRating.findViewById(R.id.content_rating_holder_grid).setVisibility(View.GONE);
			}
			
			// The fetch thread passes true, so newly copied description and extra text appear. The
			// immediate refresh passes false and leaves the details to refreshAttached.
			if(hideSummaryText){
				refreshDetails(show);
			}
		}
	}

	@Override
	public void refreshAttached() {
		// Only the first call does any work.
		if(attached){
			return;
		}

		// Needs the views from getView, since detailContent is null before it runs.
		if(!detailRefreshed){
			refreshDetails(show);
			// Wrapping is enabled after the text has been set.
			detailContent.setWrapEnabled(true);
			detailRefreshed = true;
		}

		attached = true;
	}

	@Override
	public void refreshDetached() {

	}

	/**
	 * Every newline in the description is doubled, so "A\nB" becomes "A\n\nB" and paragraphs are
	 * separated by a blank line. A null description leaves the previous text untouched.
	 */
	private void refreshDetails(TVShowBase show){
		//Fill details

		if(show.getShowDescription() != null){
			StringBuffer sb = new StringBuffer();
			sb.append(show.getShowDescription().replaceAll("\n", "\n\n"));

			detailContent.setText(sb.toString(),true);
			detailContent.setDrawingCacheEnabled(true);
			
		}

		String extraTxt = show.getShowExtraDescription();

		// When extra text exists, both it and its holder are shown with the same typeface as the
		// title.
		if(extraTxt != null){
			contentExtra.setText(extraTxt);
			Typeface tf = TypefaceUtil.getInstance(mContext).getGuardianTypeface();
			contentExtra.setTypeface(tf);
			contentExtra.setVisibility(View.VISIBLE);
			ratingExtraHolder.setVisibility(View.VISIBLE);
		}else{
			contentExtra.setVisibility(View.GONE);
			// The holder stays visible while the rating grid is shown. This check relies on
			// refrehsViews having set the grid's visibility before calling here.
			if(contentRating.getVisibility() == View.GONE){
				ratingExtraHolder.setVisibility(View.GONE);
			}
		}
	}

}

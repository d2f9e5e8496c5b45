/*
 * Builds one block of the programme grid per call: either a show's box sized by its duration, or
 * an invisible spacer that pushes a column's first show down to its start time. The grid's day
 * begins at 05:00, and each minute maps to dipsPerMin pixels, so block heights line up across
 * columns. The caller fills getMContent, hands over the fragment with setItemClickListener, and
 * calls getView for each position. No views are recycled, since each call inflates a new one.
 * Tapping a real show forwards it to the fragment's show-selected callback.
 */
package de.galvirix.tvproapp.tvpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.customviews.ListImageView;
import de.galvirix.tvproapp.tvpro.fragments.OverviewFragment;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.utils.GridViewUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class OverviewContentAdapter<T> {

	/**
	 * Grid items of one column; filled by callers through getMContent.
	 */
	private ArrayList<OverviewFragment.SimpleGridItems> mContent = new ArrayList<OverviewFragment.SimpleGridItems>();
	/**
	 * Pixels per minute of airtime.
	 */
	private float dipsPerMin;
	/**
	 * Equals the item padding. It is subtracted from each block's height and added back as a
	 * bottom margin, so the gap stays inside the time slot.
	 */
	private float bottomMargin;
	/**
	 * Block width, i.e. the row width minus the item padding.
	 */
	private int rowWidth;
	private GridViewUtil gridUtil;
	private Context context;
	private OverviewFragment frag;
	private LayoutInflater inflater;

	// Construction & initialization
	public OverviewContentAdapter(Context context, int resourceID) {
		this.context = context;
		gridUtil = new GridViewUtil(context);
		dipsPerMin = context.getResources().getDimension(R.dimen.overview_dip_per_minute);
		rowWidth = (int) (context.getResources().getDimension(R.dimen.overview_row_width) - 
				context.getResources().getDimension(R.dimen.overview_item_padding));
		bottomMargin = context.getResources().getDimension(R.dimen.overview_item_padding);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ArrayList<OverviewFragment.SimpleGridItems> getMContent()
	{
		return mContent;
	}
	
	/**
	 * Returns minutes from 05:00 of the same day to start, e.g. 06:30 gives 90 and 04:00 gives
	 * -60. Seconds and milliseconds are copied from start and cancel out.
	 */
	private long getTimeDiffMins(Date start)
	{
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(start);
		startCal.set(Calendar.HOUR_OF_DAY, 5);
		startCal.set(Calendar.MINUTE, 0);
		long diff = start.getTime() - startCal.getTimeInMillis();
		return diff/60000L;
	}

	public View getView(int pos) {
		
		// inflate row layout
		final RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.tvpro_gridview_content_items, null);

		// create view holder
		OverViewContentHolder holder = new OverViewContentHolder();

		holder.contentTitle = (TextView) view.findViewById(R.id.gridview_name_current_content);
		holder.contentGenre = (TextView) view.findViewById(R.id.gridview_detail_content_genre);
		holder.contentStart = (TextView) view.findViewById(R.id.gridview_current_content_start);
		holder.imageView = (ListImageView) view.findViewById(R.id.gridview_image_holder);
		holder.imageViewAlternate = (ListImageView) view.findViewById(R.id.gridview_alternate_image_holder);
		holder.alternateContentGenre = (TextView) view.findViewById(R.id.gridview_alternate_detail_content_genre);
		holder.imageTipps = (ImageView) view.findViewById(R.id.gridview_current_content_isTipp);
		holder.details = (TextView) view.findViewById(R.id.gridview_details);
		holder.badgeLiveTv = (ImageView) view.findViewById(R.id.badge_live_tv_small);

		// add handler
		view.setTag(holder);

		final OverviewFragment.SimpleGridItems gridItem = getMContent().get(pos);

		if(!gridItem.isDummy)
		{
			final TVShowBase show = gridItem.show;
			holder.show = show;

			// Valid shows get a background chosen by their lower-cased show type; other shows get
			// the expired drawable.
			if(TVProDateTimeUtil.isShowValid(show))
			{
				// resolve content layout attributes
				int res = gridUtil.getDrawable(show.getShowType().toLowerCase(Locale.getDefault()));
				view.setBackgroundResource(res);
			}
			else
			{
				view.setBackgroundResource(R.drawable.overview_content_drawable_expired);
			}

			ViewGroup.LayoutParams param = view.getLayoutParams();
			if(param != null)
			{
				param.width = (int) context.getResources().getDimension(R.dimen.overview_row_width);
				view.setLayoutParams(param);
			}
			else
			{
				// Only the column's first show is clipped at 05:00.
				if(pos == 0)
				{
					// first show started before 5am: height counts only from 5am on
					Calendar firstItemCal = Calendar.getInstance();
					firstItemCal.setTime(show.getShowStatus());
					if(firstItemCal.get(Calendar.HOUR_OF_DAY) < 5) // is before 5am
					{
						Calendar dayStart = Calendar.getInstance();
						dayStart.setTime(show.getShowStatus());
						dayStart.set(Calendar.HOUR_OF_DAY, 5);
						dayStart.set(Calendar.MINUTE, 0);
						// Height counts from 05:00 to the show's end. For example, a 04:30 start
						// lasting 60 minutes ends at 05:30, giving 30 * dipsPerMin.
						long endTimeInMillis = show.getShowStatus().getTime() + (show.getDuration() * 60000);
						Date endDate = new Date(endTimeInMillis);
						Calendar end = Calendar.getInstance();
						end.setTime(endDate);
						long diff = endDate.getTime() - dayStart.getTime().getTime();
						diff = diff/60000L;
						int height = (int)(diff * dipsPerMin);
						LinearLayout.LayoutParams sizerView = null;
						// Height minus bottomMargin, plus an equal bottom margin, keeps the whole
						// slot equal to the airtime.
						sizerView = new LinearLayout.LayoutParams(rowWidth,height - (int)bottomMargin);
						sizerView.setMargins(0, 0, 0, (int)bottomMargin);
						view.setLayoutParams(sizerView);
					}
					else
					{
						// A show starting at or after 05:00 is sized by its full duration.
						int height = (int)(show.getDuration() * dipsPerMin);
						LinearLayout.LayoutParams sizerView = null;
						sizerView = new LinearLayout.LayoutParams(rowWidth,height - (int)bottomMargin);
						sizerView.setMargins(0, 0, 0, (int)bottomMargin);
						view.setLayoutParams(sizerView); 
					}
				}
				else
				{
					int height = (int)(show.getDuration() * dipsPerMin);
					LinearLayout.LayoutParams sizerView = null;
					sizerView = new LinearLayout.LayoutParams(rowWidth,height - (int)bottomMargin);
					sizerView.setMargins(0, 0, 0, (int)bottomMargin);
					view.setLayoutParams(sizerView);
				}
			}
		}
		else
		{
			// invisible spacer at the top of the column
			if(pos == 0)
			{
				// A spacer at exactly 05:00 gets only the fixed dummy margin. Other times add the
				// minutes after 05:00, e.g. 05:45 gives 45 * dipsPerMin plus the dummy margin. A
				// time before 05:00 leaves the spacer unsized and visible.
				if(gridItem.isDummy && gridItem.timeNext != null)
				{
					Calendar dummyCal = Calendar.getInstance();
					dummyCal.setTime(gridItem.timeNext);
					if(dummyCal.get(Calendar.HOUR_OF_DAY) == 5 
							&& dummyCal.get(Calendar.MINUTE) == 0)
					{ // no need to add height
						LinearLayout.LayoutParams sizerView = null;
						sizerView = new LinearLayout.LayoutParams(rowWidth ,(int)(context.getResources().getDimension(R.dimen.overview_dummy_margin) - bottomMargin));
						sizerView.setMargins(0, 0, 0, (int)bottomMargin);
						view.setLayoutParams(sizerView);
						view.setVisibility(View.INVISIBLE);
					}
					else
					{
						long diff = getTimeDiffMins(gridItem.timeNext);
						if(diff > 0)
						{
							LinearLayout.LayoutParams sizerView = null;
							sizerView = new LinearLayout.LayoutParams(rowWidth,(int)(diff * dipsPerMin) + (int)(context.getResources().getDimension(R.dimen.overview_dummy_margin)) - (int)bottomMargin);
							sizerView.setMargins(0, 0, 0, (int)bottomMargin);
							view.setLayoutParams(sizerView);
							view.setVisibility(View.INVISIBLE);
						}
					} 
				}
			}
		}
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// Taps on dummy spacers are ignored, as are taps before a fragment is set. After a
				// selection, restoreResume is flagged on the fragment.
				if(frag != null && gridItem != null && !gridItem.isDummy && gridItem.show != null)
				{
					if(frag.getShowSelectedCallback() != null)
					{
						frag.getShowSelectedCallback().onShowItemSelected(gridItem.show);
						frag.restoreResume = true;

						// Google Analytics
						if (null != TVProBaseActivity.dev_tracking) {
							TVProBaseActivity.dev_tracking.setScreenName("start/grid/detailview");
							TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
						}
					}
				}
			}
		});
		ViewGroup.LayoutParams params = view.getLayoutParams();

		// Blocks shorter than the cleanup threshold lose all child views and show only their
		// background.
		if(params != null && params.height < context.getResources().getDimension(R.dimen.overview_min_cleanup_threashold))
			view.removeAllViews();

		return view;
	}

	public void setItemClickListener(OverviewFragment frag)
	{
		this.frag = frag;
	}


	/**
	 * Holds the grid block's views and the show bound to it; the image view fields come from
	 * TVProViewHolder.
	 */
	public static class OverViewContentHolder extends TVProStickyListAdapterBase.TVProViewHolder
	{
		/* content title */
		public TextView contentTitle;
		/* content genre */
		public TextView contentGenre;
		/* show start time */
		public TextView contentStart;
		/* tip indicator image view */
		public ImageView imageTipps;
		/* alternate content genre */
		public TextView alternateContentGenre;
		/* details */
		public TextView details;
		/* show model associated with cached rows and columns */
		public TVShowBase show;
		/* badge live tv button */
		public ImageView badgeLiveTv;
	}

}

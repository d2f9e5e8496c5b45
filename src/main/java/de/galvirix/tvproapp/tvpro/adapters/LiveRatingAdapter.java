/*
 * Feeds a list of channels on air now, with one row per SimpleRatingListItem. Each row shows the
 * show name, channel number and logo, the audience rating, a progress bar for the running show, a
 * teaser for the next show and an optional live-TV badge. Callers fill the list returned by
 * getmContent, and the ListView then calls getCount, getItemViewType and getView. When the gold
 * banner is requested and no gold subscription is active, a banner row takes position 0 and every
 * item moves down by one. getCount, getItem, getItemId, getItemViewType and getView all apply this
 * same offset.
 */
package de.galvirix.tvproapp.tvpro.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.subscription.SubscriptionActivity;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.items.SimpleRatingListItem;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;
import de.galvirix.tvproapp.tvpro.utils.TypefaceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class LiveRatingAdapter extends BaseAdapter
{
	/**
	 * Backing rows, filled by callers through getmContent; the adapter itself only reads them.
	 */
	private final ArrayList<SimpleRatingListItem> mContent = new ArrayList<SimpleRatingListItem>();
	private Context context;// activity context
	private int resourceID; // layout resourceid
	/**
	 * Position of the row highlighted on landscape tablets. It counts raw list positions, so the
	 * banner row is included when it is shown.
	 */
	private int activated = 0; // activated index
	/**
	 * Stored and returned only; none of the drawing code here reads it.
	 */
	private int activateShowID; // activate show ID
	/**
	 * Created in init with the German locale; targetFormat renders the next show's start as HH:mm.
	 */
	private SimpleDateFormat stringTODate;
	private SimpleDateFormat targetFormat;
	private Typeface guardianTypeface;
	/**
	 * Caller's request for the banner; shouldShowGoldBanner also checks the subscription before
	 * the banner appears.
	 */
	private boolean _showGoldBanner = false;
	/**
	 * A single banner view, inflated once and returned as-is for position 0, so it is never
	 * rebound as a regular row.
	 */
	private final View _goldBanner;

	public LiveRatingAdapter(final Context context, final int resourceID)
	{
		init(context, resourceID);

		_goldBanner = LayoutInflater.from(context).inflate(R.layout.tvpro_banner_gold_channel_switch, null);
		_goldBanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
                final Intent intent = new Intent(context, SubscriptionActivity.class);
                // The launch-source extra is added unless TVProMiscUtil.isKindleFire reports true.
                if (!TVProMiscUtil.isKindleFire())
                {
                    intent.putExtra("LaunchFrom", 99999);
                }
				context.startActivity(intent);

				// Analytics event
				FirebaseAnalytics.getInstance(context).logEvent("gold_banner_remote", new Bundle());
                SubscriptionManager.getInstance().getSubscriptionConfiguration()
                        .setPurchaseEventTracker("gold_banner_remote");
			}
		});
	}

	static class ViewHolder
	{
		/* Current Content Name */
		public TextView currentContent;
		/* Content Percent Rating */
		public TextView ratingtext;
		/* Content Provider Logo ARD,ZDF, PRO7 etc*/
		public ImageView contentProvider;
		/*progress indicating if the show is running */
		public ProgressBar progressBar;
		/* next content information */
		public TextView nowAndNext;
		/* channel number */
		public TextView channelNumber;
		/* livetv banner */
		public ImageView buttonLiveTv;
	}

	/**
	 * Returns oldDate minus newDate in milliseconds, which is positive when oldDate lies later.
	 * For example, a start 10 minutes ahead of now gives 600000.
	 */
	public static long getTimeDifference(Date oldDate, Date newDate)
	{
		return oldDate.getTime() - newDate.getTime();
	}

	public boolean getShowGoldBanner() {
		return _showGoldBanner;
	}

	public void setShowGoldBanner(final boolean showGoldBanner) {
		_showGoldBanner = showGoldBanner;
	}

	/**
	 * True only when the caller enabled the banner and the user has no active gold subscription.
	 * The check runs on every call, so every position mapping sees the current subscription state.
	 */
	private boolean shouldShowGoldBanner() {
		if (!_showGoldBanner)
			return false;

		return !SubscriptionManager.getInstance().isGoldActive();
	}

	/**
	 * Get activated index
	 *
	 * @return activated index
	 */
	public int getActivatedIndex()
	{
		return activated;
	}

	/**
	 * Set activated index
	 *
	 * @param touch current activated  index
	 */
	public void setActivatedIndex(int touch) {
		this.activated = touch;
	}

	public int getActivateShowID() {
		return activateShowID;
	}


	@Override
	public int getCount()
	{
		// An empty list yields 0 rows, so the banner never appears alone. Otherwise the banner
		// adds one row, e.g. 10 items give 11.
		final int size = mContent.size();
		if (size == 0)
			return 0;

		if (!shouldShowGoldBanner())
			return size;

		return size + 1;
	}

	@Override
	public SimpleRatingListItem getItem(final int position)
	{
		// The banner row has no data item, so position 0 gives null and later positions map to
		// index position - 1.
		if (shouldShowGoldBanner()) {
			if (position == 0)
				return null;

			return mContent.get(position - 1);
		}

		return mContent.get(position);
	}

	@Override
	public long getItemId(final int position)
	{
		if (shouldShowGoldBanner()) {
			// The banner row uses Integer.MAX_VALUE as its id.
			if (position == 0)
				return Integer.MAX_VALUE;

			final SimpleRatingListItem item = mContent.get(position - 1);
			// A missing channel is built from the show's provider and cached on the item for later
			// calls. Ids follow the channel, which is what hasStableIds promises.
			if (item.channel == null)
				item.channel = new Channel(item.tvShow.getShowProvider());
			return item.channel.getID();
		}

		final SimpleRatingListItem item = mContent.get(position);
		if (item.channel == null)
			item.channel = new Channel(item.tvShow.getShowProvider());
		return item.channel.getID();
	}

	@Override
	public int getViewTypeCount() {
		// Type 1 is the banner and type 0 a regular row. Separate types keep the ListView from
		// passing the banner as convertView to a regular row, whose tag must be a ViewHolder.
		return 2;
	}

	@Override
	public int getItemViewType(final int position) {
		if (position == 0 && shouldShowGoldBanner())
			return 1;

		return 0;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		final SimpleRatingListItem item;
		if (shouldShowGoldBanner()) {
			// The banner ignores convertView and is returned directly.
			if (position == 0)
				return _goldBanner;

			item = mContent.get(position - 1);
		}
		else
			item = mContent.get(position);

		ViewHolder holder;

		View view = convertView;
		// Only fresh rows look up their child views; recycled rows reuse the holder stored in the
		// tag.
		if (view == null)
		{
			// inflate row layout
			view = LayoutInflater.from(context).inflate(resourceID, parent, false);

			// create view holder
			holder = new ViewHolder();

			holder.ratingtext = (TextView)view.findViewById(R.id.rating_current_content);
			holder.contentProvider = (ImageView)view.findViewById(R.id.logo_content_provider);
			holder.currentContent = (TextView)view.findViewById(R.id.name_current_content);
			holder.nowAndNext = (TextView)view.findViewById(R.id.now_and_next);
			holder.channelNumber = (TextView)view.findViewById(R.id.channel_number);
			holder.progressBar = (ProgressBar)view.findViewById(R.id.status_current_content_progress);
			holder.buttonLiveTv = (ImageView)view.findViewById(R.id.button_live_tv_small);

			// Check if hidden view exists and hide it
			final View hiddenView = view.findViewById(R.id.HideMe);
			if (hiddenView != null)
				hiddenView.setVisibility(View.INVISIBLE);

			// tag row with show id and holder
			view.setId(item.tvShow.getShowServerID());
			view.setTag(holder);
		}
		else
		{
			// recycle view holder
			holder = (ViewHolder)view.getTag();
		}

		final TVShowBase tvShow = item.tvShow;

		if (tvShow != null && holder.currentContent != null)
		{
			holder.currentContent.setTypeface(guardianTypeface);
			holder.currentContent.setText(tvShow.getShowName());
		}

		// Uses the item's cached channel if present; otherwise it builds a temporary Channel from
		// the provider without storing it.
		int channelNumber;
		// Channel Number
		if (item.channel != null)
			channelNumber = item.channel.getNumber();
		else
			channelNumber = new Channel(tvShow.getShowProvider()).getNumber();

		// Show Number if it is a valid number
		if (channelNumber >= 0)
		{
			// A negative number means the channel has no number, and the field is then hidden.
			holder.channelNumber.setText(Integer.toString(channelNumber));
			holder.channelNumber.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.channelNumber.setVisibility(View.GONE);
		}

		// channel logo from shared cache
		Bitmap bimap = null;
		// The logo comes from the shared cache, keyed by provider server id. Without a provider or
		// a cached bitmap, the image view is hidden.
		if(tvShow.getShowProvider() != null)
			bimap = TVProSharedDataHolder.getInstance().getLogo(tvShow.getShowProvider().getProviderServerID(),context);

		if(bimap != null)
		{
			holder.contentProvider.setImageBitmap(bimap);
			holder.contentProvider.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.contentProvider.setVisibility(View.GONE);
		}


		if(holder.ratingtext != null && item.channelMap != null)
		{
			if(item.channelMap.getChannelRating() > 0)
			{
				holder.ratingtext.setVisibility(View.VISIBLE);
				// A rating of 12 becomes "12%", and the span covers every character except the
				// last, so "12" draws at twice the size of "%". A rating of zero or less blanks
				// the text but keeps its space (INVISIBLE).
				SpannableString span = new SpannableString(item.channelMap.getChannelRating()+"%");
				span.setSpan(new RelativeSizeSpan(2.0f), 0, span.length()-1, 0);
				holder.ratingtext.setText(span);
			}
			else
			{
				holder.ratingtext.setVisibility(View.INVISIBLE);
				holder.ratingtext.setText("");
			}
		}


		// Progress bar update
		if(tvShow.getShowStatus() != null)
		{
			Date showStarts = tvShow.getShowStatus();
			if(showStarts != null)
			{
				// The show's end is its start plus the duration in minutes converted to
				// milliseconds.
				long endShow = showStarts.getTime() + (tvShow.getDuration() * 60000);
				// The end-to-now difference is turned into whole minutes, subtracted from the
				// duration and scaled to percent. For example, a duration of 60 with a timeDiff of
				// 15 minutes gives (60 - 15) * 100 / 60 = 75. A zero duration yields -1, and any
				// negative result hides the bar.
				long timeDiff = TVProDateTimeUtil.getTimeDifference(new Date(endShow), new Date(System.currentTimeMillis()));
				// elapsed share of the show in percent
				int showStatus = tvShow.getDuration() > 0 ? (int) ((tvShow.getDuration() - timeDiff / 60000L) * 100L / tvShow.getDuration()) : -1;

				if(showStatus >= 0)
				{
					holder.progressBar.setProgress(showStatus);
					// set drawable
					holder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.custom_progressbar));
					holder.progressBar.setVisibility(View.VISIBLE);
				}
				else
					holder.progressBar.setVisibility(View.INVISIBLE);
			}
		}

		// Next show info
		if(holder.nowAndNext != null && item.nextShow != null)
		{
			// Text and visibility are set on every bind so a recycled row does not keep an earlier
			// teaser.
			getNowAndNextInfo(item.nextShow,holder.nowAndNext);
			holder.nowAndNext.setVisibility(View.VISIBLE);
		}
		else
			holder.nowAndNext.setVisibility(View.INVISIBLE);


		// Reset to white first so that a recycled row drops an earlier highlight.
		view.setBackgroundColor(Color.WHITE);

		// Only on landscape tablets, with a layout other than channel_switch_row_content, does the
		// activated position turn light grey.
		if (TVProMiscUtil.isTablet(context)
				&& context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				&& resourceID != R.layout.channel_switch_row_content
				&& activated == position)  // set to no selection color selector
		{
			view.setBackgroundColor(Color.LTGRAY);
		}

		// LiveTV
		if (null != holder.buttonLiveTv) {
			// The badge appears only while the show is running and its provider offers live TV.
			if (tvShow.getShowProvider().isLiveTvAvailable() && TVProDateTimeUtil.isShowRunning(tvShow)) {
				// When the live-TV package is not installed, the badge is enlarged to the ad size.
				// It shows the German or English ad image, chosen by the system locale's language
				// rather than the app's.
				if (!TVProMiscUtil.isPackageInstalled("de.livetvapp.livetv", context)) {

					// Set the right width and height
					holder.buttonLiveTv.getLayoutParams().width = (int) context.getResources().getDimension(R.dimen.usertipps_list_livetv_badge_ad_w);
					holder.buttonLiveTv.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.usertipps_list_livetv_badge_ad_h);
					holder.buttonLiveTv.requestLayout();

					if (ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage().equals("de"))
						holder.buttonLiveTv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.button_live_tv_small_ad_de));
					else
						holder.buttonLiveTv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.button_live_tv_small_ad_en));
                }

				holder.buttonLiveTv.setVisibility(View.VISIBLE);
				// The listener is recreated on each bind so it captures this row's show.
				holder.buttonLiveTv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TVProFragmentsUtil.openInLiveTvApp(context, tvShow);
					}
				});
			} else {
				holder.buttonLiveTv.setVisibility(View.GONE);
			}
		}

		return view;
	}

	/**
	 * Returns the live backing list itself; callers change it directly and then notify the
	 * adapter.
	 */
	public ArrayList<SimpleRatingListItem> getmContent() {
		return mContent;
	}

	/**
	 * Next and Now information
	 * @param show next show
	 * @param txtNextAndNow target text view
	 */
	private void getNowAndNextInfo(TVShowToday show,TextView txtNextAndNow)
	{
		Date  dateStart = show.getShowStatus();
		// Without a start time, neither helper runs and the text is not rewritten.
		if(dateStart != null)
		{
			Date nowDate = new Date();
			stringTODate.format(nowDate);
			long timeDiff = getTimeDifference(dateStart, nowDate);
			// A start up to 30 minutes ahead (1800000 ms), or one already past, goes to
			// startingSoon; later starts show a clock time instead.
			if(timeDiff <= 1800000L)
			{
				startingSoon(timeDiff,txtNextAndNow, show);
			}
			else
			{
				haveSomeTime(dateStart,txtNextAndNow, show);
			}
		}
	}

	private void startingSoon(long timeDiff,TextView view,TVShowToday nowAndNext)
	{
		if(view != null)
		{
			if(view instanceof TextView)
			{
				String message = "";
				int modTime = (int) timeDiff;
				// From 1 to under 5 minutes, the text is bold "in N Min.", e.g. 180000 ms gives 3.
				// Under a minute, including a start already past, shows bold almost-started text.
				// Over 5 minutes shows plain "in N Min." with truncated minutes, e.g. 299999 ms
				// reads 4.
				if((modTime >= 60000) && (timeDiff < 300000L)) {
					message += "<b>" + context.getResources().getString(R.string.show_in) + " "
							+ (int) (timeDiff/60000L)+" Min.</b> "+nowAndNext.getShowName();
				}
				else if(modTime < 60000)
					message += "<b> "+context.getResources().getString(R.string.show_next_almost_started)+" </b> "+nowAndNext.getShowName();
				else if(timeDiff > 300000L) {
					message += context.getResources().getString(R.string.show_in) + " "
							+ (int) (timeDiff/60000L)+" Min. "+nowAndNext.getShowName();
				}

				((TextView) view).setText(Html.fromHtml(message));
				// Highlighted under 5 minutes and transparent otherwise; the background is set
				// every time because rows are recycled.
				if(timeDiff < 300000L)
					((TextView) view).setBackgroundColor(context.getResources().getColor(R.color.text_highlight));
				else
					((TextView) view).setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			}
		}
	}

	private void haveSomeTime(Date nextDate,TextView view,TVShowToday nowAndNext)
	{
		if(view != null)
		{
			if(view instanceof TextView)
			{
				if(nextDate.getMinutes() == 0)
				{
					// The start is rendered as HH:mm by the German-locale targetFormat.
					String message = context.getResources().getString(R.string.show_next_starts_at)+" "+targetFormat.format(nextDate)+" "+nowAndNext.getShowName();
					view.setText(message);
				}
				else
				{
					String message = context.getResources().getString(R.string.show_next_starts_at)+" "+targetFormat.format(nextDate)+" "+nowAndNext.getShowName();
					view.setText(message);
				}
				((TextView) view).setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			}
		}
	}

	/**
	 * Stores the context and row layout and loads the typeface and the German-locale date formats.
	 * The constructor calls it before inflating the banner.
	 */
	private void init(final Context context, int resourceID)
	{
		this.context = context;
		this.resourceID = resourceID;
		guardianTypeface = TypefaceUtil.getInstance(context).getGuardianTypeface();
		stringTODate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
		targetFormat = new SimpleDateFormat("HH:mm",Locale.GERMANY);
	}

	/**
	 * @param activateShowID the activateShowID to set
	 */
	public void setActivatedShowID(int activateShowID) {
		this.activateShowID = activateShowID;
	}
}

/*
 * Binds TV listing rows and their time headers for a sticky-header list whose SimpleMainListItem
 * content is read through the base adapter. getHeaderId groups shows by start hour, with 20:15
 * starts as a group of their own, and getHeaderView prints each group's start time as HH:mm.
 * getView reuses a ListingsViewHolder per row and either turns the row into a banner or fills the
 * regular layout, choosing between cached channel logos and teaser images queued on
 * TVProMainActivity.taskThreadPool. State set once in init, such as logoOnly, networkAvailable,
 * the typeface and the HH:mm format, steers every row, together with the inherited flingDetected
 * and activated fields.
 */
package de.galvirix.tvproapp.tvpro.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.customviews.ListBannerImageView;
import de.galvirix.tvproapp.tvpro.customviews.ListImageView;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.items.SimpleMainListItem;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.multimedia.ListingImageTask;
import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;
import de.galvirix.tvproapp.tvpro.utils.TypefaceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class TVProListingsAdapter extends TVProStickyListAdapterBase {

	/**
	 * init must run before any row is bound, because getView and getHeaderView read the context,
	 * targetFormat and typeface it sets; a null activity leaves all of them unset.
	 */
	public TVProListingsAdapter(FragmentActivity mainActExt) {
		super();
		init(mainActExt);
	}

	/**
	 * Loaded once in init and applied to every show name in getView.
	 */
	private Typeface guardianTypeface;

	// Sticky header view related stuff (header 'HH:mm' strings)
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// Header views are recycled like rows: the holder is created once per inflated header and
		// read back from the view tag afterwards.
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.tvpro_sticky_list_header, parent, false);
			holder.headerTitle = (TextView) convertView
					.findViewById(R.id.list_sticky_header);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// The header text is the start time of the show at this position, formatted as HH:mm with
		// the shared targetFormat; the header field keeps the last text drawn.
		Date headerTime = ((SimpleMainListItem) getmContent().get(position))
				.getTvShow().getShowStatus();
		header = targetFormat.format(headerTime);

		holder.headerTitle.setText(header);
		// Remember the first header of the 20:15 prime time slot.
		if (headerTime.getHours() == 20 && headerTime.getMinutes() == 15
				&& primePosition == -1) {
			// Once primePosition is no longer -1, later 20:15 headers leave it unchanged, so it
			// holds the first such header drawn, which need not be the lowest position if the list
			// was scrolled first.
			primePosition = position;
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Shows with the same start hour since the epoch share a header id. A 20:15 start adds 15
		// (the minutes in 900000 ms) to its hour count, so it gets a header separate from earlier
		// starts in that hour: with hour count H, a 20:05 start gives H and a 20:15 start gives H
		// + 15.
		if (!getmContent().isEmpty()) {
			Date headerTime = getmContent().get(position).getTvShow()
					.getShowStatus();
			if (headerTime.getHours() == 20 && headerTime.getMinutes() == 15) {
				return TimeUnit.MILLISECONDS.toHours(headerTime.getTime())
						+ TimeUnit.MILLISECONDS.toMinutes(900000L);
			} else {
				return TimeUnit.MILLISECONDS.toHours(headerTime.getTime());
			}
		} else {
			// Empty content yields 0 instead of indexing into the list.
			return 0;
		}
	}

	// ----------------------------------end header-------------------------------------------------

	@Override
	public View getView(int position, View row, ViewGroup parent) {

		SimpleMainListItem item = null;
		TVShowBase itemTvShow = null;
		ListingsViewHolder holder;
		// Remembered so the detach listener further down is added only to newly inflated rows and
		// not again each time a row is recycled.
		boolean inflated = row == null;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(
					R.layout.tvpro_main_row_content, null);
			holder = new ListingsViewHolder();
			holder.imageView = (ListImageView) row.findViewById(R.id.image_holder);
			holder.showName = (TextView) row.findViewById(R.id.name_current_content);
			holder.showStatus_start = (TextView) row
					.findViewById(R.id.status_current_content_start);
			holder.showStatus_progress = (ProgressBar) row
					.findViewById(R.id.status_current_content_progress);
			holder.showStatus_end = (TextView) row
					.findViewById(R.id.status_current_content_end);
			holder.contentProvider = (TextView) row
					.findViewById(R.id.name_content_provider_short);
			holder.channelNumber = (TextView) row.findViewById(R.id.channel_number);
			holder.genreType = (TextView) row.findViewById(R.id.content_type);
			holder.contentShortDesc = (TextView) row
					.findViewById(R.id.content_description);
			holder.tippsImageView = (ImageView) row.findViewById(R.id.is_Pro_Tipp);
			holder.watchListStatus = (ImageView) row
					.findViewById(R.id.content_watchlist_toggle);
			holder.bannerImage = (ListBannerImageView) row
					.findViewById(R.id.bannerImage);
			holder.bannerHolder = (RelativeLayout) row.findViewById(R.id.banner_holder);
			holder.dummbySeperator = (TextView) row
					.findViewById(R.id.status_dummy_separator);
			holder.badgeLiveTv = (ImageView) row.findViewById(R.id.badge_live_tv_small);
			row.setTag(holder);
		} else {
			holder = (ListingsViewHolder) row.getTag();
		}
		// A null item or show leaves itemTvShow null, which skips all show-specific binding below
		// but still resets the row to the regular layout.
		item = getItem(position);
		if (null != item)
			itemTvShow = item.getTvShow();
		// Shows whose provider has server ID 728 become banner rows: a gray background, the teaser
		// queued from the tablet image URL, every regular view hidden, and an early return that
		// skips all binding below.
		if (null != itemTvShow && null != itemTvShow.getShowProvider()
				&& 728 == itemTvShow.getShowProvider().getProviderServerID()) {
			holder.bannerHolder.setVisibility(View.VISIBLE);
			row.setBackgroundColor(Color.GRAY);

			String imageURL = UrlConstants.BASE_URL_IMAGE_TABLET
					+ itemTvShow.getTeaserURL();
			// ListingImageTask receives the whole holder, so imageURL has to be set before
			// submitting; a rejected submit is only logged and that task does not run.
			holder.imageURL = imageURL;
			try {
				TVProMainActivity.taskThreadPool.submit(new ListingImageTask((Activity) context,
						false, holder));
			} catch (RejectedExecutionException re) {
				re.printStackTrace();
			}
			holder.dummbySeperator.setVisibility(View.INVISIBLE);
			holder.contentProvider.setVisibility(View.INVISIBLE);
			holder.channelNumber.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.INVISIBLE);
			holder.contentShortDesc.setVisibility(View.INVISIBLE);
			holder.genreType.setVisibility(View.INVISIBLE);
			holder.showName.setVisibility(View.INVISIBLE);
			holder.showStatus_end.setVisibility(View.INVISIBLE);
			holder.showStatus_progress.setVisibility(View.INVISIBLE);
			holder.showStatus_start.setVisibility(View.INVISIBLE);
			holder.tippsImageView.setVisibility(View.INVISIBLE);
			holder.watchListStatus.setVisibility(View.INVISIBLE);
			holder.badgeLiveTv.setVisibility(View.INVISIBLE);
			return row;
		}
		// A recycled row may have been a banner row, so the white background and the views hidden
		// there are restored before binding.
		row.setBackgroundColor(Color.WHITE);
		// Reset the row to the regular listing layout.
		holder.dummbySeperator.setVisibility(View.VISIBLE);
		holder.bannerHolder.setVisibility(View.INVISIBLE);
		holder.contentProvider.setVisibility(View.VISIBLE);
		holder.imageView.setVisibility(View.VISIBLE);
		holder.contentShortDesc.setVisibility(View.VISIBLE);
		holder.genreType.setVisibility(View.VISIBLE);
		holder.showName.setVisibility(View.VISIBLE);
		holder.showStatus_end.setVisibility(View.VISIBLE);
		holder.showStatus_progress.setVisibility(View.VISIBLE);
		holder.showStatus_start.setVisibility(View.VISIBLE);
		holder.tippsImageView.setVisibility(View.VISIBLE);
		holder.watchListStatus.setVisibility(View.VISIBLE);

		if (null != itemTvShow) {
			Bitmap mBitmap = null;

			// Daily tips get their own icon and other Pro tips the general one; shows that are not
			// tips hide the icon completely.
			if (itemTvShow instanceof TVShowBase && itemTvShow.isProTipp()) {
				holder.tippsImageView.setVisibility(View.VISIBLE);
				if (itemTvShow.isTagesTipp()) {
					holder.tippsImageView.setImageResource(R.drawable.tagestipp_pp);
				} else {
					holder.tippsImageView.setImageResource(R.drawable.protipp_listview);
				}
			} else {
				holder.tippsImageView.setVisibility(View.GONE);
			}
			if (itemTvShow.isToWatch()) {
				holder.watchListStatus.setVisibility(View.VISIBLE);
			} else {
				holder.watchListStatus.setVisibility(View.GONE);
			}
			if (null != holder.imageView) {
				holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
			// The cached channel logo is looked up only when the show has a provider; the branches
			// below use it as the image or as a placeholder.
			if (null != itemTvShow.getShowProvider()) {
				mBitmap = TVProSharedDataHolder
						.getInstance()
						.getLogo(itemTvShow.getShowProvider().getProviderServerID(),
								context);
			}
			// With the logo-only preference, or no network when init ran, only the cached logo is
			// shown; without a logo the image view collapses and its padding is cleared.
			if (logoOnly || !networkAvailable) {
				if (mBitmap != null) {
					holder.imageView.setImageBitmap(mBitmap);
					holder.imageView.setVisibility(View.VISIBLE);
					setPadding(holder);
				} else {
					holder.imageView.setVisibility(View.GONE);
					holder.imageView.setPadding(0, 0, 0, 0);
				}
			} else {
				// A show with a teaser URL shows the logo as a placeholder first; unless a fling
				// is in progress it then queues a ListingImageTask for the thumbnail URL, while
				// during a fling only the logo is set so scrolling starts no downloads.
				if (null != holder.imageView && null != itemTvShow.getTeaserURL()) {
					if (networkAvailable && !flingDetected) {
						setPadding(holder);
						holder.imageView.setImageBitmap(mBitmap);
						if (context != null) {
							String url = UrlConstants.BASE_URL_IMAGE_THUMBNAIL
									+ itemTvShow.getTeaserURL();
							holder.imageURL = url;
							try {
								TVProMainActivity.taskThreadPool.submit(new ListingImageTask(
										(Activity) context, false, holder));
							} catch (RejectedExecutionException e) {
								e.printStackTrace();
							}
						}
					} else if (flingDetected) {
						setPadding(holder);
						holder.imageView.setImageBitmap(mBitmap);
					}
					holder.imageView.setVisibility(View.VISIBLE);
				} else if (null != itemTvShow.getShowProvider()
						&& null != holder.imageView
						&& null == itemTvShow.getTeaserURL()) {
					// Without a teaser the cached logo comes first; failing that, the sender icon
					// URL built from the provider server ID is fetched, with a bitmap drawn from
					// the provider's short name passed along; with no short name the image is
					// hidden.
					if (mBitmap != null) {
						holder.imageView.setImageBitmap(mBitmap);
						setPadding(holder);
						holder.imageView.setVisibility(View.VISIBLE);
					} else if (null != itemTvShow.getShowProvider()
							&& null != itemTvShow.getShowProvider()
									.getStreamProviderShort()
							&& itemTvShow.getShowProvider()
									.getStreamProviderShort().length() > 0) {
						TVProFragmentsUtil.fetchImageAsync(
								UrlConstants.BASE_URL_SENDERS_ICON
										+ itemTvShow.getShowProvider()
												.getProviderServerID() + ".png",
								holder.imageView, MultiMediaUtil.textAsBitmap(
										itemTvShow.getShowProvider()
												.getStreamProviderShort(),
										R.color.channel_name_draw), context);
						setPadding(holder);
					} else {
						holder.imageView.setPadding(0, 0, 0, 0);
						holder.imageView.setVisibility(View.GONE);
					}
				}
			}

			// Set the teaser name.
			if (null != holder.showName) {
				holder.showName.setTypeface(guardianTypeface);
				if (null != itemTvShow.getShowName()) {
					holder.showName.setText(itemTvShow.getShowName());
				} else {
					// Spaces are set instead of leaving the text alone, so a recycled row never
					// keeps the previous show's name.
					holder.showName.setText("          ");
				}
			}
			// Set the teaser description.
			if (null != holder.contentShortDesc && null != itemTvShow.getShowDescription()) {
				setDescription(itemTvShow, holder);
				holder.contentShortDesc.setVisibility(View.VISIBLE);
			} else if (null != holder.contentShortDesc) {
				holder.contentShortDesc.setVisibility(View.INVISIBLE);
			}

			if (null != itemTvShow.getShowProvider() && null != holder.contentProvider
					&& null != itemTvShow.getShowProvider().getStreamProviderShort()) {
				holder.contentProvider.setText(itemTvShow.getShowProvider()
						.getStreamProviderShort());
				// The channel number comes from a Channel built around the provider; a negative
				// number hides the field.
				Channel channel = new Channel(itemTvShow.getShowProvider());
				int channelnr = channel.getNumber();
				if (channelnr >= 0) {
					holder.channelNumber.setText(Integer.toString(channelnr));
					holder.channelNumber.setVisibility(View.VISIBLE);
				} else {
					holder.channelNumber.setVisibility(View.GONE);
				}

			} else {
				holder.contentProvider.setVisibility(View.INVISIBLE);
				holder.channelNumber.setVisibility(View.GONE);
			}
			if (null != holder.genreType && null != itemTvShow.getGenre()
					&& null != itemTvShow.getShowType()) {
				// Shown as type, then genre, joined by a space; if either is missing the field is
				// hidden but keeps its old text.
				holder.genreType.setText(itemTvShow.getShowType() + " "
						+ itemTvShow.getGenre());
			} else if (null != holder.genreType) {
				holder.genreType.setVisibility(View.INVISIBLE);
			}

			if (null != holder.showStatus_start && null != holder.showStatus_end
					&& null != holder.showStatus_progress) {

				if (null != itemTvShow.getShowStatus()) {
					long duration, showRunDifference;
					Date show_Start = itemTvShow.getShowStatus();
					// The format is rebuilt for each row, and getHeaderView formats with this same
					// instance.
					targetFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
					if (null != targetFormat && null != show_Start) {
						duration = itemTvShow.getDuration() > 0 ? itemTvShow.getDuration()
								: 1; // Prevent possible divide by zero error.
						holder.showStatus_start.setText(targetFormat.format(show_Start));
						// The end is the start plus the clamped duration in minutes, e.g. a 20:15
						// start with 90 minutes ends at 21:45.
						Date show_end = new Date(show_Start.getTime() + (duration * 60000));
						holder.showStatus_end.setText(targetFormat.format(show_end));
						showRunDifference = TVProDateTimeUtil.getTimeDifference(show_end,
								new Date(System.currentTimeMillis()));
						// The difference is read as milliseconds and turned into minutes. A
						// 60-minute show with a difference of 900000 ms gives (60 - 15) * 100 / 60
						// = 75; a difference longer than the duration gives a negative value,
						// which hides the bar.
						int percentage = (int) (((itemTvShow.getDuration() - (showRunDifference / 60000L)) * 100) / duration);
						if (percentage >= 0) {
							holder.showStatus_progress.setProgress(percentage);
							holder.showStatus_progress.setProgressDrawable(context
									.getResources().getDrawable(
											R.drawable.custom_progressbar));
							holder.showStatus_progress.setVisibility(View.VISIBLE);
						} else {
							holder.showStatus_progress.setVisibility(View.INVISIBLE);
						}
					}
				} else {
					holder.showStatus_start.setVisibility(View.INVISIBLE);
					holder.showStatus_end.setVisibility(View.INVISIBLE);
					holder.showStatus_progress.setVisibility(View.INVISIBLE);
				}
			}
			// The live badge needs a provider offering live TV and a show that is running right
			// now.
			if (null != itemTvShow.getShowProvider()
					&& itemTvShow.getShowProvider().isLiveTvAvailable()
					&& TVProDateTimeUtil.isShowRunning(itemTvShow)) {

				holder.badgeLiveTv.setVisibility(View.VISIBLE);
			} else {
				holder.badgeLiveTv.setVisibility(View.GONE);
			}
		}

		final Object tag = row.getTag();
		// The listener captures this row's holder and is added once per row view. On detach it
		// drops the image and background drawables, so an off-screen row doesn't keep holding them.
		if (inflated) row.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				if (tag instanceof ListingsViewHolder) {
					// Release the image and background drawables of the detached row.
					((ListingsViewHolder) tag).imageView.setImageDrawable(null);
					((ListingsViewHolder) tag).imageView.setBackgroundResource(0);
					// setBackground exists only from API 16, so older versions use
					// setBackgroundDrawable instead.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						((ListingsViewHolder) tag).imageView.setBackgroundDrawable(null);
					} else
						((ListingsViewHolder) tag).imageView.setBackground(null);

				}

			}
		});
		// On landscape tablets the row at the inherited activated position is highlighted,
		// overriding the white background set above.
		if (TVProMiscUtil.isTablet(context)
				&& context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (activated == position) {
				row.setBackgroundColor(Color.LTGRAY);
			}
		}
		return row;
	}

	/**
	 * Everything here is read once per adapter: the logo-only preference (default false), display
	 * metrics, the typeface, the tablet flag and network availability, which getView does not
	 * check again itself.
	 */
	private void init(Context context) {
		if (context != null) {
			this.context = context;
			logoOnly = TVProPreferenceUtil.getSharedPreference(
					"APPEARANCE_SOUND_LOGO", context, false);
			targetFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
			displayMetrics = context.getResources().getDisplayMetrics();
			guardianTypeface = TypefaceUtil.getInstance(context).getGuardianTypeface();
			this.isTablet = TVProMiscUtil.isTablet(context);
			this.networkAvailable = TVProMiscUtil.isNetworkAvailable(context);
		}
	}

	/**
	 * Applies 10 dp of padding, converted to pixels for this context, on every side; branches that
	 * hide the image reset the padding to 0 instead.
	 */
	private void setPadding(ListingsViewHolder holder) {
		holder.imageView.setPadding(TVProMiscUtil.getAsDIP(10, context),
				TVProMiscUtil.getAsDIP(10, context),
				TVProMiscUtil.getAsDIP(10, context),
				TVProMiscUtil.getAsDIP(10, context));
	}

	/**
	 * View references looked up once per inflated row and kept as its tag; imageView and imageURL
	 * come from TVProViewHolder, and ListingImageTask receives the whole holder.
	 */
	public class ListingsViewHolder extends TVProViewHolder {
		public TextView genreType;

		public TextView showName;

		public TextView dummbySeperator;

		public ImageView tippsImageView;

		public TextView contentProvider;

		public TextView channelNumber;

		public ImageView watchListStatus;

		public ListBannerImageView bannerImage;

		public RelativeLayout bannerHolder;

		public TextView showStatus_start;

		public ProgressBar showStatus_progress;

		public TextView showStatus_end;
		
		public ImageView badgeLiveTv;
	}

}

/*
 * Binds today's show items into rows of a sticky-header list, with headers grouping rows by the
 * period tag that FetchUserTipps derives from each show. init reads the logo-only preference,
 * display metrics, typeface, tablet flag and network state from the context once, and getView uses
 * these stored values on every bind. Each row shows tip badges, a watch-list count bar, a provider
 * logo or teaser thumbnail, provider name and channel number, genre, and start and end times with
 * a bar for how far the show has run. Teaser thumbnails are loaded through the activity's shared
 * thread pool, and only while no fling is flagged.
 */
package de.galvirix.tvproapp.tvpro.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.communication.FetchUserTipps;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.customviews.ListImageView;
import de.galvirix.tvproapp.tvpro.customviews.WatchListProgressBar;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.items.SimpleMainListItem;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.multimedia.ListingImageTask;
import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;
import de.galvirix.tvproapp.tvpro.utils.TypefaceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

/**
 * Class Name: TVProUserTippsAdapter.java
 * 
 * Adapter for the items in the user tipps list, grouped by time period
 * */

public class TVProUserTippsAdapter extends TVProStickyListAdapterBase {

    /**
     * Caches the row's subviews so findViewById runs only when a row is first inflated; imageView
     * and imageURL are inherited from TVProViewHolder, and ListingImageTask receives the whole
     * holder so it can update this row.
     */
    static class UserTippsViewHolder extends TVProViewHolder {
        TextView contentProvider, channelNumber;
        TextView showName, showStatus_start, showStatus_end;
        ProgressBar showStatus_progress;
        ImageView tippsImageView, watchListStatus;
        TextView genreType, watchlistCount;
        WatchListProgressBar watchlistprogress;
    }

    /**
     * Formats start and end times as hours and minutes; it stays null when init gets a null
     * context, and getView checks for that before formatting.
     */
    private SimpleDateFormat targetFormat;

    /**
     * Fetched once in init and applied to the show name on every bind.
     */
    private Typeface guardianTypeface;

    public TVProUserTippsAdapter(Context context) {
        super();
        init(context);
    }

    /**
     * With a null context nothing is set, so context, targetFormat, displayMetrics and the flags
     * keep their default values.
     */
    private void init(Context context) {
        if (context != null) {
            this.context = context;
            // Defaults to false; when true, rows show only the cached provider logo and never
            // start a teaser download.
            logoOnly = TVProPreferenceUtil.getSharedPreference("APPEARANCE_SOUND_LOGO", context, false);
            targetFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            displayMetrics = context.getResources().getDisplayMetrics();
            guardianTypeface = TypefaceUtil.getInstance(context).getGuardianTypeface();
            isTablet = TVProMiscUtil.isTablet(context);
            // Read once here, so getView uses the network state from the time the adapter was
            // built.
            networkAvailable = TVProMiscUtil.isNetworkAvailable(context);
        }

    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;

        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.tvpro_sticky_list_header, parent, false);
            holder.headerTitle = (TextView) convertView.findViewById(R.id.list_sticky_header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // The header text is chosen from the period tag of the item at this position, compared
        // case-insensitively; an unmatched tag leaves whatever text the recycled header view
        // already had.
        String stringForIndex = FetchUserTipps.getPeriodTag(((SimpleMainListItem) getmContent().get(position)).getTvShow());

        if (stringForIndex.equalsIgnoreCase("TimePeriodMorning")) {
            holder.headerTitle.setText(context.getResources().getString(R.string.list_header_morning));
        } else if (stringForIndex.equalsIgnoreCase("TimePeriodAfternoon")) {
            holder.headerTitle.setText(context.getResources().getString(R.string.list_header_afternoon));
        } else if (stringForIndex.equalsIgnoreCase("TimePeriodEvening")) {
            holder.headerTitle.setText(context.getResources().getString(R.string.list_header_evening));
        } else if (stringForIndex.equalsIgnoreCase("TimePeriodPrimetime")) {
            holder.headerTitle.setText(context.getResources().getString(R.string.list_header_primetime));
        } else if (stringForIndex.equalsIgnoreCase("TimePeriodNight")) {
            holder.headerTitle.setText(context.getResources().getString(R.string.list_header_night));
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows whose period tags map to the same id through getTippsHeader share one sticky
        // header; an empty list returns 0 instead of reading position 0.
        if (getmContent().isEmpty() == false) {
            return TVProFragmentsUtil.getTippsHeader(FetchUserTipps.getPeriodTag(((SimpleMainListItem) getmContent().get(position)).getTvShow()));
        }
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserTippsViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.tvpro_user_tipps_content, null);
            holder = new UserTippsViewHolder();
            holder.imageView = (ListImageView) convertView.findViewById(R.id.image_holder);
            holder.showName = (TextView) convertView.findViewById(R.id.name_current_content);
            holder.showStatus_start = (TextView) convertView.findViewById(R.id.status_current_content_start);
            holder.showStatus_progress = (ProgressBar) convertView.findViewById(R.id.status_current_content_progress);
            holder.showStatus_end = (TextView) convertView.findViewById(R.id.status_current_content_end);
            holder.contentProvider = (TextView) convertView.findViewById(R.id.name_content_provider_short);
            holder.channelNumber = (TextView) convertView.findViewById(R.id.channel_number);
            holder.genreType = (TextView) convertView.findViewById(R.id.content_type);
            holder.watchlistprogress = (WatchListProgressBar) convertView.findViewById(R.id.content_watchlist_progress);
            holder.watchlistCount = (TextView) convertView.findViewById(R.id.content_watchlist_count);
            holder.tippsImageView = (ImageView) convertView.findViewById(R.id.is_Pro_Tipp);
            holder.watchListStatus = (ImageView) convertView.findViewById(R.id.content_watchlist_toggle);

            convertView.setTag(holder);
        } else {
            holder = (UserTippsViewHolder) convertView.getTag();
        }

        TVShowBase currentShow = this.getItem(position).getTvShow();
        if (currentShow != null) {
            if (currentShow instanceof TVShowBase) {
                // The badge appears only for pro tips, and a day tip gets its own image in place
                // of the plain pro-tip image.
                if (currentShow.isProTipp()) {
                    holder.tippsImageView.setVisibility(View.VISIBLE);
                    if (currentShow.isTagesTipp()) {
                        holder.tippsImageView.setImageResource(R.drawable.tagestipp_pp);
                    } else {
                        holder.tippsImageView.setImageResource(R.drawable.protipp_listview);
                    }
                } else {
                    holder.tippsImageView.setVisibility(View.GONE);
                }
                if (currentShow.isToWatch()) {
                    holder.watchListStatus.setVisibility(View.VISIBLE);
                } else {
                    holder.watchListStatus.setVisibility(View.GONE);
                }
            } else {
                holder.tippsImageView.setVisibility(View.GONE);
            }

            // Every item must hold a TVShowToday, because the watch-list fields below are read
            // only through this cast.
            TVShowToday tvShow = (TVShowToday) currentShow;
            // The count is shown only for user tips with a positive count; for example, a count of
            // 3 shows "(3)" and sets the bar to calculateProgress(3), while any other case clears
            // both so a recycled row keeps no old value.
            if (tvShow.isUserTip() && tvShow.getWatchListCount() > 0) {
                if (holder.watchlistCount != null) {
                    holder.watchlistCount.setText("(" + tvShow.getWatchListCount() + ")");
                    int progressValue = calculateProgress(tvShow.getWatchListCount());
                    holder.watchlistprogress.setProgress(progressValue);
                }
            } else if (holder.watchlistCount != null) {
                holder.watchlistCount.setText("");
                holder.watchlistprogress.setProgress(0);
            }

            // The logo comes from the shared data holder, keyed by the provider's server id, and
            // stays null when the show has no provider.
            Bitmap logo = null;
            if (holder.imageView != null) {
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            if (currentShow.getShowProvider() != null) {
                logo = TVProSharedDataHolder.getInstance().getLogo(currentShow.getShowProvider().getProviderServerID(), context);
            }

            // The bitmap is cleared first so a recycled row never shows the previous row's image
            // while the branches below decide what to load.
            holder.imageView.setImageBitmap(null);

            // In logo-only mode or when offline, the row shows the cached logo with padding, or
            // hides the image and removes its padding when no logo is cached.
            if (logoOnly == true || networkAvailable == false) {
                if (logo != null) {
                    holder.imageView.setImageBitmap(logo);

                    holder.imageView.setVisibility(View.VISIBLE);
                    setPadding(holder);
                } else {
                    holder.imageView.setVisibility(View.GONE);
                    holder.imageView.setPadding(0, 0, 0, 0);
                }

            } else if (logoOnly == false && networkAvailable == true && holder.imageView != null && currentShow.getTeaserURL() != null) {
                // The cached logo goes in as a placeholder; the thumbnail URL is written into the
                // holder before the task is submitted, and the task updates that holder. The
                // context must be a TVProMainActivity for the cast and the shared pool, and a
                // rejected submission is only printed, so the row keeps the logo.
                if (flingDetected == false) {
                    setPadding(holder);
                    holder.imageView.setImageBitmap(logo);
                    if (context != null && ((TVProMainActivity) context).isSafe()) {
                        // fetch image
                        holder.imageURL = UrlConstants.BASE_URL_IMAGE_THUMBNAIL + currentShow.getTeaserURL();
                        try {
                            TVProMainActivity.taskThreadPool.submit(new ListingImageTask((Activity) context, false, holder));
                        } catch (RejectedExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (flingDetected == true) {
                    setPadding(holder);
                    holder.imageView.setImageBitmap(logo);
                }

                // In this branch the image stays visible even when the logo is null, because a
                // thumbnail may still arrive from the task.
                holder.imageView.setVisibility(View.VISIBLE);

            } else if (currentShow.getShowProvider() != null && holder.imageView != null && currentShow.getTeaserURL() == null) {
                // Reached only online, outside logo-only mode and with no teaser URL. A cached
                // logo is used if there is one; otherwise the sender icon is fetched by provider
                // id, together with a bitmap drawn from the provider's short name, and the image
                // is hidden when there is no short name.
                if (logo != null) {
                    holder.imageView.setImageBitmap(logo);
                    setPadding(holder);
                    holder.imageView.setVisibility(View.VISIBLE);
                } else {
                    // Load sender logo
                    if (currentShow.getShowProvider() != null && currentShow.getShowProvider().getStreamProviderShort() != null && currentShow.getShowProvider().getStreamProviderShort().length() > 0) {
                        TVProFragmentsUtil.fetchImageAsync(UrlConstants.BASE_URL_SENDERS_ICON + currentShow.getShowProvider().getProviderServerID() + ".png", holder.imageView, MultiMediaUtil.textAsBitmap(currentShow
                                .getShowProvider().getStreamProviderShort(), R.color.channel_name_draw), context);
                        setPadding(holder);
                    } else {
                        holder.imageView.setPadding(0, 0, 0, 0);
                        holder.imageView.setVisibility(View.GONE);
                    }
                }
            }
            if (holder.showName != null) {
                holder.showName.setTypeface(guardianTypeface);
                if (currentShow.getShowName() != null) {
                    holder.showName.setText(currentShow.getShowName());
                } else {
                    holder.showName.setText("          ");
                }
            }

            // Set Content Provider name
            if (currentShow.getShowProvider() != null && holder.contentProvider != null
                    && currentShow.getShowProvider().getStreamProviderShort() != null) {
                holder.contentProvider.setText(currentShow.getShowProvider().getStreamProviderShort());
                // Set Channel number
                Channel channel = new Channel(currentShow.getShowProvider());
                int number = channel.getNumber();
                if (number >= 0) {
                    holder.channelNumber.setText(Integer.toString(number));
                    holder.channelNumber.setVisibility(View.VISIBLE);
                } else {
                    holder.channelNumber.setVisibility(View.GONE);
                }

            } else {
                // The channel number is hidden too, so a recycled row does not show another show's
                // number.
                if (holder.contentProvider != null) holder.contentProvider.setText("");
                holder.channelNumber.setVisibility(View.GONE);
            }

            // Genre text is set only when both show type and genre exist, joined by a space;
            // otherwise it is cleared for recycling.
            if (holder.genreType != null && currentShow.getGenre() != null && currentShow.getShowType() != null) {
                holder.genreType.setText(currentShow.getShowType() + " " + currentShow.getGenre());
            } else if (holder.genreType != null) {
                holder.genreType.setText("");
            }

            if (holder.showStatus_start != null && holder.showStatus_end != null && holder.showStatus_progress != null) {
                if (currentShow.getShowStatus() != null) {
                    Date startShow = currentShow.getShowStatus();

                    if (targetFormat != null && startShow != null) {
                        String targetStart = targetFormat.format(startShow);
                        holder.showStatus_start.setText(targetStart);
                        holder.showStatus_start.setVisibility(View.VISIBLE);

                        // The end time is the start plus the duration in minutes; for example, a
                        // 20:15 start with a duration of 90 gives 21:45.
                        Date endShow = new Date(startShow.getTime() + currentShow.getDuration() * 1000 * 60);

                        String targetEnd = targetFormat.format(endShow);
                        holder.showStatus_end.setText(targetEnd);
                        holder.showStatus_end.setVisibility(View.VISIBLE);

                        Date currentDate = new Date(System.currentTimeMillis());

                        // The difference in milliseconds is cut to whole minutes by integer
                        // division, so 29 minutes 59 seconds counts as 29.
                        long diff = TVProDateTimeUtil.getTimeDifference(endShow, currentDate);

                        long diffMinutes = diff / (60 * 1000);

                        // determine percentage of show thats already gone, truncated to int
                        int percent = currentShow.getDuration() > 0 ? (int) (((currentShow.getDuration() - diffMinutes) * 100) / currentShow.getDuration()) : -1;

                        // The bar also needs isShowValid to accept the show, so a non-negative
                        // percent alone does not make it visible.
                        if (percent >= 0 && TVProDateTimeUtil.isShowValid(currentShow)) {
                            // negative percentage is not shown
                            holder.showStatus_progress.setProgress(percent);
                            // The custom drawable is set on every bind, after the progress value.
                            holder.showStatus_progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.custom_progressbar));
                            holder.showStatus_progress.setVisibility(View.VISIBLE);
                        } else {
                            // Invisible but still occupies layout space
                            holder.showStatus_progress.setVisibility(View.INVISIBLE);
                        }
                    }

                } else {
                    // Without a status date, all three time views are made invisible, so they keep
                    // their layout space but show no stale times from a recycled row.
                    holder.showStatus_start.setVisibility(View.INVISIBLE);
                    holder.showStatus_end.setVisibility(View.INVISIBLE);
                    holder.showStatus_progress.setVisibility(View.INVISIBLE);
                }
            }
        }
        /* Landscape mode for tablet start */
        convertView.setBackgroundColor(Color.WHITE);
        // The background was first reset to white, so a recycled row loses any earlier highlight;
        // on a landscape tablet, only the row at the activated index is then shaded light gray.
        if (TVProMiscUtil.isTablet(context) == true && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.activated == position) {
                convertView.setBackgroundColor(Color.LTGRAY);
            }
        }
        /* Landscape mode for tablet end */
        return convertView;
    }

    /**
     * 
     * Setting padding to holder.imageView
     * 
     * @params holder
     **/
    private void setPadding(UserTippsViewHolder holder) {
        // Adds 10 dp of padding on every side, converted to pixels by getAsDIP; it is used
        // wherever a logo or thumbnail is shown, and a hidden image gets zero padding instead.
        holder.imageView.setPadding(TVProMiscUtil.getAsDIP(10, context), TVProMiscUtil.getAsDIP(10, context), TVProMiscUtil.getAsDIP(10, context), TVProMiscUtil.getAsDIP(10, context));
    }
}

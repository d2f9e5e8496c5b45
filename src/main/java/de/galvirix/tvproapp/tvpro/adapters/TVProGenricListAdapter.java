/*
 * Binds TV show items to row views for a sticky-header list and builds the day headers above them.
 * Rows come from the base class content list. getHeaderId groups rows by broadcast day through
 * calculateHeader. getHeaderView labels each group and remembers the first row it sees starting at
 * 20:15. getView recycles rows through a ViewHolder, fills only the views the chosen layout
 * contains, and queues teaser images on the main activity's shared thread pool unless logos only
 * are wanted, the networkAvailable flag is false, or a fling is in progress. Date formats, layout,
 * typeface and network state are all set once in init.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.TVProTippsActivity;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.customviews.ListImageView;
import de.galvirix.tvproapp.tvpro.customviews.WatchListProgressBar;
import de.galvirix.tvproapp.tvpro.fragments.RecommendListFragment;
import de.galvirix.tvproapp.tvpro.fragments.SearchResultFragment;
import de.galvirix.tvproapp.tvpro.fragments.SearchTabFragment;
import de.galvirix.tvproapp.tvpro.fragments.WatchListFragment;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class TVProGenricListAdapter extends TVProStickyListAdapterBase {
    /**
     * Long weekday-and-date pattern for headers of days other than today and tomorrow; it is
     * created in init, so it stays null if the context was null.
     */
    private SimpleDateFormat format;
    /**
     * Row layout given at construction; getView uses it to decide which child views to look up and
     * whether a row shows a description or a search term.
     */
    private int resourceID;
    /**
     * HH:mm pattern for the start and end times under each row.
     */
    private SimpleDateFormat targetFormat;

    /**
     * Typeface applied to every show name, taken once from TypefaceUtil in init.
     */
    private Typeface sairaTypeface;

    /**
     * A null context skips all setup in init, leaving every field here at its default.
     */
    public TVProGenricListAdapter(Context context, int resourceID) {
        init(context, resourceID);
    }

    // Returns a day key for the header; a broadcast day runs from 05:00 to 04:59 of the next day
    public static long calculateHeader(Date date) {
        // Both bounds are built from the same date and keep its seconds and milliseconds, since
        // only hour and minute are overwritten.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Generate next day at 04:59
        Calendar upperbound = Calendar.getInstance();
        upperbound.setTime(date);
        upperbound.add(Calendar.DAY_OF_YEAR, 1);
        upperbound.set(Calendar.HOUR_OF_DAY, 4);
        upperbound.set(Calendar.MINUTE, 59);

        // Generate same day at 05:00
        Calendar lowerbound = Calendar.getInstance();
        lowerbound.setTime(date);
        lowerbound.set(Calendar.HOUR_OF_DAY, 5);
        lowerbound.set(Calendar.MINUTE, 00);

        // A show at 21:00 on day D lies between 05:00 on D and 04:59 on D+1, so its key is the
        // 05:00 instant on D converted to whole days since the epoch.
        if(cal.before(upperbound) && cal.after(lowerbound)) {
            return TimeUnit.MILLISECONDS.toDays(lowerbound.getTimeInMillis());
        } else if (cal.before(lowerbound)) {
            // Before 05:00 the show belongs to the previous broadcast day, so the lower bound
            // moves back one day; a 02:30 start on D+1 thus gets the same key as a 21:00 start on
            // D.
            lowerbound.add(Calendar.DAY_OF_YEAR, -1);
            return TimeUnit.MILLISECONDS.toDays(lowerbound.getTimeInMillis());
        } else {
            // Reached only when the start equals the lower bound exactly, at 05:00 with the same
            // seconds, because any later time that day is before 04:59 of the next day; converting
            // the date itself then gives the same value as the first branch.
            return TimeUnit.MILLISECONDS.toDays(date.getTime());
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // The header view is recycled through its holder tag, and its title is only rewritten for
        // the four fragment types below, so other screens keep whatever text the view already had.
        TVProStickyListAdapterBase.HeaderViewHolder holder;
        if (convertView == null) {
            holder = new TVProStickyListAdapterBase.HeaderViewHolder();
            View header = LayoutInflater.from(this.context).inflate(R.layout.tvpro_sticky_list_header, parent, false);
            holder.headerTitle = (TextView) header.findViewById(R.id.list_sticky_header);
            header.setTag(holder);
            convertView = header;
        } else {
            holder = (TVProStickyListAdapterBase.HeaderViewHolder) convertView.getTag();
        }
        // The label is derived from the start time of the row at this position, read via
        // getShowStatus.
        Date showStart = ((SimpleMainListItem) getmContent().get(position)).getTvShow().getShowStatus();
        // Labels are only set inside the main activity; headers shown by any other activity keep
        // their inflated or recycled text.
        if (context instanceof TVProMainActivity) {
            Fragment fragment = ((TVProMainActivity) context).getMainContentFrag();

            // Only these fragments get a label: "today" or "tomorrow", otherwise the long date
            // format. The search tabs' result list registers itself as the main content.
            if (fragment instanceof WatchListFragment || fragment instanceof SearchTabFragment || fragment instanceof SearchResultFragment || fragment instanceof RecommendListFragment) {
                if (TVProDateTimeUtil.isToday(showStart)) {
                    holder.headerTitle.setText(this.context.getResources().getString(R.string.actionbar_today));
                } else if (TVProDateTimeUtil.isTomorrow(showStart)) {
                    holder.headerTitle.setText(this.context.getResources().getString(R.string.actionbar_tomorrow));
                } else {
                    holder.headerTitle.setText(format.format(showStart));
                }
            }
        }

        // Records the first position this method is asked about whose row starts at 20:15 local
        // time; once primePosition is set, later matches are ignored, so it need not be the
        // smallest such index.
        if (showStart.getHours() == 20 && showStart.getMinutes() == 15) {
            if(this.primePosition == -1) {
                this.primePosition = position;
            }
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // An empty list yields key 0 without reading any item.
        if (!getmContent().isEmpty()) {
            Date showStart = ((SimpleMainListItem) getmContent().get(position)).getTvShow().getShowStatus();
            // Determine whether main view or tips view
            Fragment fragment = null;
            // Both the main and the tips activity expose the fragment shown as main content; any
            // other context leaves it null.
            if (context instanceof TVProMainActivity) {
                fragment = ((TVProMainActivity) context).getMainContentFrag();
            } else if (context instanceof TVProTippsActivity) {
                fragment = ((TVProTippsActivity) context).getMainContentFrag();
            }

            // Only watch list, search tab and recommendation screens group by broadcast day; any
            // other fragment puts all rows under key 0, forming one header group.
            if(fragment != null && (fragment instanceof WatchListFragment || fragment instanceof SearchTabFragment || fragment instanceof RecommendListFragment)) {
                return calculateHeader(showStart);
            }
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Marks a brand-new view so the detach listener below is added once per view, not again on
        // every recycle.
        boolean inflated = convertView == null;
        // Provider logo used as placeholder or final image; stays null when the show has no
        // provider or no logo is returned.
        Bitmap defaultImage = null;
        // -- General view recycling mechanism
        if (convertView == null) {
            // With no parent passed, the root element's layout attributes are not resolved against
            // the list here.
            convertView = LayoutInflater.from(context).inflate(resourceID, null);
            holder = new ViewHolder();

            holder.imageView = (ListImageView) convertView.findViewById(R.id.image_holder);
            holder.showName = (TextView) convertView.findViewById(R.id.name_current_content);

            holder.tippsImageView = (ImageView) convertView.findViewById(R.id.is_Pro_Tipp);

            // Only the main and recommendation row layouts carry the status, provider, channel,
            // genre, description, watch-list and live badge views; for other layouts those holder
            // fields stay null.
            if (resourceID == R.layout.tvpro_main_row_content ||
                    resourceID == R.layout.tvpro_recommend_row_content) {
                holder.showStatus_start = (TextView) convertView.findViewById(R.id.status_current_content_start);
                holder.showStatus_progress = (ProgressBar) convertView.findViewById(R.id.status_current_content_progress);
                holder.showStatus_end = (TextView) convertView.findViewById(R.id.status_current_content_end);
                holder.contentProvider = (TextView) convertView.findViewById(R.id.name_content_provider_short);
                holder.channelNumber = (TextView) convertView.findViewById(R.id.channel_number);
                holder.genreType = (TextView) convertView.findViewById(R.id.content_type);
                holder.contentShortDesc = (TextView) convertView.findViewById(R.id.content_description);
                holder.watchListStatus = (ImageView) convertView.findViewById(R.id.content_watchlist_toggle);
                holder.liveTvBadge = (ImageView) convertView.findViewById(R.id.badge_live_tv_small);
            }

            // The search term view exists only in recommendation rows.
            if(resourceID == R.layout.tvpro_recommend_row_content) {
                holder.searchText = (TextView) convertView.findViewById(R.id.recommend_search_term);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // A recycled holder still shows the previous item, so each branch below sets or hides its
        // views to overwrite that state.
        TVShowBase showBase = this.getItem(position).getTvShow();
        if (showBase != null) {
            // A Tagestipp gets its own badge, any other pro tip gets the generic tip badge, and
            // shows that are no tip hide it.
            if (showBase instanceof TVShowBase && showBase.isProTipp()) {
                holder.tippsImageView.setVisibility(View.VISIBLE);
                if(showBase.isTagesTipp()) {
                    holder.tippsImageView.setImageResource(R.drawable.tagestipp_pp);
                } else {
                    holder.tippsImageView.setImageResource(R.drawable.protipp_listview);
                }
            } else
                holder.tippsImageView.setVisibility(View.GONE);

            if (showBase.isToWatch()) {
                holder.watchListStatus.setVisibility(View.VISIBLE);
            } else {
                holder.watchListStatus.setVisibility(View.GONE);
            }

            if (holder.imageView != null) {
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            // The logo comes from the shared data holder, keyed by the provider's server ID.
            if (showBase.getShowProvider() != null)
                defaultImage = TVProSharedDataHolder.getInstance().getLogo(showBase.getShowProvider().getProviderServerID(), context);

            // With the logos-only preference on or no network, nothing is downloaded: the logo is
            // shown with padding, or the image view is hidden with its padding removed.
            if (logoOnly || !networkAvailable) {
                if (defaultImage != null) {
                    holder.imageView.setImageBitmap(defaultImage);
                    holder.imageView.setVisibility(View.VISIBLE);
                    setPadding(holder);
                } else {
                    holder.imageView.setVisibility(View.GONE);
                    holder.imageView.setPadding(0, 0, 0, 0);
                }
                // Load show image if available, otherwise channel/provider logo
            } else if (holder.imageView != null && showBase.getTeaserURL() != null) {
                // During a fling only the logo placeholder is set and no download is queued,
                // keeping fast scrolling from filling the thread pool; a later bind without a
                // fling queues it.
                if (!flingDetected) {
                    setPadding(holder);

                    holder.imageView.setImageBitmap(defaultImage);
                    if (context != null) {
                        // Fetch the teaser image in the background
                        holder.imageURL = UrlConstants.BASE_URL_IMAGE_THUMBNAIL + showBase.getTeaserURL();
                        try {
                            // imageURL is set just before submission because the task receives the
                            // holder itself; the context is cast to Activity here, and a rejected
                            // submission is only logged, leaving the logo in place.
                            TVProMainActivity.taskThreadPool.submit(new ListingImageTask((Activity) context, false, holder));
                        } catch (RejectedExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (flingDetected) {
                    setPadding(holder);

                    holder.imageView.setImageBitmap(defaultImage);
                }

                holder.imageView.setVisibility(View.VISIBLE);
                // If it does not there is still hope, show channel logo if available
            } else if (showBase.getShowProvider() != null && holder.imageView != null && showBase.getTeaserURL() == null) {
                if (defaultImage != null) {
                    holder.imageView.setImageBitmap(defaultImage);
                    setPadding(holder);
                    holder.imageView.setVisibility(View.VISIBLE);
                } else if (showBase.getShowProvider() != null && showBase.getShowProvider().getStreamProviderShort() != null && showBase.getShowProvider().getStreamProviderShort().length() > 0) {
                    TVProFragmentsUtil.fetchImageAsync(UrlConstants.BASE_URL_SENDERS_ICON +
                                    showBase.getShowProvider().getProviderServerID() + ".png",
                            holder.imageView, MultiMediaUtil.textAsBitmap(showBase.getShowProvider().getStreamProviderShort(),
                                    R.color.channel_name_draw), context);

                    setPadding(holder);
                } else {
                    holder.imageView.setPadding(0, 0, 0, 0);
                    holder.imageView.setVisibility(View.GONE);
                }
            }
            if (holder.showName != null) {
                holder.showName.setTypeface(sairaTypeface);
                if (showBase.getShowName() != null) {
                    holder.showName.setText(showBase.getShowName());
                } else {
                    // A null name is replaced by a run of spaces rather than an empty string.
                    holder.showName.setText("          ");
                }
            }

            // Recommendation rows show the search term in place of the description; other rows
            // hide a missing description with INVISIBLE, which keeps its space in the layout.
            if(resourceID != R.layout.tvpro_recommend_row_content) {
                if (holder.contentShortDesc != null && showBase.getShowDescription() != null) {
                    setDescription(showBase, holder);
                    holder.contentShortDesc.setVisibility(View.VISIBLE);
                } else if (holder.contentShortDesc != null) {
                    holder.contentShortDesc.setVisibility(View.INVISIBLE);
                }
            } else {
                if(showBase.getTerm() != null)
                    holder.searchText.setText(showBase.getTerm());
            }

            if (showBase.getShowProvider() != null && holder.contentProvider != null && showBase.getShowProvider().getStreamProviderShort() != null) {
                holder.contentProvider.setText(showBase.getShowProvider().getStreamProviderShort());

                // The number comes from a Channel built around the provider; a negative number
                // hides the view.
                int channelNumber = new Channel(showBase.getShowProvider()).getNumber();
                if (channelNumber >= 0) {
                    holder.channelNumber.setText(Integer.toString(channelNumber));
                    holder.channelNumber.setVisibility(View.VISIBLE);
                } else {
                    holder.channelNumber.setVisibility(View.GONE);
                }
            } else {
                if (holder.contentProvider != null) holder.contentProvider.setText("");
                holder.channelNumber.setVisibility(View.GONE);
            }

            // The genre line joins show type and genre with a space, for example a type and genre
            // pair becomes "type genre"; if either is missing the line is cleared.
            if (holder.genreType != null && showBase.getGenre() != null && showBase.getShowType() != null)
                holder.genreType.setText(showBase.getShowType() + " " + showBase.getGenre());
            else if (holder.genreType != null)
                holder.genreType.setText("");

            // The three status views exist together only in main and recommendation rows.
            if (holder.showStatus_start != null && holder.showStatus_end != null && holder.showStatus_progress != null) {
                Date startTime;
                if (showBase.getShowStatus() != null) {
                    startTime = showBase.getShowStatus();
                    // Generate run duration
                    if (targetFormat != null && startTime != null) {
                        // Set start and end time
                        holder.showStatus_start.setText(targetFormat.format(startTime));
                        holder.showStatus_start.setVisibility(View.VISIBLE);

                        // End time is the start plus the duration in minutes; a 20:15 start with
                        // 90 minutes ends at 21:45.
                        Date endDate = new Date(startTime.getTime() + showBase.getDuration() * 60000);
                        holder.showStatus_end.setText(targetFormat.format(endDate));
                        holder.showStatus_end.setVisibility(View.VISIBLE);

                        // Generate differential values
                        long diffRemaining = TVProDateTimeUtil.getTimeDifference(endDate, new Date(System.currentTimeMillis()));

                        // Treating diffRemaining as milliseconds until the end, cut to whole
                        // minutes: a 90-minute show with 30 minutes left gives (90 - 30) * 100 /
                        // 90 = 66. A show not yet started has more minutes left than its duration,
                        // so the value is negative and the bar is hidden; a zero duration gives -1
                        // to the same effect.
                        int elapsedPercent = showBase.getDuration() > 0 ? (int) ((showBase.getDuration() - (diffRemaining / (1000 * 60))) * 100 / showBase.getDuration()) : -1;
                        if (elapsedPercent >= 0) {
                            holder.showStatus_progress.setProgress(elapsedPercent);
                            // The custom progress drawable is set again on every bind.
                            holder.showStatus_progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.custom_progressbar));
                            holder.showStatus_progress.setVisibility(View.VISIBLE);
                        } else {
                            holder.showStatus_progress.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    // -- Hide show-status since no start time is known
                    holder.showStatus_start.setVisibility(View.INVISIBLE);
                    holder.showStatus_end.setVisibility(View.INVISIBLE);
                    holder.showStatus_progress.setVisibility(View.INVISIBLE);
                }
            }
            // The live badge needs a provider offering live TV and a show that TVProDateTimeUtil
            // reports as running now.
            if (showBase.getShowProvider() != null && showBase.getShowProvider().isLiveTvAvailable() && TVProDateTimeUtil.isShowRunning(showBase))
                holder.liveTvBadge.setVisibility(View.VISIBLE);
            else
                holder.liveTvBadge.setVisibility(View.GONE);
        }

        // Release the image when the row leaves the window
        final Object tag = convertView.getTag();
        // The tag is captured once at creation and the same holder stays on the view, so on each
        // detach this clears that holder's image and background, dropping the view's reference to
        // the bitmap.
        if (inflated) convertView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (tag instanceof ViewHolder) {
                    ((ViewHolder) tag).imageView.setImageDrawable(null);
                    ((ViewHolder) tag).imageView.setBackgroundResource(0);
                    // setBackground exists only from Jelly Bean on; older versions use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        ((ViewHolder) tag).imageView.setBackgroundDrawable(null);
                    } else {
                        ((ViewHolder) tag).imageView.setBackground(null);
                    }
                }
            }
        });

        // Reset to white on every bind because a recycled view may still carry the gray highlight
        // from another position.
        convertView.setBackgroundColor(Color.WHITE);
        // The row at the activated position is highlighted light gray only on tablets in
        // landscape.
        if (TVProMiscUtil.isTablet(context) && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (activated == position) {
                convertView.setBackgroundColor(Color.LTGRAY);
            }
        }

        return convertView;
    }

    private void init(Context context, int viewResourceID) {
        // Preference, network state, formats and display metrics are read here once, when the
        // adapter is built.
        if (context != null) {
            this.context = context;
            this.resourceID = viewResourceID;
            // logoOnly defaults to false when the preference is unset.
            this.logoOnly = TVProPreferenceUtil.getSharedPreference("APPEARANCE_SOUND_LOGO", context, false);
            this.targetFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            this.displayMetrics = context.getResources().getDisplayMetrics();
            this.sairaTypeface = TypefaceUtil.getInstance(context).getGuardianTypeface();
            this.isTablet = TVProMiscUtil.isTablet(context);
            this.networkAvailable = TVProMiscUtil.isNetworkAvailable(context);
            // Day header pattern: full weekday, day of month and full month name in the default
            // locale.
            this.format = new SimpleDateFormat("EEEE, d. MMMM", Locale.getDefault());
        }
    }

    /**
     * Applies 10 dip of padding on every side, converted to pixels for this context's density.
     */
    private void setPadding(ViewHolder holder) {
        holder.imageView.setPadding(TVProMiscUtil.getAsDIP(10, context),
                TVProMiscUtil.getAsDIP(10, context),
                TVProMiscUtil.getAsDIP(10, context),
                TVProMiscUtil.getAsDIP(10, context));
    }

    // --Holder structure to avoid repeated calls on findViewById
    static class ViewHolder extends TVProStickyListAdapterBase.TVProViewHolder {
        /**
         * Each field is filled only if the row layout has the matching view, and the rest stay
         * null; getView null-checks several of them before use.
         */
        TextView channelNumber;
        TextView contentProvider;
        TextView genreType;
        TextView showName;
        TextView searchText;
        /**
         * Public, unlike the other fields, and shows the tip badge in every layout getView looks
         * it up in.
         */
        public ImageView tippsImageView;
        ImageView watchListStatus;
        TextView watchlistCount;
        WatchListProgressBar watchlistprogress;
        ImageView liveTvBadge;
        TextView showStatus_start;
        ProgressBar showStatus_progress;
        TextView showStatus_end;
    }
}

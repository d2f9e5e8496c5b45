/*
 * Turns ShowFutureListFragment.SimpleDayItem entries into rows that show a day label, a progress
 * bar while loading, and either a download status icon or a gold subscription message. Callers
 * fill the list through getmContent, and getView recycles rows through a ViewHolder stored as the
 * row's tag. Drawing a row also sets that item's updated flag, so the flag is current only for
 * rows already drawn.
 */
package de.galvirix.tvproapp.tvpro.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.fragments.settings.ShowFutureListFragment;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SimpleDaySelectorAdapter extends BaseAdapter {

	private ArrayList<ShowFutureListFragment.SimpleDayItem> mContent;

	/**
	 * Cast to Activity for the cache check in getView, so the adapter must be built with an
	 * Activity.
	 */
	private Context context;

	static class ViewHolder {
		public TextView dateText;
		public ImageView downloadStatus;
		public ProgressBar updateProgress;
		public TextView goldMsg;
	}

	public SimpleDaySelectorAdapter(Context context) {
		super();
		init(context);
	}

	@Override
	public int getCount() {
		return mContent != null ? mContent.size() : 0;
	}

	@Override
	public ShowFutureListFragment.SimpleDayItem getItem(int i) {
		return mContent.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView = null;
		// Reuses a recycled row when one is given and takes its ViewHolder from the tag, avoiding
		// repeated findViewById lookups.
		rowView = convertView;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.tvshow_future_list_item, null);
			// configure view holder
			holder = new ViewHolder();
			holder.dateText = (TextView) rowView.findViewById(R.id.dateTextField);
			holder.updateProgress = (ProgressBar) rowView.findViewById(R.id.selectTVShowDay_Progress);
			holder.downloadStatus = (ImageView) rowView.findViewById(R.id.dateTextFieldUpdateButton);
			holder.goldMsg = (TextView) rowView.findViewById(R.id.textGOGold);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		// fill data
		ShowFutureListFragment.SimpleDayItem item = getItem(i);
		// Today and tomorrow get localized words. Other days use EE dd.MM., an abbreviated weekday
		// followed by day and month.
		if (TVProDateTimeUtil.isToday(item.date)) {
			holder.dateText.setText(context.getResources().getString(R.string.actionbar_today));
		} else if (TVProDateTimeUtil.isTomorrow(item.date)) {
			holder.dateText.setText(context.getResources().getString(R.string.actionbar_tomorrow));
		} else {
			SimpleDateFormat dayFormat = new SimpleDateFormat("EE dd.MM.", Locale.getDefault());
			holder.dateText.setText(dayFormat.format(item.date));
		}

		// Both branches set visibility, because a recycled row may still show the previous item's
		// progress bar.
		if (item.inProgress && holder.updateProgress != null) {
			holder.updateProgress.setVisibility(View.VISIBLE);
		} else if (!item.inProgress && holder.updateProgress != null) {
			holder.updateProgress.setVisibility(View.GONE);
		}

		// Position 0 counts as downloaded without a cache lookup. Later positions show the check
		// only when TVProPreferenceUtil reports the date as cached, and item.updated records the
		// same result.
		if (i == 0) {
			holder.downloadStatus.setImageResource(R.drawable.check);
			item.updated = true;
		} else if (TVProPreferenceUtil.isCached(item.date, (Activity) context)) {
			holder.downloadStatus.setImageResource(R.drawable.check);
			item.updated = true;
		} else {
			holder.downloadStatus.setImageResource(R.drawable.download_shows);
			item.updated = false;
		}

		// From index 7 onward, users without active gold see the gold message instead of the
		// status icon. Each branch sets both views so that recycled rows stay correct.
		if( i > 6 && !SubscriptionManager.getInstance().isGoldActive()){
			holder.goldMsg.setVisibility(View.VISIBLE);
			holder.downloadStatus.setVisibility(View.GONE);
		}else{
			holder.goldMsg.setVisibility(View.GONE);
			holder.downloadStatus.setVisibility(View.VISIBLE);
		}
		return rowView;
	}

	private void init(Context context) {
		this.context = context;
	}

	/**
	 * Creates the list lazily; until then getCount reports 0.
	 */
	public ArrayList<ShowFutureListFragment.SimpleDayItem> getmContent() {
		if (mContent == null) {
			mContent = new ArrayList<ShowFutureListFragment.SimpleDayItem>();
		}
		return mContent;
	}

}

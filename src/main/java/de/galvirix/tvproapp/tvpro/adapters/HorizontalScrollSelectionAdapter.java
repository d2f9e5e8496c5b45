/*
 * Fills a horizontal strip of selectable text rows from a list of HorizontalScrollitem and
 * connects their clicks to the owning fragment. getView inflates or reuses a RelativeLayout row
 * and binds the item's title, tag and optional colour. For a MagazineFragment, the first row shows
 * an image instead of text when its title reads "PRO TIPPS". A click in a BaseListFragment
 * recolours every row before passing the view to notifyFilter. A click in a MagazineFragment
 * either bolds the chosen row after setInactive, or opens the subscription screen when the page is
 * not free and gold is not active. The static setActive and setInactive walk the same row
 * structure, expecting each row's first child to be its TextView.
 */
package de.galvirix.tvproapp.tvpro.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.subscription.SubscriptionActivity;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.customviews.CustomHorizontalScrollView;
import de.galvirix.tvproapp.tvpro.fragments.BaseListFragment;
import de.galvirix.tvproapp.tvpro.fragments.MagazineFragment;
import de.galvirix.tvproapp.tvpro.items.HorizontalScrollitem;
import de.galvirix.tvproapp.tvpro.items.magazine.MagazinePage;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;

import java.util.ArrayList;

public class HorizontalScrollSelectionAdapter extends BaseAdapter {

	/**
	 * Holder of the row most recently bound by getView; each call replaces it, and the listeners
	 * created in that call capture this value as their own holder.
	 */
	private ViewHolder holder;
	int layoutId ;
	Context context ;
	private final ArrayList<HorizontalScrollitem> list;
	private final Fragment fragment;

	public HorizontalScrollSelectionAdapter(Context ctx, int layot, ArrayList<HorizontalScrollitem> list, Fragment fragment) {
		this.context = ctx ;
		this.list = list;
		layoutId = layot ;
		this.fragment = fragment;
	}
	
	/**
	 * Defers the measurement through a Handler on the calling thread's looper, so getLeft and
	 * getRight are read in a later message rather than at once; the scroll then centres the view
	 * horizontally.
	 */
	public static void focusOnView(final CustomHorizontalScrollView scroll, final View view) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				int vLeft = view.getLeft();
				int vRight = view.getRight();
				int sWidth = scroll.getWidth();
				// Example: left 200, right 300, scroll width 400 gives a centre of 250, minus 200, so
				// it scrolls to 50.
				scroll.scrollTo(((vLeft + vRight) / 2) - (sWidth / 2), 0);
			}
		});
	}
	
	/**
	 * Sets a Textview inside the parent's hierarchy to bold
	 * @param par One or two level parent
	 * @param textToSet Text of the Textview
	 * @param doublel Double leveled hierarchy
	 */
	public static void setActive(ViewGroup par, String textToSet, boolean doublel){
		ViewGroup parent = par;
		int amount = 0;
		ViewGroup firstLevel = null;
		// In double mode the method descends only into a parent with exactly one child, such as a
		// scroll view wrapping one row container; any other child count leaves amount at 0, so
		// nothing is bolded.
		if (doublel) {
			if(parent.getChildCount() == 1){
                View view = parent.getChildAt(0);
                if(view != null)
                {
                    firstLevel = parent;
                    parent = (ViewGroup) view;
                    amount = parent.getChildCount();
                }
			}
		}else {
			amount = parent.getChildCount();
		}

		// Only the first row whose TextView matches, ignoring case, is bolded, and the loop stops
		// there; later duplicates and all other rows keep their typeface.
		for (int i = 0; i < amount; i++) {
			View v1 = parent.getChildAt(i);
			if (v1 instanceof RelativeLayout) {
				RelativeLayout rl1 = (RelativeLayout) v1;
				View v2 = rl1.getChildAt(0);
				if (v2 != null && v2 instanceof TextView) {
					TextView tv = (TextView) v2;
					if (tv.getText().toString().equalsIgnoreCase(textToSet)) {
						tv.setTypeface(null, Typeface.BOLD);                   
						// Scrolling happens only in double mode, and firstLevel must then be a
						// CustomHorizontalScrollView for the cast to hold.
						if (firstLevel != null && doublel) {
							focusOnView((CustomHorizontalScrollView) firstLevel, v1);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Sets ALL Textview inside the parent's hierarchy to inactive
	 * @param par One or two level parent
	 * @param doublel Double leveled hierarchy
	 */
	public static void setInactive(ViewGroup par, boolean doublel){

		ViewGroup parent = par;
		int amount = 0;
		// Uses the same one-child descent as setActive, so a double-mode parent with more than one
		// child is left untouched.
		if (doublel) {
			if(parent.getChildCount() == 1){
                View view = parent.getChildAt(0);
                if(view != null)
                {
                    parent = (ViewGroup) view;
                    amount = parent.getChildCount();
                }
			}
		}else {
			amount = parent.getChildCount();
		}

		// Every row's TextView goes back to normal weight. For the "PRO TIPPS" row whose second
		// child is an ImageView, the image returns to mag_pro, replacing the mag_pro_highl set by
		// the click handlers.
		for (int i = 0; i < amount; i++) {
			View v1 = parent.getChildAt(i);
			if (v1 instanceof RelativeLayout) {
				RelativeLayout rl = (RelativeLayout) v1;
				View v2 = rl.getChildAt(0);
				View v3 = rl.getChildAt(1);
				if (v2 instanceof TextView) {
					TextView tv = (TextView) v2;
						tv.setTypeface(null, Typeface.NORMAL);
						if (v3 != null && v3 instanceof ImageView) {
							if(tv.getText().toString().equalsIgnoreCase("PRO TIPPS"))
							{
								ImageView iv = (ImageView) v3;
								iv.setImageResource(R.drawable.mag_pro);
							}
						}
				}
			}
		}
	}
	
	/**
	 * Sets the listener on the title only; the behaviour depends on the fragment type, and other
	 * fragment types get a listener that does nothing.
	 */
	private void addOnClickListener(final ViewHolder holder,
			final ViewGroup parent) {
		if (holder != null) {
			if(holder.title != null)
			{
				holder.title.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						if (fragment != null) {
							if(fragment instanceof BaseListFragment)
							{
								// Every row is first set to the disable colour so that only the
								// clicked title ends up with the enable colour.
								resetViewColor(parent);
								holder.title.setTextColor(context.getResources().getColor(R.color.listings_horizontal_enable));
								((BaseListFragment) fragment).notifyFilter(v);
							}else if (fragment instanceof MagazineFragment) {
								// Relies on getView having stored the item's tag, a MagazinePage,
								// on the title.
								MagazinePage mp = (MagazinePage) holder.title.getTag();
								// A free page, or an active gold subscription, allows selection;
								// otherwise the purchase screen opens and the selection is left
								// unchanged.
								if (mp.getFree() || SubscriptionManager.getInstance().isGoldActive()) {
									setInactive(parent, false);
									// A hidden title with a visible image marks the PRO TIPPS row
									// set up in getView.
									if(holder.title.getVisibility() == View.GONE && holder.imageItem.getVisibility() == View.VISIBLE)
									{
										holder.imageItem.setImageResource(R.drawable.mag_pro_highl);
									}
									holder.title.setTypeface(null, Typeface.BOLD);
									if (holder.textColor != null) {
										// Stores the row's colour in the static
										// MagazineFragment.textColor before notifyFilter, so the
										// value is shared by every MagazineFragment; a row without
										// a colour leaves the previous value in place.
										MagazineFragment.textColor = holder.textColor;
									}
									((MagazineFragment) fragment).notifyFilter(((TextView)v).getText().toString());
								}
								else {
									launchGoldPurchase();
								}
							}
						}
					}
				});
			}
		}
	}
	
	/**
	 * Handles the image-only PRO TIPPS row. Unlike the title listener it makes no free or gold
	 * check, and it always sets a fixed colour.
	 */
	private void addOnImageClickListener(final ViewHolder holder, final ViewGroup parent) {
		holder.imageItem.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (fragment != null && fragment instanceof MagazineFragment) {
					setInactive(parent, false);
					if(holder.title.getVisibility() == View.GONE && holder.imageItem.getVisibility() == View.VISIBLE)
					{
						holder.imageItem.setImageResource(R.drawable.mag_pro_highl);
					}
					MagazineFragment.textColor = "#066AA8";
					((MagazineFragment) fragment).notifyFilter(holder.title.getText().toString());
				}
			}
		});
	}

	public int getCount() {
		return list.size();
	}

	public HorizontalScrollitem getItem(int position) {
		return list.get(position);
	}

	/** return the ID of an item. */
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup rl ) {
		RelativeLayout itemView;
		
		// To save view memory, only change the view contents
		if (convertView == null && context != null )
		{		
			LayoutInflater inflater = LayoutInflater.from(context);
			itemView = (RelativeLayout)inflater.inflate(layoutId,null);
			holder  = new ViewHolder();
			// Set all the views for the row from the view holder object
			holder.title = (TextView) itemView.findViewById(R.id.content_text);
			holder.imageItem = (ImageView) itemView.findViewById(R.id.magazine_protip);
			itemView.setTag(holder);
		}
		else
		{
			// A recycled row carries the holder that was stored as its tag when it was inflated.
			itemView = (RelativeLayout) convertView;
			if (itemView != null) {
				holder =  (ViewHolder) itemView.getTag();
			} else if (context != null)
			{
				LayoutInflater inflater = LayoutInflater.from(context);
				itemView = (RelativeLayout)inflater.inflate(layoutId,null);
				holder  = new ViewHolder();
				// Set all the views for the row from the view holder object
				holder.title = (TextView) itemView.findViewById(R.id.content_text);
				holder.imageItem = (ImageView) itemView.findViewById(R.id.magazine_protip);
				itemView.setTag(holder);
			}
		}
		// Row 0 first gets the enable colour; an item textColor applied below overrides it.
		if(position == 0)
		{
			if (holder != null && context != null) {
				holder.title.setTextColor(context.getResources().getColor(R.color.listings_horizontal_enable));
			}
		}
		HorizontalScrollitem hsitem = getItem(position);
		if(hsitem != null && hsitem.title != null)
		{
			if (holder != null && holder.title != null)
			{
				holder.title.setText(hsitem.title);
				holder.title.setTag(hsitem.tag);
			}			
		}
		if(hsitem.textColor != null)
		{
			if (holder != null) {
				holder.title.setTextColor(Color.parseColor(hsitem.textColor));
				holder.textColor = hsitem.textColor;
			}
		}
		// In a MagazineFragment, later rows get normal weight and a hidden image. Row 0 titled
		// "PRO TIPPS" becomes image-only and returns early, so it gets only the image listener.
		// Row 0 with any other title falls through with its visibility unchanged. Rows in other
		// fragments always hide the image.
		if(fragment instanceof MagazineFragment &&  position != 0)
		{
			if (holder != null) {
				holder.title.setTypeface(null, Typeface.NORMAL);
				holder.imageItem.setVisibility(View.GONE);
			}
		}else if(fragment instanceof MagazineFragment &&  position == 0 && hsitem.title.equalsIgnoreCase("PRO TIPPS"))
		{
			if (holder != null && holder.title != null) {
				holder.title.setVisibility(View.GONE);
				holder.imageItem.setImageResource(R.drawable.mag_pro_highl);
				holder.imageItem.setVisibility(View.VISIBLE);
				addOnImageClickListener(holder, rl);
				return itemView;
			}
		}else if(!(fragment instanceof MagazineFragment))
		{
			if (holder != null) {
				holder.imageItem.setVisibility(View.GONE);
			}
		}
		addOnClickListener(holder, rl);
		return itemView;
	}
	
	/**
	 * Opens SubscriptionActivity, adding the LaunchFrom extra except on Kindle Fire. It then logs
	 * "gold_banner_magazine" to Firebase Analytics and records the same name as the purchase event
	 * tracker.
	 */
	private void launchGoldPurchase() {
		final Intent subscriptionIntent = new Intent(context, SubscriptionActivity.class);

		if (!TVProMiscUtil.isKindleFire()) {
			subscriptionIntent.putExtra("LaunchFrom", 99999);
		}

		context.startActivity(subscriptionIntent);

		if (context != null) {
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
			Bundle params = new Bundle();
			mFirebaseAnalytics.logEvent("gold_banner_magazine", params);
			SubscriptionManager.getInstance().getSubscriptionConfiguration().setPurchaseEventTracker("gold_banner_magazine");
		}
	}
	
	/**
	 * Walks only the direct children of parent, unlike the double mode of setInactive, and sets
	 * each row's TextView to the disable colour.
	 */
	public void resetViewColor(ViewGroup parent)
	{
		int amount = parent.getChildCount();

		for (int i = 0; i < amount; i++) {
			View v1 = parent.getChildAt(i);
			if (v1 instanceof RelativeLayout) {
				RelativeLayout rl1 = (RelativeLayout) v1;
				View v2 = rl1.getChildAt(0);
				if (v2 instanceof TextView) {
					TextView tv = (TextView) v2;
					tv.setTextColor(context.getResources().getColor(R.color.listings_horizontal_disable));
				}
			}
		}
	}
	
	/**
	 * Stored as each row's tag; textColor keeps the item's colour string so the title click can
	 * hand it to MagazineFragment.
	 */
	public static class ViewHolder {

		public TextView title;
		public ImageView imageItem; 
		public String textColor;
	}
}

/*
 * Horizontal scroller that builds its row of gallery views from a DetailsGalleryAdapter and
 * scrolls a chosen item to the middle of the screen. setAdapter stores the given context and
 * rebuilds the single child container. setCenter restyles the previously centred item, highlights
 * the new one and smooth-scrolls to it. The context must be an Activity, because setCenter casts
 * it to read the screen width.
 */
package de.galvirix.tvproapp.tvpro.customviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import de.galvirix.tvproapp.tvpro.adapters.DetailsGalleryAdapter;

public class GalleryHorizontalScrollView extends HorizontalScrollView
{
	protected Context	context;
	/**
	 * Index of the item highlighted by the last setCenter call; it starts at 0.
	 */
	int					prevIndex	= 0;


	public GalleryHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;

		// we want to smooth scroll
		this.setSmoothScrollingEnabled(true);

		// allow scroll state to be saved
		this.setSaveEnabled(true);
	}


	private void fillViewWithAdapter(DetailsGalleryAdapter adapter)
	{
		// nothing to fill without an inner container or an adapter
		if (this.getChildCount() == 0 || adapter == null)
		{
			return;
		}


		// The first direct child is the container; clearing it first means repeated calls never
		// duplicate items.
		ViewGroup internalWrapper = (ViewGroup) this.getChildAt(0);
		internalWrapper.removeAllViews();

		for (int i = 0; i < adapter.getCount(); ++i)
		{
			// Each position gets a newly created view, since no convert view is passed, and every
			// result is added.
			View newView = adapter.getView(i, null, internalWrapper);
			internalWrapper.addView(newView);
		}
	}

	public void setAdapter(Context context, DetailsGalleryAdapter adapter)
	{
		// This context replaces the constructor's and is the one setCenter casts to Activity.
		this.context = context;
		// discard previous adapter...
		fillViewWithAdapter(adapter);
	}

	public void setCenter(int index)
	{
		ViewGroup p = (ViewGroup) this.getChildAt(0);
		// Revert the last highlighted item to its normal colour with 5 px margins.
		View v = p.getChildAt(prevIndex);
		v.setBackgroundColor(Color.parseColor("#64CBD8"));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(5, 5, 5, 5);
		v.setLayoutParams(params);

		v = p.getChildAt(index);
		v.setBackgroundColor(Color.RED);

		int width = 0;
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1){
		    Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		    Point size = new Point();
		    display.getSize(size);
		    width = size.x;
		}else{
		    width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
		}

		// With a screen width of 720, an item left edge of 1000 and an item width of 160, the
		// target is 1000 - 360 + 80 = 720, which centres the item.
		this.smoothScrollTo(v.getLeft() - width / 2 + v.getWidth() / 2, 0);
		prevIndex = index;

	}

}

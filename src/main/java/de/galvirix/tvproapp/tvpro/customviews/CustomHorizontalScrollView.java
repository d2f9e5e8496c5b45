/*
 * Horizontal scroller that builds its row of item views from a HorizontalScrollSelectionAdapter
 * and scrolls a chosen item to the middle of the screen. setAdapter rebuilds the single child
 * container from the adapter. setCenter then restores the look of the item centred last,
 * highlights the new one and smooth-scrolls to it. prevIndex links successive setCenter calls, so
 * the container is expected to hold the items before the first call.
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

import de.galvirix.tvproapp.tvpro.adapters.HorizontalScrollSelectionAdapter;

public class CustomHorizontalScrollView extends HorizontalScrollView
{

	protected Context	context;
	/**
	 * Index of the item highlighted by the last setCenter call; it starts at 0, the first item.
	 */
	int					prevIndex	= 0;

	public CustomHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;

		// we want to smooth scroll
		this.setSmoothScrollingEnabled(true);

		// allow scroll state to be saved
		this.setSaveEnabled(true);
	}


	private void fillViewWithAdapter(HorizontalScrollSelectionAdapter adapter)
	{
		// nothing to fill without an inner container or an adapter
		if (this.getChildCount() == 0 || adapter == null)
		{
			return;
		}


		// The first direct child is the container, and all earlier item views are removed, so each
		// call rebuilds the row from scratch.
		ViewGroup internalWrapper = (ViewGroup) this.getChildAt(0);
		internalWrapper.removeAllViews();

		for (int i = 0; i < adapter.getCount(); ++i)
		{
			// Passing null as the convert view makes the adapter create a fresh view for every
			// position; null results are skipped.
			View newView = adapter.getView(i, null, internalWrapper);
			if (newView != null)
				internalWrapper.addView(newView);
		}
	}

	/**
	 * The context argument is not used here; the one from the constructor stays in effect for
	 * setCenter.
	 */
	public void setAdapter(Context context, HorizontalScrollSelectionAdapter adapter)

	{
		// discard previous adapter...
		fillViewWithAdapter(adapter);
	}

	public void setCenter(int index)
	{
		ViewGroup p = (ViewGroup) this.getChildAt(0);
		// The previous item gets its normal colour back and a 5 px margin on each side before the
		// new one is highlighted.
		View v = p.getChildAt(prevIndex);
		v.setBackgroundColor(Color.parseColor("#64CBD8"));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(5, 5, 5, 5);
		v.setLayoutParams(params);

		v = p.getChildAt(index);
		v.setBackgroundColor(Color.RED);

		// The screen width is used rather than this view's width, and context is cast to Activity
		// to reach the window manager.
		int width = 0;
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1){
		    Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		    Point size = new Point();
		    display.getSize(size);
		    width = size.x;
		}else{
		    width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
		}

		// This puts the item's centre at the screen middle: with a width of 1080, a left edge of
		// 900 and an item width of 200, the target is 900 - 540 + 100 = 460.
		this.smoothScrollTo(v.getLeft() - width / 2 + v.getWidth() / 2, 0);
		prevIndex = index;

	}

}

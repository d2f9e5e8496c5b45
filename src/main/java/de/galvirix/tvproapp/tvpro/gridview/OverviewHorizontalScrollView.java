package de.galvirix.tvproapp.tvpro.gridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import de.galvirix.tvproapp.tvpro.adapters.OverviewHorizontalScrollerAdapter;

/**
 * The channel header of the overview grid: its single child container is filled from an adapter,
 * and every scroll position change goes to one optional listener.
 */
public class OverviewHorizontalScrollView extends HorizontalScrollView
{

	private ScrollViewListenerInt scrollViewListener = null;

	public OverviewHorizontalScrollView(Context context)
	{
		super(context);
	}

	public OverviewHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public OverviewHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollViewListener != null)
		{
			scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	public void setScrollViewListener(ScrollViewListenerInt scrollViewListener)
	{
		this.scrollViewListener = scrollViewListener;
	}

	/**
	 * Rebuilds the container from the adapter, so items of an earlier adapter never survive.
	 */
	public void setAdapter(Context context, OverviewHorizontalScrollerAdapter adapter)
	{
		if (getChildCount() == 0 || adapter == null)
		{
			return;
		}
		ViewGroup internalWrapper = (ViewGroup) getChildAt(0);
		internalWrapper.removeAllViews();
		for (int i = 0; i < adapter.getCount(); ++i)
		{
			View newView = adapter.getView(i, null, internalWrapper);
			if (newView != null)
			{
				internalWrapper.addView(newView);
			}
		}
	}
}

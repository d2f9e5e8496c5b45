package de.galvirix.tvproapp.tvpro.gridview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The time column of the overview grid; passes every scroll position change to one optional
 * listener.
 */
public class OverviewVerticalScrollView extends ScrollView
{

	private ScrollViewListenerInt scrollViewListener = null;

	public OverviewVerticalScrollView(Context context)
	{
		super(context);
	}

	public OverviewVerticalScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public OverviewVerticalScrollView(Context context, AttributeSet attrs)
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
}

/*
 * Vertical scroll view that forwards every scroll position change to one optional
 * ScrollViewListenerInt, after the framework has handled it.
 */
package de.galvirix.tvproapp.tvpro.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import de.galvirix.tvproapp.tvpro.gridview.ScrollViewListenerInt;

public class MagazineScrollView extends ScrollView
{

	/**
	 * It stays null until setScrollViewListener is called; each call replaces the earlier
	 * listener, and setting null stops forwarding.
	 */
	private ScrollViewListenerInt scrollViewListener = null;

	public MagazineScrollView(Context context)
	{
		super(context);
	}

	public MagazineScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public MagazineScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if(scrollViewListener != null) {
			// The view itself is passed together with the new and old offsets.
			scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	public void setScrollViewListener(ScrollViewListenerInt scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}
}

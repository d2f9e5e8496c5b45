package de.galvirix.tvproapp.tvpro.gridview;

import android.widget.FrameLayout;

/**
 * Receives the scroll position changes of a scroll view.
 */
public interface ScrollViewListenerInt
{
	void onScrollChanged(FrameLayout scrollView, int x, int y, int oldX, int oldY);
}

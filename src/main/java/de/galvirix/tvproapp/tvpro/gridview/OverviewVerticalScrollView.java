package de.galvirix.tvproapp.tvpro.gridview;

import android.content.Context;
import android.util.AttributeSet;

import de.galvirix.tvproapp.tvpro.customviews.MagazineScrollView;

/**
 * The time column of the overview grid; like the magazine's scroll view, it passes every scroll
 * position change to one optional listener.
 */
public class OverviewVerticalScrollView extends MagazineScrollView
{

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
}

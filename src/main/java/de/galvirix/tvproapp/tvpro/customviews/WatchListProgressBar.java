/*
 * All constructors chain into the three-argument one, so the custom progress drawable is applied
 * whether the bar is inflated from layout XML or built in code.
 */
package de.galvirix.tvproapp.tvpro.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import de.galvirix.tvproapp.tvpro.R;

/**
 * Progress bar that uses the watchlist_custom_progressbar drawable as its progress drawable.
 */
public class WatchListProgressBar extends ProgressBar
{
	public WatchListProgressBar(Context context)
	{
		// With null attributes, only the defaults and the custom drawable take effect.
		this(context, null);
	}

	public WatchListProgressBar(Context context, AttributeSet attrs)
	{
		// A defStyle of 0 asks for no default style attribute from the theme.
		this(context, attrs, 0);
	}

	public WatchListProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setProgressDrawable(context.getResources().getDrawable(R.drawable.watchlist_custom_progressbar));
	}

}

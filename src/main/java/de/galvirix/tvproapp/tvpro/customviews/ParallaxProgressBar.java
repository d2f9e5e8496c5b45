/*
 * Every constructor funnels into the three-argument one, so the custom progress drawable is set
 * however the bar is created, whether in code or from layout XML.
 */
package de.galvirix.tvproapp.tvpro.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import de.galvirix.tvproapp.tvpro.R;

/**
 * Progress bar that uses the parallax_custom_progressbar drawable as its progress drawable.
 */
public class ParallaxProgressBar extends ProgressBar
{
	public ParallaxProgressBar(Context context)
	{
		// No attributes means that only the defaults and the custom drawable apply.
		this(context, null);
	}

	public ParallaxProgressBar(Context context, AttributeSet attrs)
	{
		// A defStyle of 0 requests no default style attribute.
		this(context, attrs, 0);
	}

	public ParallaxProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setProgressDrawable(context.getResources().getDrawable(R.drawable.parallax_custom_progressbar));
	}

}

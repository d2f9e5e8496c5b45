/*
 * ViewPager whose page scrolls last a fixed time. Reflection swaps ViewPager's private scroller
 * for a CustomScroller, which ignores the requested duration, uses the factor times 200 ms instead
 * and moves at constant speed. With the default factor of 3, every page change takes 600 ms.
 */
package de.galvirix.tvproapp.tvpro.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class ViewPagerParallax extends ViewPager
{
	public ViewPagerParallax(Context context)
	{
		super(context);
		postInitViewPager();
	}

	/**
	 * A flag that is only stored and returned here.
	 */
	private boolean				postDelayed	= false;
	private CustomScroller	mScroller;

	public boolean isPostDelayed()
	{
		return postDelayed;
	}

	public void setPostDelayed(boolean postDelayed)
	{
		this.postDelayed = postDelayed;
	}

	/**
	 * Only this constructor sets the 6 px page margin; both constructors install the custom scroller.
	 */
	public ViewPagerParallax(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setPageMargin(6);
		postInitViewPager();
	}

	// replaces ViewPager's private scroller so the scroll duration can be controlled
	private void postInitViewPager()
	{
		try
		{
			Class<?> viewpager = ViewPager.class;
			// If either field is absent or inaccessible, the exception is swallowed, the pager
			// keeps its own scroller and mScroller stays null.
			Field scroller = viewpager.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			Field interpolator = viewpager.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);

			mScroller = new CustomScroller(getContext(), (Interpolator) interpolator.get(null));
			scroller.set(this, mScroller);
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * This calls mScroller directly, so it relies on the reflection above having succeeded.
	 */
	public void setScrollDurationFactor(int duration)
	{
		mScroller.setScrollDurationFactor(duration);
	}

	public class CustomScroller extends Scroller
	{
		private int	SCROLL_FACTOR	= 3;
		private int	SCROLL_DURATION	= 200;

		/**
		 * The interpolator argument is ignored in favour of a linear one, so scrolls run at
		 * constant speed.
		 */
		public CustomScroller(Context context, Interpolator interpolator)
		{
			super(context, new LinearInterpolator());
		}

		public void setScrollDurationFactor(int duration)
		{
			SCROLL_FACTOR = duration;
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration)
		{
			// The duration argument is discarded: with a factor of 2, every scroll takes 2 x 200 =
			// 400 ms, whatever the distance.
			super.startScroll(startX, startY, dx, dy, SCROLL_FACTOR * SCROLL_DURATION);
		}
	}
}

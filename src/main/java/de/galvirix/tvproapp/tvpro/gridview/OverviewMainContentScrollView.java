/*
 * A frame that scrolls one child on both axes. It measures the child without bounds and, once laid
 * out, keeps scroll positions between 0 and the child's size minus the padded viewport. Drags move
 * the content directly with scrollBy, while smooth scrolls and flings run on a shared OverScroller
 * that computeScroll steps each frame. onInterceptTouchEvent decides when to take a gesture from
 * the cells, and onTouchEvent moves or flings it; both share lastX, lastY and dragging. Every
 * position change, whatever its source, passes through onScrollChanged to the listener.
 */
package de.galvirix.tvproapp.tvpro.gridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * The content of the overview grid: a frame around one larger child that scrolls both ways (drag,
 * fling, scrollTo, smoothScrollTo) and passes every scroll position change to one optional
 * listener.
 */
public class OverviewMainContentScrollView extends FrameLayout
{

	private ScrollViewListenerInt scrollViewListener = null;
	/**
	 * Shared by smoothScrollTo and fling; computeScroll advances it, and any new touch down stops
	 * it.
	 */
	private final OverScroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	/**
	 * Obtained on the first touch event of a gesture, then recycled and nulled on up or cancel.
	 */
	private VelocityTracker velocityTracker;
	private float lastX;
	private float lastY;
	/**
	 * True while the gesture belongs to this view rather than to a cell; cleared on up or cancel.
	 */
	private boolean dragging;

	public OverviewMainContentScrollView(Context context)
	{
		this(context, null);
	}

	public OverviewMainContentScrollView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public OverviewMainContentScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		scroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setScrollViewListener(ScrollViewListenerInt scrollViewListener)
	{
		this.scrollViewListener = scrollViewListener;
	}

	/**
	 * The child is not limited to this view's size in either direction; an exact size in its
	 * layout params is kept.
	 */
	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed)
	{
		MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(getChildMeasureSpec(unspecified, getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width),
				getChildMeasureSpec(unspecified, getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height));
	}

	/**
	 * Scroll positions set before the first layout are kept and fitted to the content here.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Re-applying the current position sends it through the clamp in scrollTo, now that the
		// child has its real size.
		scrollTo(getScrollX(), getScrollY());
	}

	private int getMaxScrollX()
	{
		if (getChildCount() == 0)
		{
			return 0;
		}
		// Example: a child 2000 wide in a view 1080 wide with 20 padding on each side gives 2000 -
		// 1040 = 960; a narrower child gives 0.
		return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
	}

	private int getMaxScrollY()
	{
		if (getChildCount() == 0)
		{
			return 0;
		}
		return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
	}

	/**
	 * Keeps the position within the content once laid out (setScrollX/Y come here too).
	 */
	@Override
	public void scrollTo(int x, int y)
	{
		// Before layout all sizes are 0, so clamping then would force every position to 0.
		if (isLaidOut())
		{
			x = Math.max(0, Math.min(x, getMaxScrollX()));
			y = Math.max(0, Math.min(y, getMaxScrollY()));
		}
		super.scrollTo(x, y);
	}

	public void smoothScrollTo(int x, int y)
	{
		if (!isLaidOut())
		{
			scrollTo(x, y);
			return;
		}
		x = Math.max(0, Math.min(x, getMaxScrollX()));
		y = Math.max(0, Math.min(y, getMaxScrollY()));
		scroller.forceFinished(true);
		// startScroll takes distances, so it gets the distance from the current position to the
		// clamped target.
		scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
		postInvalidateOnAnimation();
	}

	@Override
	public void computeScroll()
	{
		if (scroller.computeScrollOffset())
		{
			// Goes through the clamp in scrollTo, so an animation cannot leave the content bounds.
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidateOnAnimation();
		}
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

	/**
	 * Takes over the gesture from the cells once it has moved beyond the touch slop.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				lastX = ev.getX();
				lastY = ev.getY();
				// A touch that lands while a fling still runs is taken at once and stops the
				// motion, so it does not reach a cell as a tap.
				dragging = !scroller.isFinished();
				scroller.forceFinished(true);
				break;
			case MotionEvent.ACTION_MOVE:
				// lastX and lastY stay at the down point until the slop is passed, so small moves
				// add up to the total distance.
				if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop)
				{
					dragging = true;
					lastX = ev.getX();
					lastY = ev.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
			default:
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (velocityTracker == null)
		{
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				scroller.forceFinished(true);
				lastX = ev.getX();
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Previous minus current: a finger moving from x 300 to 280 gives deltaX 20, which
				// shows content further right.
				int deltaX = (int) (lastX - ev.getX());
				int deltaY = (int) (lastY - ev.getY());
				scrollBy(deltaX, deltaY);
				// Only the whole pixels applied are subtracted, so a fraction carries over.
				// Example: lastX 300 and x 279.6 give delta 20 and lastX 280, keeping 0.4 for the
				// next move.
				lastX -= deltaX;
				lastY -= deltaY;
				break;
			case MotionEvent.ACTION_UP:
				// Units of 1000 give pixels per second, capped at the system's maximum fling
				// velocity.
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				int velocityX = (int) velocityTracker.getXVelocity();
				int velocityY = (int) velocityTracker.getYVelocity();
				if (Math.abs(velocityX) > minFlingVelocity || Math.abs(velocityY) > minFlingVelocity)
				{
					// Velocities are negated because the scroll runs opposite to the finger, and
					// the fling is bounded to the content.
					scroller.fling(getScrollX(), getScrollY(), -velocityX, -velocityY, 0, getMaxScrollX(), 0, getMaxScrollY());
					postInvalidateOnAnimation();
				}
				// fall through: the gesture ends
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				velocityTracker.recycle();
				velocityTracker = null;
				break;
			default:
				break;
		}
		// Claims every event, so the view keeps the rest of the gesture once it has it.
		return true;
	}
}

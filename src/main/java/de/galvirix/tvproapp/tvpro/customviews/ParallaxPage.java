/*
 * Layout that draws a background drawable shifted sideways, either by a fixed offset or by an
 * offset that a timer moves to the left. setImageBoundsWidth must be called first, because
 * setImageType and startAutoScrolling both derive their limits from it. startAutoScrolling starts
 * a Timer whose task, every 3 ms after a 500 ms delay, posts a step to the UI thread through the
 * Activity context. Each step lowers X and invalidates the view, and onDraw translates the canvas
 * by X. Touches, cleanUP and detaching switch the movement off or tear the timer down.
 */
package de.galvirix.tvproapp.tvpro.customviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;

public class ParallaxPage extends LinearLayout
{
    /**
     * Pixels that X moves per tick, recomputed from scrollmax on every tick.
     */
    private float   SCROLL_FACTOR = 0;
    /**
     * Offset at which the background is drawn; it decreases while auto scrolling runs over an
     * image wider than the screen.
     */
    private float   X = 0;
    private Timer   scrollTimer = null;
    private float   scrollPos = 0;
    private float   scroll;
    private float   scrollMax;
    /**
     * Screen width minus image width. It is negative when the image is wider, and X stops moving
     * once it reaches 2 px beyond it.
     */
    private float   scrollmax;
    private Runnable Timer_Tick;
    private Future<?> poolTask;
    private TimerTask scrollerSchedule;
    /**
     * Read by both the timer thread and the UI thread; ticks move the image only while this is
     * true.
     */
    public boolean  isScrollRequested;

    private SoftReference<Bitmap> bitmapLocal;

    private Drawable background;
    private int     imageBoundsWidth;
    private int     imageType;
    /**
     * Fixed offset used instead of X for image types 2 and 3, set by setImageType.
     */
    private int     userStart;

    public Context context;

    public ParallaxPage(Context context)
    {
        super(context);
        this.context = context;
    }

    public ParallaxPage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        setWillNotDraw(false);
    }

    public void cleanUP()
    {
        if (scrollTimer != null)
            {
            scrollTimer.cancel();
            scrollTimer = null;
            }

        if (this.scrollerSchedule != null)
            {
            scrollerSchedule.cancel();
            scrollerSchedule = null;
            }

        if (this.getPoolTask() != null)
            if (!this.poolTask.isDone())
                {
                this.poolTask.cancel(true);
                this.setPoolTask(null);
                }

        // A later startAutoScrolling call creates a fresh timer, since scrollTimer is null again.
        X = 0;
        scrollPos = 0;
        scroll = 0;
        isScrollRequested = false;
        invalidate();
    }

    public SoftReference<Bitmap> getBitmapLocal()
    {
        return bitmapLocal;
    }

    public Drawable getImageBackground()
    {
        return background;
    }

    public void setImageBackground(Drawable i)
    {
        background = i;
    }

    public int getImageBoundsWidth()
    {
        return imageBoundsWidth;
    }

    public void setImageBoundsWidth(int val)
    {
        imageBoundsWidth = val;
    }

    public Future<?> getPoolTask()
    {
        return this.poolTask;
    }

    public void setPoolTask(Future<?> poolTask)
    {
    }

    private void moveScrollView(boolean scrollRequested)
    {
        if (scrollRequested)
            {
            // Worked example: a screen 1080 px wide and an image 2180 px wide give scrollmax -1100
            // and a step of 1100 / 5500 * 3 = 0.6 px. X therefore goes 0, -0.6, -1.2 and so on,
            // and stops once it is at or below -1102.
            SCROLL_FACTOR = ((-scrollmax / 5500) * 3);

            float currentX = X;
            scrollPos = currentX - SCROLL_FACTOR;

            // A step that would land at or beyond scrollMax resets the position to 0.
            if (scrollPos >= scrollMax)
                {
                scrollPos = 0;
                }

            if (!(currentX <= scrollmax - 2))
                {
                X = scrollPos;
                }

            invalidate();
            }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // A pending scroll amount is applied to X once and then cleared.
        if (0 != scroll)
            {
            X -= scroll;
            scroll = 0;
            }

        canvas.save();

        // image types 2 and 3 stay at their fixed start offset
        if (imageType != 2 && imageType != 3)
            {
            canvas.translate(X, 0);
            }
        else
            {
            canvas.translate(userStart, 0);
            }

        if (background != null)
            {
            background.draw(canvas);
            }

        canvas.restore();
    }


    // each intercepted touch toggles auto scrolling; the event is never consumed
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Only the first press of a gesture toggles scrolling; moves and releases pass straight
        // through.
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN)
            return false;

        if(isScrollRequested)
            isScrollRequested = false;
        else
            isScrollRequested = true;

        return false;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if (background != null)
            {
            background = null;
            }

        removeAllViews();
        // With context null, the timer task posts nothing even if it fires once more before it is
        // cancelled.
        context = null;

        if (this.scrollerSchedule != null)
            {
            scrollerSchedule.cancel();
            scrollerSchedule = null;
            }

        if (this.getPoolTask() != null)
            if (!this.poolTask.isDone())
                {
                this.poolTask.cancel(true);
                this.setPoolTask(null);
                }

        if (Timer_Tick != null)
            {
            Timer_Tick = null;
            }

        if (scrollTimer != null)
            {
            scrollTimer.cancel();
            scrollTimer = null;
            }

        isScrollRequested = false;
        super.onDetachedFromWindow();
    }


    public void setImageType(int type)
    {
        imageType = type;

        if (type == 2 || type == 3)
            {
            // Centres an image wider than the screen: with an image width of 1500 on a 1080
            // screen, diff is 420 and userStart is -210. If the image is not wider, userStart
            // keeps its previous value.
            int diff = imageBoundsWidth - (getResources().getDisplayMetrics().widthPixels);

            if (diff > 0)
                {
                userStart = -diff / 2;
                }
            }
    }

    public void setTempBitmap(SoftReference<Bitmap> b)
    {
        bitmapLocal = b;
    }

    public void startAutoScrolling(boolean _scroll)
    {
        isScrollRequested = _scroll;
        int width = getResources().getDisplayMetrics().widthPixels;

        // This is recomputed on every call, even when the timer already exists.
        scrollmax = width - imageBoundsWidth;

        // Only one timer exists per page; later calls just update the flag and the limit.
        if (scrollTimer == null)
            {
            scrollTimer = new Timer();

            Timer_Tick = new Runnable()
            {
                @Override
                public void run()
                {
                    moveScrollView(isScrollRequested);
                }
            };

            if (scrollerSchedule != null)
                {
                scrollerSchedule.cancel();
                scrollerSchedule = null;
                }

            scrollerSchedule = new TimerTask()
            {
                @Override
                public void run()
                {
                    // The task runs on the timer thread, so the step is posted to the UI thread,
                    // which is the thread allowed to invalidate the view.
                    Activity activity = (Activity) context;
                    if (activity != null)
                        if (isScrollRequested)
                            {
                            activity.runOnUiThread(Timer_Tick);
                            }
                }
            };

            scrollTimer.schedule(scrollerSchedule, 500, 3);
            }
    }
}

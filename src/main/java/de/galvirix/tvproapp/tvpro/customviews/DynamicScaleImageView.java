package de.galvirix.tvproapp.tvpro.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that takes the width it is given and a height that keeps the image's aspect ratio.
 */
public class DynamicScaleImageView extends AppCompatImageView
{

	public DynamicScaleImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DynamicScaleImageView(Context context)
	{
		super(context);
	}

	/**
	 * Example: width 1080 and a 640x360 image give height 607. Without an image of known size the
	 * normal measuring applies.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Drawable drawable = getDrawable();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
			setMeasuredDimension(width, height);
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

/*
 * Image view that, on every frame change, scales its drawable uniformly from the top-left corner
 * so that it covers the whole view, and clears its background and image when it is detached.
 */
package de.galvirix.tvproapp.tvpro.customviews;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ListImageView extends AppCompatImageView
{

	public ListImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ListImageView(Context context)
	{
		super(context);
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b)
	{
		if (getDrawable() != null)
		{

			// Scale uniformly by the larger factor so the image fills the view.
			Matrix matrix = getImageMatrix();
			// A 100x50 drawable in a 300x300 frame gives a height factor of 6 and a width factor
			// of 3. The larger factor, 6, wins, so the height fits exactly and the 600 px width
			// runs past the right edge.
			float scaleFactorH = (float) (b - t) / this.getDrawable().getIntrinsicHeight();
			float scaleFactorW = (float) (r - l) / this.getDrawable().getIntrinsicWidth();

			if (scaleFactorH > scaleFactorW)
			{
				matrix.setScale(scaleFactorH, scaleFactorH, 0, 0);
			}
			else
			{
				matrix.setScale(scaleFactorW, scaleFactorW, 0, 0);
			}
			setImageMatrix(matrix);
		}

		return super.setFrame(l, t, r, b);
	}


	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// setBackground exists only from Jelly Bean on, so older devices use the earlier call to
		// clear the background.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			setBackgroundDrawable(null);
		}
		else
		{
			setBackground(null);
		}
		// Both the drawable and the resource id are cleared, so a detached view holds no image.
		setImageDrawable(null);
		setImageResource(0);
	}
}

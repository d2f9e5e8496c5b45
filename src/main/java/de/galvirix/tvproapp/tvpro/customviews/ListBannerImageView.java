package de.galvirix.tvproapp.tvpro.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;

public class ListBannerImageView extends AppCompatImageView
{

	public ListBannerImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setup();
	}

	public ListBannerImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup();
	}

	public ListBannerImageView(Context context)
	{
		super(context);
		setup();
	}

	/**
	 * With a drawable and a known size, the image is replaced by a centre-cropped bitmap of that
	 * size. Width and height are taken from the new bounds passed in, since super.setFrame applies
	 * them only afterwards.
	 */
	@Override
	protected boolean setFrame(int l, int t, int r, int b)
	{
		if (getDrawable() != null)
		{
			int w = r - l;
			int h = b - t;
			if (w > 0 && h > 0)
			{
				Bitmap bmp = ThumbnailUtils.extractThumbnail(MultiMediaUtil.drawableToBitmap(getDrawable()), w, h);
				setImageDrawable(new BitmapDrawable(getResources(), bmp));
			}
		}

		return super.setFrame(l, t, r, b);
	}

	private void setup()
	{
		// The drawable is drawn through the image matrix rather than being fitted to the view.
		setScaleType(ImageView.ScaleType.MATRIX);
	}
}

package de.galvirix.tvproapp.tvpro.customviews.justify;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view for the magazine descriptions: the text can be justified (words stretched to fill
 * each line, Android 8 and later) and wrapped either between words or at any character.
 */
public class JustifyTextView extends AppCompatTextView
{

	private String text;
	private boolean justify;
	private boolean wrapEnabled = true;

	public JustifyTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public JustifyTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public JustifyTextView(Context context)
	{
		super(context);
	}

	public void setText(String text, boolean justify)
	{
		this.text = text;
		this.justify = justify;
		applyText();
	}

	/**
	 * true wraps words on the view's bounds; false breaks lines at any character.
	 */
	public void setWrapEnabled(boolean wrapEnabled)
	{
		this.wrapEnabled = wrapEnabled;
		if (text != null)
		{
			applyText();
		}
	}

	private void applyText()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			setJustificationMode(justify ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE);
		}
		// A zero-width space after every character lets a line break anywhere.
		setText(wrapEnabled || text == null ? text : text.replaceAll("(.)", "$1\u200B"));
	}
}

package de.galvirix.tvproapp.tvpro.gridview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import de.galvirix.tvproapp.tvpro.adapters.OverviewContentAdapter;
import de.galvirix.tvproapp.tvpro.fragments.OverviewFragment;

/**
 * One channel column of the overview grid. Its cells are built from the adapter only while the
 * column is on screen (populateViews) and dropped again when it leaves (cleanUP).
 */
public class CustomLinearLayout extends LinearLayout
{

	private OverviewContentAdapter<OverviewFragment.SimpleGridItems> adapter;
	/**
	 * Set by the fragment while the column holds, or is about to hold, its cells.
	 */
	private volatile boolean init = false;

	public CustomLinearLayout(Context context)
	{
		super(context);
		setOrientation(VERTICAL);
	}

	public CustomLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAdapter(OverviewContentAdapter<OverviewFragment.SimpleGridItems> adapter)
	{
		this.adapter = adapter;
	}

	public boolean isInit()
	{
		return init;
	}

	public void setInit(boolean init)
	{
		this.init = init;
	}

	/**
	 * May be called from a worker thread: the cells are built and added on the UI thread. Nothing
	 * is added when the column was cleaned up in the meantime.
	 */
	public void populateViews(final Activity activity)
	{
		if (activity == null || adapter == null)
		{
			return;
		}
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!init)
				{
					return;
				}
				removeAllViews();
				for (int i = 0; i < adapter.getMContent().size(); i++)
				{
					View cell = adapter.getView(i);
					addView(cell);
					if (cell instanceof GridCustomRelativeLayout)
					{
						((GridCustomRelativeLayout) cell).getViewPopulated();
					}
				}
			}
		});
	}

	/**
	 * Shows or hides the description of each cell, following OverviewFragment.sShowDetails.
	 */
	public void refreshDetails(FragmentActivity activity)
	{
		if (activity == null)
		{
			return;
		}
		for (int i = 0; i < getChildCount(); i++)
		{
			View cell = getChildAt(i);
			if (cell instanceof GridCustomRelativeLayout)
			{
				((GridCustomRelativeLayout) cell).refreshDetailView(activity);
			}
		}
	}

	/**
	 * Removes the cells; each cell cancels its image tasks when it is detached.
	 */
	public void cleanUP()
	{
		removeAllViews();
	}
}

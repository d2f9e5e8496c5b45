/*
 * Shows an advertisement-style tile holding a single image, square and two columns wide, that
 * opens the show's banner URL when tapped. getView inflates and sizes it once. refreshAttached
 * starts the image load and refreshDetached clears the image and cancels the load. initViews and
 * refrehsViews do nothing, because the tile has no text content.
 */
package de.galvirix.tvproapp.tvpro.magazine;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.fragments.MagazineFragment;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.multimedia.ImageThread;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;
import de.galvirix.tvproapp.tvpro.utils.URLHandler;

import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class MagazineViewADA extends MagazineView {

	// View elements
	private RelativeLayout convertView;
	/**
	 * Guards the one-time inflation in getView.
	 */
	private boolean init;

	private ImageView mImageView;
	private final TVShowBase show;
	/**
	 * Pairs refreshAttached with refreshDetached so the image is loaded once per attach.
	 */
	private boolean attached;
	private Future<?> imagetask;

	private final FragmentActivity mContext;

	/**
	 * The fragment argument is not kept; the click handling needs only the activity and the show.
	 */
	public MagazineViewADA(FragmentActivity context, TVShowBase aShow,
			MagazineFragment magazineActivity) {
		show = aShow;
		mContext = context;
	}

	@Override
	public RelativeLayout getView() {
		if (!init) {
			// Inflate the layout:
			convertView = (RelativeLayout) LayoutInflater.from(mContext)
					.inflate(R.layout.banner_ada, null);

			mImageView = (ImageView) convertView.findViewById(R.id.imageView);
			initViews(mContext, show);

			refreshOrFetchDetails(show, mContext);
			
			// Resize the layout:
			ViewGroup.LayoutParams params = convertView.getLayoutParams();
			// Both branches below give the same square size of twice the column width, for example
			// 400 × 400 px at a 200 px column.
			if (params != null) {
				params.height = params.width;
				convertView.setLayoutParams(params);
			} else {
				RelativeLayout.LayoutParams layoutParams = null;
				if (TVProMiscUtil.isTablet(mContext)) {
					layoutParams = new RelativeLayout.LayoutParams(
							TVProMiscUtil.getColumnWidthInt(mContext) * 2,
							TVProMiscUtil.getColumnWidthInt(mContext) * 2);
				} else {
					layoutParams = new RelativeLayout.LayoutParams(
							TVProMiscUtil.getColumnWidthInt(mContext) * 2,
							TVProMiscUtil.getColumnWidthInt(mContext) * 2);
				}
				convertView.setLayoutParams(layoutParams);
			}

			convertView.setTag(show);

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Assumes the hosting activity is a TVProBaseActivity; the tap is handed to
					// URLHandler with the show's banner URL instead of opening a detail page.
					TVProBaseActivity act = (TVProBaseActivity) mContext;
					URLHandler.getInstance().handleURL(act,
							show.getBannerURL());
				}
			});
			init = true;
		}

		return convertView;
	}

	
	@Override
	public void refreshAttached() {
		if(!attached){
			// A show without a teaser URL never gets an image, but is still marked attached.
			if (show != null && show.getTeaserURL() != null && imagetask == null) {
				try {
					imagetask = TVProMainActivity.taskThreadPool.submit(new ImageThread(
							UrlConstants.BASE_URL_IMAGE_TABLET + show.getTeaserURL(), mImageView, mContext, null, null));
				} catch (RejectedExecutionException ree) {
					ree.printStackTrace();
				}
			}
			attached = true;
		}
	}

	@Override
	public void refreshDetached() {
		if(attached){
			if (mImageView != null) {
				mImageView.setImageDrawable(null);
			}
			// Nulling the future lets the next refreshAttached submit a new load.
			if(imagetask != null){
				imagetask.cancel(true);
				imagetask = null;
			}
			attached = false;
		}
		
	}

	
	@Override
	public void initViews(FragmentActivity mActivity, TVShowBase show) {
		
	}

	@Override
	public void refrehsViews(FragmentActivity mActivity, TVShowBase show, boolean refreshAttached) {
		// left empty intentionally
	}
}

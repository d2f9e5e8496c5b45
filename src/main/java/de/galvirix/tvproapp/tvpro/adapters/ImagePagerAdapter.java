/*
 * Pages through a TV show's gallery images, one inflated page per Image, with a start-time,
 * channel and name header taken from the show. setTVShow has to run before pages are built,
 * because instantiateItem reads the show. The image list is created empty on demand by getmImages
 * and filled by callers. Each page starts an ImageThread that downloads its bitmap off the main
 * thread and posts it back through runOnUiThread; destroyItem interrupts that thread and clears
 * its references. An image whose URL is "goGold" becomes a placeholder page with a message about
 * further images.
 */
package de.galvirix.tvproapp.tvpro.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.google.android.gms.analytics.HitBuilders;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProImageGalleryActivity;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.customviews.DynamicScaleImageView;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.model.Image;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.multimedia.TVProImage;
import de.galvirix.tvproapp.tvpro.utils.TypefaceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ImagePagerAdapter extends PagerAdapter {
	private ArrayList<Image> mImages;
	private Activity activity;
    private TVShowBase tvShow;
    private boolean isThemaDesTagges;
    /**
     * -1 means no page has been primary yet, so the first call to setPrimaryItem counts as the
     * gallery opening.
     */
    private int mPrimaryPosition = -1;
    
	public ImagePagerAdapter(Activity activity)
	{
		this.activity = activity;
	}
	

	@Override
	public int getCount() {
		return getmImages().size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Formats the start time as HH:mm in the default locale. A short channel name longer than 7
	 * characters is cut to its first 5 plus "..", so an 8-character name becomes 5 characters and
	 * "..".
	 */
	private void configureShowDetail(View statusView) {
		TextView showTime = (TextView) statusView
				.findViewById(R.id.show_main_gallery_show_start);
		TextView chanelView = (TextView) statusView
				.findViewById(R.id.show_main_gallery_channel_short);

		Date showTimeDate = tvShow.getShowStatus();

		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm",
				Locale.getDefault());

		showTime.setText(dateFormat.format(showTimeDate));
		showTime.setTypeface(TypefaceUtil.getInstance(activity)
				.getGuardianTypeface());

		if (tvShow.getShowProvider()
				.getStreamProviderShort() != null
				&& tvShow.getShowProvider().getStreamProviderShort()
				.length() > 7) {
			chanelView.setText(tvShow.getShowProvider()
					.getStreamProviderShort().substring(0, 5) + "..");
		} else {
			chanelView.setText(tvShow.getShowProvider()
					.getStreamProviderShort());
		}
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// ViewPager can report the same primary page repeatedly; returning early sends at most one
		// hit per actual change.
		if (position == mPrimaryPosition) {
			return;
		}
		boolean opening = mPrimaryPosition < 0;
		mPrimaryPosition = position;
		// Position 0 and the image the gallery opens at are not tracked, so only moving to a
		// later image counts as a change.
		if(TVProBaseActivity.dev_tracking != null && position > 0 && !opening)
		{
			TVProBaseActivity.dev_tracking.setScreenName("/detailview/FullScreenImageView"+"/"+"ChangedImage");
			TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
		}
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		// Asks the pager's own parents not to intercept touch events, so swipes stay with the
		// pager.
		container.requestDisallowInterceptTouchEvent(true);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.tvpro_show_detail_gallery_layout, null);
		final DynamicScaleImageView imageView= (DynamicScaleImageView) view.findViewById(R.id.show_main_gallery_image_holder);
		View senderTimeView = view.findViewById(R.id.show_main_gallery_sender_time_holder);
		
		// Image loading and the goGold page happen only for a TVProImageGalleryActivity that
		// reports isSafe; otherwise the page gets its texts but no image.
		if(activity != null && activity instanceof TVProImageGalleryActivity && ((TVProImageGalleryActivity)activity).isSafe())
		{
			if(getmImages().get(position).getImageURL().equalsIgnoreCase("goGold"))
			{
				imageView.setImageResource(R.drawable.tvproandroid_placeholder_large);
				if(senderTimeView != null)
				{senderTimeView.setVisibility(View.INVISIBLE);}
				TextView tvImageText = (TextView) view.findViewById(R.id.gold_message);
				if(tvImageText != null)
				{
					List<Object> imgs = TVProFragmentsUtil.removeImageDuplicates(tvShow.getTvShowImages());
					int amount = imgs.size();
					// Fills the go_pro_image string with the number of distinct show images minus
					// 3; for example, 10 distinct images give "7".
					tvImageText.setText(String.format(activity.getResources().getString(R.string.go_pro_image), Integer.toString(amount-3)));
					tvImageText.setVisibility(View.VISIBLE);
				}
				
				container.addView(view);
				return view;
			}
			// One download thread per page; it is kept as the view's tag so destroyItem can stop
			// it.
			ImageThread it = new ImageThread(UrlConstants.BASE_URL_IMAGE_TABLET
					+ getmImages().get(position).getImageURL(), imageView, activity);
			it.start();
			view.setTag(it);
			
		}
		
		// Thema des Tages pages hide the sender and time block and, when present, show the other
		// title in place of the show name.
		if (!isThemaDesTagges) {
			configureShowDetail(view);
			senderTimeView.setVisibility(View.VISIBLE);
		}else if(isThemaDesTagges)
		{
			senderTimeView.setVisibility(View.GONE);
		}
		
		TextView showName = (TextView) view.findViewById(R.id.show_main_gallery_show_name);
		if (!isThemaDesTagges) {
			showName.setText(tvShow.getShowName());
		}else if(isThemaDesTagges && tvShow.getOtherTitle()!= null)
		{
			showName.setText(tvShow.getOtherTitle());
		}
		showName.setTypeface(TypefaceUtil.getInstance(activity)
				.getGuardianTypeface());

		TextView showDescription = (TextView) view.findViewById(R.id.show_main_gallery_image_desc);
		if (getmImages().get(position)
				.getImageDescription() != null) {
			showDescription.setText(getmImages().get(
					position).getImageDescription());
			showDescription.setVisibility(View.VISIBLE);
		} else {
			showDescription.setVisibility(View.GONE);
		}
		
		
		container.addView(view);

		return view;
	}

	/**
	 * @return the mImages
	 */
	public ArrayList<Image> getmImages() {
		if(mImages == null)
		{
			mImages = new ArrayList<Image>();
		}
		return mImages;
	}



	/**
	 * Only a thread that is still alive is interrupted and loses its activity and view, which
	 * makes its volatile null checks skip the UI update; the page view is removed in every case.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		
		View v = (View) object;
		if(v.getTag() != null && ((ImageThread)v.getTag()).isAlive())
		{
			((ImageThread)v.getTag()).interrupt();
			((ImageThread)v.getTag()).activity = null;
			((ImageThread)v.getTag()).imageview = null;
			v.setTag(null);
		}
		container.removeView((View) object);
	}
	/**
	 * The flag is set only for a show whose other type matches "Android Thema des Tages", ignoring
	 * case, and nothing here clears it again.
	 */
	public void setTVShow(TVShowBase tvShow) {
		this.tvShow = tvShow;
		if (tvShow != null && tvShow.getShowTypeOther() != null && tvShow.getShowTypeOther().equalsIgnoreCase("Android Thema des Tages")) {
			isThemaDesTagges = true;
		}
	}
	

	private class ImageThread extends Thread
	{
		private String URL;
		private volatile DynamicScaleImageView imageview;
		private volatile Activity activity;
		public ImageThread(String imageURL, DynamicScaleImageView imageView,
				Activity act) {
			URL = imageURL;
			imageview = imageView;
			activity = act;
		}

		@Override
		public void run() {
			 TVProImage image = new TVProImage(URL);

           // Blocks this background thread on the download; the bitmap is the first element of the
           // returned pair, and a null result means nothing is posted.
           final Bitmap result = (Bitmap) image.getBitmap(activity, false, 0, 0).first;
            	

			if (result != null)
			{
				if(imageview != null && activity != null)
				{
					Runnable myRunnableObject = new Runnable() {
						@Override
						public void run() {
							// the page may have been destroyed before this runs
							if (imageview != null && activity != null) {
							imageview
							.setImageDrawable(new BitmapDrawable(
									activity.getResources(),
									result));
							}
						}};
						// A local copy is taken so that the null check and runOnUiThread use the
						// same reference, even if destroyItem clears the field in between.
						final Activity act = activity;
						if(act != null && imageview != null){
						act.runOnUiThread(myRunnableObject);}
				}
			}
			super.run();
		}
		
	}
	
  }

/*
 * Base class for one magazine tile showing a TVShowBase. Subclasses build and cache the tile in
 * getView, fill the basic fields in initViews and fill ratings and details in refrehsViews.
 * refreshOrFetchDetails either refreshes at once when the show already has its info, or starts
 * FetchShowDeatils. That thread fetches the details, copies them into the same show object and
 * posts refrehsViews(…, true) back to the UI thread. Static and shared helpers rate a color's
 * brightness, map view points to bitmap pixels, color a view from a block's images and build the
 * tile's click listener.
 */
package de.galvirix.tvproapp.tvpro.magazine;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;

import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.communication.FetchShowDetails;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.fragments.MagazineFragment;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.items.magazine.MagazineBlockImg;
import de.galvirix.tvproapp.tvpro.items.magazine.MagazineSecBlock;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;

public abstract class MagazineView {

	public abstract RelativeLayout getView();
	
	public abstract void initViews(FragmentActivity activity,TVShowBase show);
	
	public abstract void refrehsViews(FragmentActivity activity,TVShowBase show,boolean hideSummaryText);
	
	public abstract void refreshAttached();
	
	public abstract void refreshDetached();
	
	public void refreshProgressDrawable(){
		
	}
	
	/**
	 * Extracts the 8-bit red, green and blue channels and returns sqrt(0.241·r² + 0.691·g² +
	 * 0.068·b²), truncated to an int. The weights sum to 1, so black gives 0 and white gives 255;
	 * pure red gives sqrt(0.241·65025) ≈ 125.
	 */
	protected static  int getLuminance(int color ) {
		int      redValue = color >> 16 & 0x000000ff;
		int    greenValue = color >> 8 & 0x000000ff;
		int     blueValue = color >> 0 & 0x000000ff;
		double A = 0.241;
		double B = 0.691;
		double C = 0.068;

		return (int)Math.sqrt((A * (redValue * redValue) + B * (greenValue * greenValue) + C * (blueValue * blueValue)));
	}

	/**
	 * True only when the luminance exceeds 130. For example, white (255) gives true and pure red
	 * (125) gives false.
	 */
	public static boolean isDarkBG(int color){
		if (getLuminance(color) > 130) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Maps a point, in pixels from imageView's top-left corner, through the image matrix into the
	 * pixel coordinates of bitmap, the bitmap of the drawable that imageView shows; null when the
	 * matrix cannot be inverted. The result may lie outside the bitmap.
	 */
	protected static int[] bitmapPoint(ImageView imageView, Drawable drawable, Bitmap bitmap, float x, float y){
		Matrix inverse = new Matrix();
		if (!imageView.getImageMatrix().invert(inverse)) {
			return null;
		}
		// Padding is subtracted first because the image matrix places the drawable inside the
		// padded content area, not at the view's corner.
		float[] pt = {x - imageView.getPaddingLeft(), y - imageView.getPaddingTop()};
		inverse.mapPoints(pt);
		// Scales from the drawable's intrinsic size to the bitmap's pixel size; Math.max(1, …)
		// keeps the divisor positive when the intrinsic size is 0 or -1. For example, with
		// intrinsic width 100, a bitmap 200 wide and pt[0] = 10, the result is 20.
		return new int[] {(int) (pt[0] * bitmap.getWidth() / Math.max(1, drawable.getIntrinsicWidth())),
				(int) (pt[1] * bitmap.getHeight() / Math.max(1, drawable.getIntrinsicHeight()))};
	}

	/**
	 * Uses the first image, in list order, whose color is non-null: that color becomes the
	 * background and its isDarkBG result is returned. With no images, or only null colors, the
	 * background is black and the result is false. A color string Color.parseColor cannot read
	 * makes it throw.
	 */
	protected boolean configureDomColor(MagazineSecBlock block,View viewToColor){
		if(!block.getImages().isEmpty()){
			for(MagazineBlockImg img:block.getImages()){
				if(img.getDomColor()!=null){
					viewToColor.setBackgroundColor(Color.parseColor(img.getDomColor()));
					return isDarkBG(Color.parseColor(img.getDomColor()));

				}
			}
		}
		viewToColor.setBackgroundColor(viewToColor.getResources().getColor(android.R.color.black));
		return false;
	}

	/**
	 * The listener captures show and frag. It does nothing unless both are non-null and the
	 * fragment has a selection callback, and it sends the screen hit only after the callback has
	 * run and only when the tracker exists.
	 */
	protected View.OnClickListener getItemClickListener(final TVShowBase show, final MagazineFragment frag){
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(show!=null && frag!=null && frag.getShowSelectedCallback()!=null){
					frag.getShowSelectedCallback().onShowItemSelected(show);

					if((TVProBaseActivity.dev_tracking)!=null){
						(TVProBaseActivity.dev_tracking).setScreenName("start/magazine/detailview");
						(TVProBaseActivity.dev_tracking).send(new HitBuilders.AppViewBuilder()
						.build());
					}

				}
			}
		};
	}

	/**
	 * Builds "original title, country, year, N. Staffel, M. Folge, " from whichever fields are
	 * non-null, each part ending in ", ". The text goes through Html.fromHtml, so markup in the
	 * fields is interpreted. cont is only dereferenced when summaryText is non-null.
	 */
	public void initializeSummaryText(TVShowBase cont,TextView summaryText){
		StringBuffer summaryStringBuf = new StringBuffer();

		if(summaryText!=null && (cont.getLand()!=null ||
				cont.getOriginalTitle()!=null ||
				cont.getReleaseYear()!=null || 
				cont.getOriginalLength()!=null ||
				cont.getFolgeNr()!=null ||
				cont.getStaffelNr()!=null)){

			if(cont.getOriginalTitle()!=null){
				summaryStringBuf.append(cont.getOriginalTitle()+", ");
			}
			if(cont.getLand()!=null){
				summaryStringBuf.append(cont.getLand()+", ");
			}
			if(cont.getReleaseYear()!=null){
				summaryStringBuf.append(cont.getReleaseYear()+", ");
			}
			if(cont.getStaffelNr()!=null){
				summaryStringBuf.append(cont.getStaffelNr()+". Staffel, ");
			}
			if(cont.getFolgeNr()!=null){
				summaryStringBuf.append(cont.getFolgeNr()+". Folge, ");
			}
			// Any appended part is at least 3 characters, so the > 4 check mostly hides an empty
			// buffer. A show whose only non-null field is the original length passes the outer
			// test but appends nothing, so the text is hidden. A year of 2001 alone gives "2001,
			// ", 6 characters, which is shown.
			if(summaryStringBuf.toString().length()>4){
				summaryText.setText(Html.fromHtml(summaryStringBuf.toString()));
				summaryText.setVisibility(View.VISIBLE);
			}else{
				summaryText.setVisibility(View.GONE);
			}
		}else{
			if(summaryText!=null){
			summaryText.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Three cases: a show with info and a non-null activity is refreshed now with hideSummaryText
	 * false; a show without info starts a fetch thread, even when activity is null; a null show,
	 * or one with info but no activity, does nothing.
	 */
	public void refreshOrFetchDetails(TVShowBase show,FragmentActivity activity){
		if(show!=null && show.isInfo() && activity != null){
			refrehsViews(activity, show,false);
		}else {
			if(show!=null && !show.isInfo()){
				Thread getShowService = new FetchShowDeatils(show, activity);
				getShowService.start();
			}
		}
	}
	
	/**
	 * Inner, non-static class, so run() can call the enclosing view's refrehsViews. The fetch runs
	 * on this thread, off the UI thread.
	 */
	public class  FetchShowDeatils extends Thread{
		private TVShowBase tvshow;
		private FragmentActivity activity;
		
		public FetchShowDeatils(TVShowBase show,FragmentActivity activity) {
			this.tvshow = show;
			this.activity = activity;
		}
		
		@Override
		public void run() {
			TVShowBase showDetails = FetchShowDetails.getInstance().getDetails(activity, UrlConstants.SHOW_DETAILS_BY_ID, tvshow,true);
			if(showDetails!=null){
				if (activity != null) {
					// The fetched data is copied into the original show before the refresh is
					// posted, so refrehsViews reads the new values from the same object the tile
					// and its click listener hold.
					TVProFragmentsUtil.copyShowDetails(showDetails, tvshow);
					
					Runnable refereshDetails = new Runnable() {
						
						@Override
						public void run() {
							refrehsViews(activity, tvshow,true);
						}
					};
					if(activity!=null){
						// View changes have to happen on the UI thread, so the refresh is posted
						// there instead of run on this thread.
						activity.runOnUiThread(refereshDetails);
					}
				}
			}
		}
	}

	
	
}

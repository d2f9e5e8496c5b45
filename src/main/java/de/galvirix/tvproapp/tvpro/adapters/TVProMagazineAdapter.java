/*
 * Turns TVShowBase entries into MagazineView instances for a MagazineFragment through an
 * adapter-style API of count, item, id and view by position. Callers fill the list returned by
 * getMContent, and getView reads each show's magazine block type and passes the matching layout
 * number, the activity, the show and the fragment to MagazineViewFactory.createBannerItem.
 */
package de.galvirix.tvproapp.tvpro.adapters;

import androidx.fragment.app.FragmentActivity;

import de.galvirix.tvproapp.tvpro.fragments.MagazineFragment;
import de.galvirix.tvproapp.tvpro.magazine.MagazineView;
import de.galvirix.tvproapp.tvpro.magazine.MagazineViewFactory;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;

import java.util.ArrayList;

public class TVProMagazineAdapter<T> {

	/**
	 * Created empty and never reassigned here; it is filled through getMContent, which returns
	 * this same list.
	 */
	private ArrayList<TVShowBase> mContent = new ArrayList<TVShowBase>();	
	private FragmentActivity mContext;

	public TVProMagazineAdapter(FragmentActivity context) {
		this.mContext = context;
	}

	/**
	 * Returns the list size; -1 stands for a missing list.
	 */
	public int getCount() {
		if (null != mContent)
			return mContent.size();
		else
			return -1;
	}

	/**
	 * A position outside 0 to getCount() - 1 throws IndexOutOfBoundsException, and so does the
	 * same position passed to getView.
	 */
	public TVShowBase getItem(int position) {
		return mContent.get(position);
	}

	/**
	 * Ids are plain positions, so they shift when entries are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public MagazineView getView(int position, MagazineFragment mMagazineFragment){
		
		TVShowBase tvShowObject = null;
		tvShowObject = getMContent().get(position);
		// A null show, or one without a magazine block, yields null instead of a view.
		if(null != tvShowObject && null != tvShowObject.getMagazineBlock() ) {
			// Block types are compared ignoring case, and each maps to a fixed layout number from
			// 1 to 20 in the order listed, e.g. "1x2b" gives 3 and "ada" gives 20; that number is
			// what createBannerItem receives, so each type needs its own number.
			if (tvShowObject.getMagazineBlock().getType().equalsIgnoreCase("1x1a")){
				return MagazineViewFactory.createBannerItem(1,this.mContext, mContent.get(position), mMagazineFragment);		
			}else if (tvShowObject.getMagazineBlock().getType().equalsIgnoreCase("1x2a")){
				return MagazineViewFactory.createBannerItem(2,this.mContext, mContent.get(position), mMagazineFragment);
			}else if (tvShowObject.getMagazineBlock().getType().equalsIgnoreCase("1x2b")){
				return MagazineViewFactory.createBannerItem(3,this.mContext, mContent.get(position), mMagazineFragment);
			}else if (tvShowObject.getMagazineBlock().getType().equalsIgnoreCase("1x2c")){
				return MagazineViewFactory.createBannerItem(4,this.mContext, mContent.get(position), mMagazineFragment);
			}else if (tvShowObject.getMagazineBlock().getType().equalsIgnoreCase("1x2d")){
				return MagazineViewFactory.createBannerItem(5,this.mContext, mContent.get(position), mMagazineFragment);
			}else if (tvShowObject.getMagazineBlock().getType().equalsIgnoreCase("1x4a")){
				return MagazineViewFactory.createBannerItem(6,this.mContext, mContent.get(position), mMagazineFragment);
			}else if (tvShowObject.getMagazineBlock().getType().equalsIgnoreCase("1x4b")){
				return MagazineViewFactory.createBannerItem(7,this.mContext, mContent.get(position), mMagazineFragment);
			}else if (tvShowObject.getMagazineBlock().getType().equalsIgnoreCase("2x2b")){
				return MagazineViewFactory.createBannerItem(8,this.mContext, mContent.get(position), mMagazineFragment);
			}else if (tvShowObject.getMagazineBlock().getType().equalsIgnoreCase("2x2d")){
				return MagazineViewFactory.createBannerItem(9,this.mContext, mContent.get(position), mMagazineFragment);
			}else if (tvShowObject.getMagazineBlock().getType().equalsIgnoreCase("2x4b")){
				return MagazineViewFactory.createBannerItem(10,this.mContext, mContent.get(position), mMagazineFragment);
			}else if (tvShowObject.getMagazineBlock().getType().equalsIgnoreCase("2x4c")){
				return MagazineViewFactory.createBannerItem(11,this.mContext, mContent.get(position), mMagazineFragment);
			}else if (tvShowObject.getMagazineBlock().getType().equalsIgnoreCase("3x2a")){
				return MagazineViewFactory.createBannerItem(12,this.mContext, mContent.get(position), mMagazineFragment);
			}else if (tvShowObject.getMagazineBlock().getType().equalsIgnoreCase("3x4b")){
				return MagazineViewFactory.createBannerItem(13,this.mContext, mContent.get(position), mMagazineFragment);
			}else if (tvShowObject.getMagazineBlock().getType().equalsIgnoreCase("3x4c")){
				return MagazineViewFactory.createBannerItem(14,this.mContext, mContent.get(position), mMagazineFragment);
			}else if (tvShowObject.getMagazineBlock().getType().equalsIgnoreCase("3x5a")){
				return MagazineViewFactory.createBannerItem(15,this.mContext, mContent.get(position), mMagazineFragment);
			}else if (tvShowObject.getMagazineBlock().getType().equalsIgnoreCase("3x5d")){
				return MagazineViewFactory.createBannerItem(16,this.mContext, mContent.get(position), mMagazineFragment);
			}else if (tvShowObject.getMagazineBlock().getType().equalsIgnoreCase("3x6a")){
				return MagazineViewFactory.createBannerItem(17,this.mContext, mContent.get(position), mMagazineFragment);
			}else if (tvShowObject.getMagazineBlock().getType().equalsIgnoreCase("3x6c")){
				return MagazineViewFactory.createBannerItem(18,this.mContext, mContent.get(position), mMagazineFragment);
			}else if (tvShowObject.getMagazineBlock().getType().equalsIgnoreCase("3x6d")){
				return MagazineViewFactory.createBannerItem(19,this.mContext, mContent.get(position), mMagazineFragment);
			}else if (tvShowObject.getMagazineBlock().getType().equalsIgnoreCase("ada")){
				return MagazineViewFactory.createBannerItem(20,this.mContext, mContent.get(position), mMagazineFragment);
			}
		}
		
		// An unrecognized block type also ends here, so callers have to cope with a null view.
		return null;

	}	

	/**
	 * Returns the adapter's own list rather than a copy, so whatever callers add or remove is
	 * exactly what getCount, getItem and getView see.
	 */
	public ArrayList<TVShowBase> getMContent() {
		return mContent;
	}

}

/*
 * Maps a layout index from 1 to 20 to the magazine tile that renders a show. Indices 15, 16, 17
 * and 19 all build MagazineView3X56AD, with heights of 5 or 6 columns and with or without the
 * background panel. Index 20 builds the single-image MagazineViewADA.
 */
package de.galvirix.tvproapp.tvpro.magazine;

import androidx.fragment.app.FragmentActivity;

import de.galvirix.tvproapp.tvpro.fragments.MagazineFragment;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;

public class MagazineViewFactory {

	/**
	 * Any index outside 1–20 returns null, so callers must check the result before using it.
	 */
	public static MagazineView createBannerItem(int index, FragmentActivity context,
			TVShowBase aShow, MagazineFragment fragment) {
		switch (index) {
		case 1:
			return new MagazineView11(context, aShow, fragment);
		case 2:
			return new MagazineView12A(context, aShow, fragment);
		case 3:
			return new MagazineView12B(context, aShow, fragment);
		case 4:
			return new MagazineView12C(context, aShow, fragment);
		case 5:
			return new MagazineView12D(context, aShow, fragment);
		case 6:
			return new MagazineView14A(context, aShow, fragment);
		case 7:
			return new MagazineView14B(context, aShow, fragment);
		case 8:
			return new MagazineView22B(context, aShow, fragment);
		case 9:
			return new MagazineView22D(context, aShow, fragment);
		case 10:
			return new MagazineView24BC(context, aShow, fragment, false);
		case 11:
			return new MagazineView24BC(context, aShow, fragment, true);
		case 12:
			return new MagazineView32A(context, aShow, fragment);
		case 13:
			return new MagazineView34BC(context, aShow, fragment, false);
		case 14:
			return new MagazineView34BC(context, aShow, fragment, true);
		// 15 and 16 are five columns high, without and with background info; 17 and 19 are the
		// six-column pair, and 18 in between is a separate layout.
		case 15:
			return new MagazineView3X56AD(context, aShow, fragment, 5, false);
		case 16:
			return new MagazineView3X56AD(context, aShow, fragment, 5, true);
		case 17:
			return new MagazineView3X56AD(context, aShow, fragment, 6, false);
		case 18:
			return new MagazineView36C(context, aShow, fragment);
		case 19:
			return new MagazineView3X56AD(context, aShow, fragment, 6, true);
		case 20:
			return new MagazineViewADA(context, aShow, fragment);
		default:
			return null;
		}
	}

}

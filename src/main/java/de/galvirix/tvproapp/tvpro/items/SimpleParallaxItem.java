/*
 * Pairs a today's show with a virtual flag for a parallax list item. The id is copied from the
 * show's server id at construction, and setTvShow does not update it.
 */
package de.galvirix.tvproapp.tvpro.items;

import de.galvirix.tvproapp.tvpro.model.TVShowToday;

public class SimpleParallaxItem {

	private int id;
	private TVShowToday tvShow;
	private boolean isVirtual;

	public SimpleParallaxItem(TVShowToday mTVShow, boolean isVirtual) {
		this.setId(mTVShow.getShowServerID());
		this.tvShow = mTVShow;
        this.isVirtual = isVirtual;

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public TVShowToday getTvShow() {
		return tvShow;
	}

	public void setTvShow(TVShowToday tvShow) {
		this.tvShow = tvShow;
	}

	public boolean isVirtual() {
		return isVirtual;
	}
}

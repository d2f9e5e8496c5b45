/*
 * Wraps a TV show for a main list row and copies the show's server id into id at construction. The
 * search text starts null and is set separately with setsearchText; replacing the show later does
 * not change id.
 */
package de.galvirix.tvproapp.tvpro.items;

import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;

public class SimpleMainListItem {

	private int id;
	private String searchTerm;
	private TVShowBase tvShow;

	public SimpleMainListItem(TVShowBase tvShow) {
		this.setId(tvShow.getShowServerID());
		tvShow.getShowStatus();
		this.tvShow = tvShow;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSearchText() {
		return searchTerm;
	}

	public TVShowBase getTvShow() {
		return tvShow;
	}

	public void setTvShow(TVShowToday tvShow) {
		this.tvShow = tvShow;
	}

	public void setsearchText(String searchTerm) {
		this.searchTerm = searchTerm;
	}

}

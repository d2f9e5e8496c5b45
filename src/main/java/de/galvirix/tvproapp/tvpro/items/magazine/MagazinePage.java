package de.galvirix.tvproapp.tvpro.items.magazine;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * One magazine page (tab) of the layout JSON. Jackson fills the scalar keys; the orientations
 * are read by hand from the "orientation" object, so that key is not bound here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MagazinePage {

	@JsonProperty("title")
	private String title;

	/**
	 * "#RRGGBB" or null.
	 */
	@JsonProperty("text_color")
	private String text_color;

	/**
	 * "#RRGGBB" or null.
	 */
	@JsonProperty("background_color")
	private String background_color;

	/**
	 * Free pages are open to users without Gold.
	 */
	@JsonProperty("free")
	private boolean free;

	@JsonIgnore
	private ArrayList<MagazineOrientation> orientation = new ArrayList<MagazineOrientation>();

	public MagazinePage() {
		super();
	}

	public String getTitle() {
		return title;
	}

	public String getText_color() {
		return text_color;
	}

	public String getBackground_color() {
		return background_color;
	}

	public boolean getFree() {
		return free;
	}

	/**
	 * Returns the backing list itself, never null.
	 */
	public ArrayList<MagazineOrientation> getOrientation() {
		return orientation;
	}
}

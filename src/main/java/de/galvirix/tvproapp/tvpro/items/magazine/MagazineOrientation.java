/*
 * Pairs an orientation type with a list of sections. The type starts as 0x01, the value of
 * PORTRAIT, and the list starts empty.
 */
package de.galvirix.tvproapp.tvpro.items.magazine;

import java.util.ArrayList;

public class MagazineOrientation {

	public static final int PORTRAIT = 0x01;
	public static final int LANDSCAPE = 0x02;
	
	private int type;
	
	private ArrayList<MagazineSections> sections = new ArrayList<MagazineSections>();
	
	public MagazineOrientation() {
		super();
		type = 0x01;
	}

	/**
	 * Returns the field itself rather than a copy, so callers add sections to this list in place.
	 */
	public ArrayList<MagazineSections> getSections() {
		return sections;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	
	
}

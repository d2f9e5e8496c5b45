/*
 * Holds one image entry of a magazine block: a color string, which MagazineView.configureDomColor
 * passes to Color.parseColor, and an integer image id.
 */
package de.galvirix.tvproapp.tvpro.items.magazine;

public class MagazineBlockImg {

	private String domColor;
	private int imageID;
	
	
	public MagazineBlockImg() {
		super();
	}

	

	public String getDomColor() {
		return domColor;
	}

	public void setDomColor(String domColor) {
		this.domColor = domColor;
	}

	public int getImageID() {
		return imageID;
	}

	public void setImageID(int imageID) {
		this.imageID = imageID;
	}

	
	
}

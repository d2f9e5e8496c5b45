package de.galvirix.tvproapp.tvpro.items.magazine;

import java.util.ArrayList;
import java.util.Date;

/**
 * One block (tile) of a magazine section: its type ("1x1a" ... "ada"), the show it presents and
 * its rectangle in grid cells.
 */
public class MagazineSecBlock {

	private String shape;
	private String type;
	private int sendung_id;
	private Date modified;
	private int x;
	private int y;
	private int width;
	private int height;
	private ArrayList<MagazineBlockImg> images = new ArrayList<MagazineBlockImg>();

	public MagazineSecBlock() {
		super();
	}

	public void setShape(String shape) {
		this.shape = shape;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getSendung_id() {
		return sendung_id;
	}

	public void setSendung_id(int sendung_id) {
		this.sendung_id = sendung_id;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Returns the backing list itself, never null.
	 */
	public ArrayList<MagazineBlockImg> getImages() {
		return images;
	}
}

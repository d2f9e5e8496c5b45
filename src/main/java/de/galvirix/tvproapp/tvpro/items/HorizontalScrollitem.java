/*
 * Holds a scroll item's title, its text colour string and an optional tag; the two-argument
 * constructor leaves the tag null.
 */
package de.galvirix.tvproapp.tvpro.items;

public class HorizontalScrollitem {

	public Object tag;
	public String title;
	public String textColor;

	public HorizontalScrollitem(String title, String TextColor) {
		this(title, TextColor, null);
	}

	public HorizontalScrollitem(String title, String TextColor, Object tag) {
		this.title = title;
		this.textColor = TextColor;
		this.tag = tag;

	}
}

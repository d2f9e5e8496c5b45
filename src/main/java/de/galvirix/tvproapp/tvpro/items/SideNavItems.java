/*
 * Holds a side navigation entry's text and its checked flag.
 */
package de.galvirix.tvproapp.tvpro.items;

public class SideNavItems {
	public String text;
	public boolean checked;
}

/*
 * Groups the blocks of one magazine section with a column count that stays 0 until set. getBlocks
 * returns the stored list itself, so callers fill it in place.
 */
package de.galvirix.tvproapp.tvpro.items.magazine;

import java.util.ArrayList;

public class MagazineSections {

	private ArrayList<MagazineSecBlock> blocks = new ArrayList<MagazineSecBlock>();

	private int columns;
	
	
	
	public MagazineSections() {
		super();
	}



	public ArrayList<MagazineSecBlock> getBlocks() {
		return blocks;
	}



	public int getColumns() {
		return columns;
	}



	public void setColumns(int columns) {
		this.columns = columns;
	}
	
	
	
}

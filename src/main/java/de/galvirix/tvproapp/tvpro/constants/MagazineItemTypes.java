package de.galvirix.tvproapp.tvpro.constants;

public class MagazineItemTypes {

	// Columns of the magazine grid; set from the screen before the layout is requested.
	public static int DEFAUTL_COLUM_COUNT = 4;
}

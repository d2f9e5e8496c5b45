/*
 * Integer ids for data-binding variable names, numbered from zero; DataBinderMapperImpl maps them
 * back to these names.
 */
package de.galvirix.tvproapp.tvpro;

public class BR {
    public static final int _all = 0;

    public static final int appIcon = 1;

    public static final int featureNoteModel = 2;

    public static final int modalNote = 3;

    public static final int note = 4;

    public static final int textColor = 5;
}

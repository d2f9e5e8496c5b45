package de.galvirix.featurenotes.android;

/**
 * A generated class to help track which fields are valid for data binding. BR classes contain a
 * unique integer id for each bindable field.
 */
public class BR {
    /**
     * The data binding field ID for all binding variables.
     */
    public static final int _all = 0;
    /**
     * Ids run densely from 0, and InnerBrLookup in DataBinderMapperImpl maps each back to its
     * name, so both must change together.
     */
    public static final int appIcon = 1;
    public static final int featureNoteModel = 2;
    public static final int modalNote = 3;
    public static final int note = 4;
    public static final int textColor = 5;
}

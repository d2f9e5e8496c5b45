/*
 * Holds SQL format strings selecting shows joined to their showProvider row within a showStatus
 * range.
 */
package de.galvirix.tvproapp.tvpro.persistency;

/**
 * contains some frequently used queries
 */
public class TVProQuery {
    /**
     * Fill both %d slots via String.format; BETWEEN includes rows equal to either bound.
     */
    public static final String FIND_SHOW_IN_DATE_RANGE_QUERY = "SELECT * FROM tvShows AS ts INNER JOIN showProvider AS sp ON ts.showProvider_id = sp.id WHERE showStatus BETWEEN %d AND %d;";

    public static final String FIND_UPCOMING_SHOW_IN_DATE_RANGE_QUERY = "SELECT * FROM tvShowUpcoming AS ts INNER JOIN showProvider AS sp ON ts.showProvider_id = sp.id WHERE showStatus BETWEEN %d AND %d;";

}

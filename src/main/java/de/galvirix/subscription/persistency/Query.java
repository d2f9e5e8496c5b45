package de.galvirix.subscription.persistency;

/**
 * Raw SQL; the table name must match PurchaseItem's tableName.
 */
public class Query {

    // Fetches all selected columns and rows from Purchase History
    public static final String FIND_ALL_PURCHASES = "SELECT * FROM purchaseHistory;";

}

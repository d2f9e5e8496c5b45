/*
 * Records one purchase locally in table purchaseHistory: a payload string, a server status flag
 * and the user it belongs to.
 */
package de.galvirix.tvproapp.tvpro.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "purchaseHistory")
public class PurchaseItem {

  /**
   * Column name kept as a constant so queries can filter by payload without repeating the string.
   */
  public static final String PURCHASE_PAYLOAD = "purchasePayLoad";

  /**
   * Generated on insert and indexed; ORMLite updates and deletes by this key, so it must match the
   * stored row.
   */
  @DatabaseField(generatedId = true, columnName = "id",index = true)
  private int id;

  /**
   * Stays false until set, since boolean fields default to false.
   */
  @DatabaseField(columnName = "purchaseServerStatus")
  private boolean purchaseServerStatus;

  @DatabaseField(columnName = PURCHASE_PAYLOAD)
  private String purchasePayLoad;

  /**
   * Stored as the user's primary key, which for GalvirixUser is its server id, in column
   * "userServerID". The user row is loaded whenever a purchase is read.
   */
  @DatabaseField(foreign = true, foreignAutoRefresh = true,columnName = "userServerID", index = true)
  private GalvirixUser user;

  public PurchaseItem() {
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getPurchasePayLoad() {
    return purchasePayLoad;
  }

  public void setPurchasePayLoad(String purchasePayLoad) {
    this.purchasePayLoad = purchasePayLoad;
  }

  public boolean getPurchaseServerStatus() {
    return purchaseServerStatus;
  }

  public void setPurchaseServerStatus(boolean purchaseServerStatus) {
    this.purchaseServerStatus = purchaseServerStatus;
  }

  public GalvirixUser getUser() {
    return user;
  }

  public void setUser(GalvirixUser user) {
    this.user = user;
  }
}

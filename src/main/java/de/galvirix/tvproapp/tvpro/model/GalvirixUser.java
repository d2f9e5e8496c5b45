/*
 * Stores the signed-in account locally in table galvirixUser through ORMLite. It has no JSON
 * mapping, so callers fill it through the setters before saving. The server id is the primary key,
 * so two objects with the same server id refer to the same row.
 */
package de.galvirix.tvproapp.tvpro.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "galvirixUser")
public class GalvirixUser {

  public static final String SERVER_ID = "userServerID";

  /**
   * Not generated: it must be set before the row is created. PurchaseItem's foreign column stores
   * this value to reach its user.
   */
  @DatabaseField(id = true, columnName = SERVER_ID, index = true, unique = true)
  private int userServerID;

  /**
   * Indexed but neither key nor unique, so several rows could share the same value.
   */
  @DatabaseField(columnName = "id", index = true)
  private int id;

  @DatabaseField(columnName = "userName")
  private String userName;

  @DatabaseField(columnName = "userEmail")
  private String userEmail;

  @DatabaseField(columnName = "secret")
  private String userPass;

  /**
   * Persisted under the column name goStatus, not the field name, which matters for raw queries.
   */
  @DatabaseField(columnName = "goStatus")
  private String goldStatus;

  @DatabaseField(columnName = "voucherCode")
  private String voucherCode;

  @DatabaseField(columnName = "userStatus")
  private boolean status;

  public String getGoldStatus() {
    return goldStatus;
  }

  public void setGoldStatus(String goldStatus) {
    this.goldStatus = goldStatus;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getUserEmail() {
    return userEmail;
  }

  public void setUserEmail(String userEmail) {
    this.userEmail = userEmail;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getUserPass() {
    return userPass;
  }

  public void setUserPass(String userPass) {
    this.userPass = userPass;
  }

  public int getUserServerID() {
    return userServerID;
  }

  public void setUserServerID(int userServerID) {
    this.userServerID = userServerID;
  }

  public String getVoucherCode() {
    return voucherCode;
  }

  public void setVoucherCode(String voucherCode) {
    this.voucherCode = voucherCode;
  }

  public boolean isStatus() {
    return status;
  }

  public void setStatus(boolean status) {
    this.status = status;
  }
}

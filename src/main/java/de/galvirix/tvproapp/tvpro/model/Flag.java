/*
 * Holds one text flag of a show, filled by Jackson from the keys "ID" and "Flag" and stored by
 * ORMLite in table showFlag. Each flag points to its owning show through one of two foreign
 * columns.
 */
package de.galvirix.tvproapp.tvpro.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "showFlag")
public class Flag {

  public static final String SERVER_ID = "flagServerID";

  /**
   * Local key generated on insert, separate from the server's id.
   */
  @DatabaseField(generatedId = true, columnName = "id")
  private int id;

  @JsonProperty("ID")
  @DatabaseField(columnName = SERVER_ID)
  private int serverID;

  @JsonProperty("Flag")
  @DatabaseField(columnName = "flagText")
  private String flag;

  /**
   * Either owner column may stay null; foreignAutoRefresh loads the linked show row whenever a
   * flag is read.
   */
  @DatabaseField(foreign = true, foreignAutoRefresh = true)
  private TVShowToday tvShowToday;

  @DatabaseField(foreign = true, foreignAutoRefresh = true)
  private TVShowUpcoming tvShowUpcoming;

  public String getFlag() {
    return flag;
  }

  public void setFlag(String flag) {
    this.flag = flag;
  }

  public int getGeneratedId() {
    return id;
  }

  /**
   * Returns the server id, not the local key; getGeneratedId gives the row key.
   */
  public int getId() {
    return serverID;
  }

  public void setId(int id) {
    this.serverID = id;
  }

  public TVShowToday getTvShowToday() {
    return tvShowToday;
  }

  public void setTvShowToday(TVShowToday tvShowToday) {
    this.tvShowToday = tvShowToday;
  }

  public TVShowUpcoming getTvShowUpcoming() {
    return tvShowUpcoming;
  }

  public void setTvShowUpcoming(TVShowUpcoming tvShowUpcoming) {
    this.tvShowUpcoming = tvShowUpcoming;
  }
}

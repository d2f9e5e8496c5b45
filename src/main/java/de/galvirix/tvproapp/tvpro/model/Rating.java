/*
 * Stores one rating of a show, a category and an integer score, read by Jackson from keys "ID",
 * "Kategorie" and "Wertung" and kept by ORMLite in table tvShowRating. It links to its show
 * through a today or upcoming foreign column.
 */
package de.galvirix.tvproapp.tvpro.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Holds information about the rating values of a film or serie.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "tvShowRating")
public class Rating {

  public static final String SERVER_ID = "ratingServerID";

  /**
   * Local key generated on insert; serverID holds the id from JSON.
   */
  @DatabaseField(generatedId = true, columnName = "id")
  private int id;

  @JsonProperty("ID")
  @DatabaseField(columnName = SERVER_ID)
  private int serverID ;

  @JsonProperty("Kategorie")
  @DatabaseField(columnName = "ratingCategory")
  private String category;

  /**
   * Primitive int, so a missing "Wertung" key leaves 0, which cannot be told apart from a real
   * score of 0.
   */
  @JsonProperty("Wertung")
  @DatabaseField(columnName = "ratingInt")
  private int rating;

  /**
   * Either owner column may stay null; the linked show is loaded whenever a rating is read.
   */
  @DatabaseField(foreign = true, foreignAutoRefresh = true)
  private TVShowToday tvShowToday;

  @DatabaseField(foreign = true, foreignAutoRefresh = true)
  private TVShowUpcoming tvShowUpcoming;

  public Rating() {
  }


  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public int getGeneratedId() {
    return id;
  }

  public int getRating() {
    return rating;
  }

  public void setRating(int rating) {
    this.rating = rating;
  }

  public int getServerID() {
    return serverID;
  }

  public void setServerID(int serverID) {
    this.serverID = serverID;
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

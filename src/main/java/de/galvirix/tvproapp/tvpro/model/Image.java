/*
 * Keeps one picture of a show, read by Jackson from keys "ID", "Bild" and "BildUnterschrift" and
 * stored by ORMLite in table image. A row links to its show through a today or an upcoming foreign
 * column, and the linked show is loaded on each read.
 */
package de.galvirix.tvproapp.tvpro.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "image")
public class Image {

  public static final String SERVER_ID = "imageServerID";


  /**
   * Local key assigned on insert; distinct from imageServerID, which stays -1 until JSON or the
   * setter fills it.
   */
  @DatabaseField(generatedId = true,columnName = "id")
  private int id;

  /**
   * Server id of the image. This is not the TVShowID.
   */
  @JsonProperty("ID")
  @DatabaseField(columnName = SERVER_ID)
  private int imageServerID = -1;

  @JsonProperty("Bild")
  @DatabaseField(columnName = "imageURL")
  private String imageURL;

  @JsonProperty("BildUnterschrift")
  @DatabaseField(columnName = "imageDescription")
  private String imageDescription;

  @DatabaseField(foreign = true,foreignAutoRefresh = true)
  private TVShowToday tvShowToday;

  @DatabaseField(foreign = true,foreignAutoRefresh = true)
  private TVShowUpcoming tvShowUpcoming;

  /**
   * No-argument constructor, needed by both Jackson and ORMLite to create instances before filling
   * the fields.
   */
  public Image() {
  }

  public int getGeneratedId() {
    return id;
  }

  public String getImageDescription() {
    return imageDescription;
  }

  public void setImageDescription(String imageDescription) {
    this.imageDescription = imageDescription;
  }

  public int getImageServerID() {
    return imageServerID;
  }

  public void setImageServerID(int imageServerID) {
    this.imageServerID = imageServerID;
  }

  public String getImageURL() {
    return imageURL;
  }

  public void setImageURL(String imageURL) {
    this.imageURL = imageURL;
  }

  /**
   * Despite the plain name, this pair reads and writes only the today-show link; the upcoming link
   * has its own accessors.
   */
  public TVShowToday getTvShow() {
    return tvShowToday;
  }

  public void setTvShow(TVShowToday tvShowToday) {
    this.tvShowToday = tvShowToday;
  }

  public TVShowUpcoming getTvShowUpcoming() {
    return tvShowUpcoming;
  }

  public void setTvShowUpcoming(TVShowUpcoming tvShowUpcoming) {
    this.tvShowUpcoming = tvShowUpcoming;
  }
}

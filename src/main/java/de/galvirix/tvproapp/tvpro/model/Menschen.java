/*
 * Describes one person credited on a show, read from JSON keys such as "Name", "Vorname",
 * "Kategorie" and "Rollenname" and stored in table menschen. Beside the accessors it builds
 * display text and groups people by the category string, which is compared exactly and
 * case-sensitively against "Gast", "Schauspieler" and "Moderation".
 */
package de.galvirix.tvproapp.tvpro.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "menschen")
public class Menschen {

  public static final String SERVER_ID = "menschenServerID";

  @DatabaseField(generatedId = true, columnName = "id")
  private int id;

  /**
   * Server id of the person. This is not the TVShowID.
   */
  @JsonProperty("ID")
  @DatabaseField(columnName = SERVER_ID)
  private int ID;

  @JsonProperty("Name")
  @DatabaseField(columnName = "menschenName")
  private String name;

  @JsonProperty("Vorname")
  @DatabaseField(columnName = "menschenVorName")
  private String vorName;

  @JsonProperty("Kategorie")
  @DatabaseField(columnName = "menschenCategory")
  private String category;

  @JsonProperty("Rollenname")
  @DatabaseField(columnName = "menschenRollName")
  private String rollName;

  @DatabaseField(foreign = true,foreignAutoRefresh = true)
  private TVShowToday tvShowToday;

  @DatabaseField(foreign = true,foreignAutoRefresh = true)
  private TVShowUpcoming tvShowUpcoming;

  public Menschen() {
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

  /**
   * Returns the server id, not the generated local key.
   */
  public int getID() {
    return ID;
  }

  public void setID(int ID) {
    this.ID = ID;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getRoleName() {
    return rollName;
  }

  public void setRoleName(String rollName) {
    this.rollName = rollName;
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

  public String getVorName() {
    return vorName;
  }

  public void setVorName(String vorName) {
    this.vorName = vorName;
  }

  /**
   * Joins first and last name with a space, e.g. "Anna" and "Berg" give "Anna Berg"; if one is
   * null the other is returned alone, and both null give null.
   */
  public String getFullName(){

    if(vorName == null){
      return name;
    }else if(name == null) {
      return vorName;
    }
    else {
      return vorName + " " + name;
    }

  }

  /**
   * Prefers the role name, so role "Kommissar" with category "Schauspieler" yields "Kommissar";
   * otherwise falls back to the category, then to null.
   */
  public String getDescription() {
    if(rollName != null){
      return rollName;
    } else if (category != null){
      return category;
    }else {
      return null;
    }
  }

  /**
   * True only for category "Gast".
   */
  public boolean displayNameFirst() {
    if(category == null) return false;
    if(category.equals("Gast")){
      return true;
    } else {
      return false;
    }
  }

  /**
   * Guests and actors form the cast; a null or any other category gives false.
   */
  public boolean belongsToCastBlock() {
    if(category == null) return false;
    if(category.equals("Gast")){
      return true;
    } else if(category.equals("Schauspieler")){
      return true;
    } else {
      return false;
    }
  }

  /**
   * Exact complement of the cast test, so a person with no category lands in the crew block.
   */
  public boolean belongsToCrewBlock() {
    return !belongsToCastBlock();
  }

  /**
   * Narrower than belongsToCastBlock: guests are in the cast but are not actors.
   */
  public boolean isActor(){
    if(category == null) return false;
    if(category.equals("Schauspieler")){
      return true;
    } else {
      return false;
    }
  }

  public boolean isModerator(){
    if(category == null) return false;
    if(category.equals("Moderation")){
      return true;
    } else {
      return false;
    }
  }
}

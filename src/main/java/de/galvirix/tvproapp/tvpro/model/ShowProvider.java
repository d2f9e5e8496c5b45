/*
 * Describes a TV station. Jackson fills the id, names, virtual flag and group id from JSON, and
 * setMedian turns the nested "Medien" object into the type, the text kept as inhalt and the
 * live-TV flag; ORMLite persists these in table showProvider. The group title has no JSON key and
 * must be set by the caller.
 */
package de.galvirix.tvproapp.tvpro.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Database row of a TV station. Contains station name, group, etc.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "showProvider")
public class ShowProvider {

  public static final String SERVER_ID = "providerServerID";

  @DatabaseField(generatedId = true, columnName = "id")
  private int id;

  /**
   * Unique column, so two rows cannot share a server id; -1 marks a station whose id was never
   * set.
   */
  @JsonProperty("Id")
  @DatabaseField(columnName = SERVER_ID, unique = true)
  private int providerServerID = -1;

  @JsonProperty("Virtual")
  @DatabaseField(columnName = "isVirtual")
  private boolean isVirtual;

  @JsonProperty("SenderLang")
  @DatabaseField(columnName = "streamPoviderName")
  private String streamPoviderName;

  @JsonProperty("SenderKurz")
  @DatabaseField(columnName = "streamProviderShort")
  private String streamProviderShort;

  /**
   * Not a database column; the field and setMedian share one Jackson property, so the "Medien"
   * object reaches setMedian as a map.
   */
  @JsonProperty("Medien")
  private JSONObject median;

  @DatabaseField(columnName = "groupTitle")
  private String groupTitle;

  @JsonProperty("GruppeID")
  @DatabaseField(columnName = "groupID")
  private int groupID = -1;

  @DatabaseField(columnName = "type")
  private String type;

  @DatabaseField(columnName = "inhalt")
  private String inhalt;

  @DatabaseField(columnName = "liveTvAvailable")
  private boolean liveTvAvailable;

  public int getGeneratedId() {
    return id;
  }

  public void setGeneratedId(int id) {
    this.id = id;
  }

  public int getGroupID() {
    return groupID;
  }

  public void setGroupID(int groupID) {
    this.groupID = groupID;
  }

  public String getInhalt() {
    return inhalt;
  }

  /**
   * Expects each media key to map to a list of maps and reads "Inhalt" from the first element,
   * e.g. {"Channel Availability": [{"Inhalt": "free"}]} sets type to "free". Missing media keys,
   * null values or empty lists leave the field unchanged, and a value of another shape fails at
   * the cast.
   */
  public void setMedian(Map<String, Object> medien) {

    // Each media type maps to a list of entries; the "Inhalt" of the first entry is used.
    if (medien.containsKey("Twitter Sender")) {
      Object objectTweeterName = medien.get("Twitter Sender");
      if (objectTweeterName != null) {
        ArrayList<Object> mTypes = (ArrayList<Object>) objectTweeterName;
        if (mTypes != null && !mTypes.isEmpty()) {
          Object mType = mTypes.get(0);
          if (mType != null) {
            HashMap<String, Object> aProperty = (HashMap<String, Object>) mType;
            setTwitterSender((String) aProperty.get("Inhalt"));
          }
        }
      }
    }

    if (medien.containsKey("Channel Availability")) {
      Object objectChannelAvailability = medien.get("Channel Availability");
      if (objectChannelAvailability != null) {
        ArrayList<Object> mTypes = (ArrayList<Object>) objectChannelAvailability;
        if (mTypes != null && !mTypes.isEmpty()) {
          Object mType = mTypes.get(0);
          if (mType != null) {
            HashMap<String, Object> aProperty = (HashMap<String, Object>) mType;
            setType((String) aProperty.get("Inhalt"));
          }
        }
      }
    }

    // Only the key's presence counts: "M3U8" mapped even to null sets the flag true, and its
    // absence resets it to false on every call.
    if (medien.containsKey("M3U8")) {
      setLiveTvAvailable(true);
    } else {
      setLiveTvAvailable(false);
    }

  }

  public int getProviderServerID() {
    return providerServerID;
  }

  public void setProviderServerID(int providerServerID) {
    this.providerServerID = providerServerID;
  }

  public String getStreamPoviderName() {
    return streamPoviderName;
  }

  public void setStreamPoviderName(String streamPoviderName) {
    this.streamPoviderName = streamPoviderName;
  }

  public String getStreamProviderShort() {
    return streamProviderShort;
  }

  public void setStreamProviderShort(String streamProviderShort) {
    this.streamProviderShort = streamProviderShort;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public boolean isVirtual() {
    return isVirtual;
  }

  public void setVirtual(boolean aVirtual) {
    isVirtual = aVirtual;
  }

  /**
   * Despite the name, this writes inhalt, the field that getInhalt returns.
   */
  public void setTwitterSender(String inhalt) {
    this.inhalt = inhalt;
  }

  /**
   * Reads "Sender" through toString, so both 42 and "42" yield 42; a missing key throws
   * NullPointerException and non-numeric text throws NumberFormatException.
   */
  public void setProviderID(Map<String, Object> sender) {
    providerServerID = Integer.parseInt(sender.get("Sender").toString());
  }

  public String getGroupTitle() {
    return groupTitle;
  }

  public void setGroupTitle(String groupTitle) {
    this.groupTitle = groupTitle;
  }

  public boolean isLiveTvAvailable() {
    return liveTvAvailable;
  }

  public void setLiveTvAvailable(boolean liveTvAvailable) {
    this.liveTvAvailable = liveTvAvailable;
  }
}

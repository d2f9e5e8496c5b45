/*
 * Maps one channel entry from JSON, with keys channel_id, channel, rating and country_code, onto
 * plain fields through Jackson. It has no database table, and unknown keys are skipped.
 */
package de.galvirix.tvproapp.tvpro.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChannelMap {

  @JsonProperty("channel_id")
  private int channelID;

  @JsonProperty("channel")
  private String channelName;

  /**
   * Defaults to 0 when the key is absent, but an explicit JSON null still sets null, so callers
   * that unbox this can meet null.
   */
  @JsonProperty("rating")
  private Integer channelRating = 0;

  @JsonProperty("country_code")
  private String countryCode;


  public int getChannelID() {
    return channelID;
  }

  public void setChannelID(int channelID) {
    this.channelID = channelID;
  }

  public String getChannelName() {
    return channelName;
  }

  public void setChannelName(String channelName) {
    this.channelName = channelName;
  }

  public Integer getChannelRating() {
    return channelRating;
  }

  public void setChannelRating(Integer channelRating) {
    this.channelRating = channelRating;
  }

  public String getCountryCode() {
    return countryCode;
  }

  public void setCountryCode(String countryCode) {
    this.countryCode = countryCode;
  }




}

package de.galvirix.subscription.billing.product;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The product title in the server's "title" object, one text per language; a language the server
 * leaves out stays null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerProductTitle {

    @JsonProperty("en")
    private String english;
    @JsonProperty("de")
    private String german;

    public String getEnglish() {
        return english;
    }

    public String getGerman() {
        return german;
    }
}

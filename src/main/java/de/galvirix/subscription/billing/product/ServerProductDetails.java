/*
 * Jackson-mapped bean for one product entry from the server: each field is bound to a snake_case
 * JSON key through @JsonProperty and is read or replaced through plain getters and setters.
 */
package de.galvirix.subscription.billing.product;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response keys with no matching field are skipped instead of failing deserialization, so extra
 * fields in the server reply do not break this mapping.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerProductDetails {

    // members from response
    @JsonProperty("identifier")
    private String identifier;
    @JsonProperty("inactive")
    private boolean inactive;
    @JsonProperty("title")
    private ServerProductTitle title;
    @JsonProperty("description")
    private ServerProductDescription description;
    /**
     * Primitive fields such as this one, inactive and requiresAccount keep 0 or false when their
     * key is missing from the JSON.
     */
    @JsonProperty("old_price")
    private float oldPrice;
    @JsonProperty("requires_account")
    private boolean requiresAccount;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public boolean isInactive() {
        return inactive;
    }

    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    public ServerProductTitle getTitle() {
        return title;
    }

    public void setTitle(ServerProductTitle title) {
        this.title = title;
    }

    public ServerProductDescription getDescription() {
        return description;
    }

    public void setDescription(ServerProductDescription description) {
        this.description = description;
    }

    public float getOldPrice() {
        return oldPrice;
    }

    public void setOldPrice(float oldPrice) {
        this.oldPrice = oldPrice;
    }

    public boolean isRequiresAccount() {
        return requiresAccount;
    }

    public void setRequiresAccount(boolean requiresAccount) {
        this.requiresAccount = requiresAccount;
    }

}

/*
 * Jackson-mapped bean for one purchase the server reports, binding product_identifier, valid_until
 * and purchased_at to fields with getters and setters.
 */
package de.galvirix.subscription.billing.purchase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerPurchase {

    // members from response
    @JsonProperty("product_identifier")
    private String identifier;
    /**
     * Both dates stay raw strings, so any parsing into a time value is left to the caller; unknown
     * keys are ignored through the class annotation.
     */
    @JsonProperty("valid_until")
    private String validUntil;
    @JsonProperty("purchased_at")
    private String purchasedAt;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }

    public String getPurchasedAt() {
        return purchasedAt;
    }

    public void setPurchasedAt(String purchasedAt) {
        this.purchasedAt = purchasedAt;
    }

}

/*
 * ORMLite entity for the purchaseHistory table. Each row has a generated id, a payload that is
 * optionally encrypted in the same way as the user fields, a server status flag and a link to its
 * user. The link is stored in the column named by GalvirixUser.SERVER_ID and holds that user's
 * userServerID. Because foreignAutoRefresh is set, reading a purchase also loads the full user
 * row.
 */
package de.galvirix.subscription.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.galvirix.subscription.user.EncryptionHelper;

@DatabaseTable(tableName = "purchaseHistory")
public class PurchaseItem {

    public static final String PURCHASE_PAYLOAD = "purchasePayLoad";

    /**
     * generatedId lets the database assign the key on insert, so the value set by setId is not
     * what gets inserted.
     */
    @DatabaseField(generatedId = true, index = true,  columnName = "id")
    private int id;

    @DatabaseField(columnName = PURCHASE_PAYLOAD)
    private String purchasePayLoad;

    @DatabaseField(columnName = "purchaseServerStatus")
    private boolean purchaseServerStatus;

    @DatabaseField(foreign = true, index = true, foreignAutoRefresh = true, columnName = GalvirixUser.SERVER_ID)
    private GalvirixUser user;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPurchasePayLoad(boolean isEncrypted) {
        if (isEncrypted) {
            return EncryptionHelper.decryptToken(purchasePayLoad);
        }
        return purchasePayLoad;
    }

    public void setPurchasePayLoad(String purchasePayLoad, boolean isEncrypted) {
        if (isEncrypted) {
            // Stores null when the shared aead is not yet available, because encryptToken then
            // returns null.
            this.purchasePayLoad = EncryptionHelper.encryptToken(purchasePayLoad);
            return;
        }
        this.purchasePayLoad = purchasePayLoad;
    }

    public boolean getPurchaseServerStatus() {
        return purchaseServerStatus;
    }

    public void setPurchaseServerStatus(boolean purchaseServerStatus) {
        this.purchaseServerStatus = purchaseServerStatus;
    }

    public GalvirixUser getUser() {
        return user;
    }

    public void setUser(GalvirixUser user) {
        this.user = user;
    }
}

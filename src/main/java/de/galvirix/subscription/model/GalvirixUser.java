/*
 * ORMLite entity for the galvirixUser table, one row per user keyed by userServerID. The separate
 * id column is indexed but is not the key. Email, name and password can pass through
 * EncryptionHelper: with isEncrypted true, a setter stores the encrypted value and a getter
 * decrypts the stored text, and with false the raw value goes in or out. The flag must match
 * between write and read, or the caller gets cipher text back, or plain text is fed to
 * decryptToken as if it were cipher text.
 */
package de.galvirix.subscription.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.galvirix.subscription.user.EncryptionHelper;

@DatabaseTable(tableName = "galvirixUser")
public class GalvirixUser {

    /**
     * Column name shared with PurchaseItem's foreign column, so both tables agree on how a
     * purchase refers to its user.
     */
    public static final String SERVER_ID = "userServerID";

    @DatabaseField(index = true, columnName = "id")
    private int id;

    /**
     * Primary key for DAO lookups, so two users with the same server id cannot both be stored.
     */
    @DatabaseField(id = true, index = true, columnName = SERVER_ID, unique = true)
    private int userServerID;

    /**
     * Added by ORMLiteDBHelper.onUpgrade for databases from version 1, where existing rows get no
     * value in this column.
     */
    @DatabaseField(columnName = "useEmail")
    private boolean useEmail;

    @DatabaseField(columnName = "userEmail")
    private String userEmail;

    @DatabaseField(columnName = "userName")
    private String userName;

    /**
     * The password lives in the column named "secret".
     */
    @DatabaseField(columnName = "secret")
    private String userPass;

    @DatabaseField(columnName = "goStatus")
    private String goldStatus;

    @DatabaseField(columnName = "voucherCode")
    private String voucherCode;

    @DatabaseField(columnName = "userStatus")
    private boolean status;

    public String getGoldStatus(){return goldStatus;}

    public void setGoldStatus(String goldStatus) {
        this.goldStatus = goldStatus;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserEmail(boolean isEncrypted) {
        if (isEncrypted) {
            return EncryptionHelper.decryptToken(userEmail);
        }
        return userEmail;
    }

    public void setUserEmail(String userEmail, boolean isEncrypted) {
        if (isEncrypted) {
            // encryptToken returns null when SubscriptionManager has no aead yet, so this then
            // stores null in place of the email.
            this.userEmail = EncryptionHelper.encryptToken(userEmail);
            return;
        }
        this.userEmail = userEmail;
    }

    public String getUserName(boolean isEncrypted) {
        if (isEncrypted) {
            return EncryptionHelper.decryptToken(userName);
        }
        return userName;
    }

    public void setUserName(String userName, boolean isEncrypted) {
        if (isEncrypted) {
            this.userName = EncryptionHelper.encryptToken(userName);
            return;
        }
        this.userName = userName;

    }

    /**
     * Decryption happens on every call; the field itself always holds whatever the setter stored.
     */
    public String getUserPass(boolean isEncrypted) {
        if (isEncrypted) {
            return EncryptionHelper.decryptToken(userPass);
        }
        return userPass;
    }

    public void setUserPass(String userPass, boolean isEncrypted) {
        if (isEncrypted) {
            this.userPass = EncryptionHelper.encryptToken(userPass);
            return;
        }
        this.userPass = userPass;
    }

    public int getUserServerID() {
        return userServerID;
    }

    public void setUserServerID(int userServerID) {
        this.userServerID = userServerID;
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean isUseEmail() {
        return useEmail;
    }

    public void setUseEmail(boolean useEmail) {
        this.useEmail = useEmail;
    }
}

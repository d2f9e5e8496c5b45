/*
 * Opens the SQLite file subscription.db through ORMLite and hands out DAOs for users and
 * purchases. getDBHelper keeps one shared instance built from the first Context it receives. The
 * DAOs are created lazily and cached. Tables are created when the database is first created, and
 * onUpgrade brings version 1 files up to version 2. SQL errors are sent to Sentry and printed
 * instead of thrown, so callers must expect null DAOs and tables that are left unchanged.
 */
package de.galvirix.subscription.persistency;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.galvirix.subscription.model.GalvirixUser;
import de.galvirix.subscription.model.PurchaseItem;

import io.sentry.Sentry;

import java.sql.SQLException;

/**
 * purpose: General class to handle SQL Storage operations
 */
public final class ORMLiteDBHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "subscription.db";
    /**
     * Raising this makes the framework call onUpgrade with the old and new numbers; any step for
     * the new number has to be added there.
     */
    private static final int DATABASE_VERSION = 2;

    private static ORMLiteDBHelper databaseHelper = null;
    private Dao<GalvirixUser, Integer> userDao;
    private Dao<PurchaseItem, Integer> purchaseDao;

    public ORMLiteDBHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so concurrent first calls create one instance; later calls ignore their context
     * argument.
     */
    public static synchronized ORMLiteDBHelper getDBHelper(final Context context) {
        if (databaseHelper == null) {
            databaseHelper = new ORMLiteDBHelper(context);
        }
        return databaseHelper;
    }

    public void clearSelectedTables(final Class<?> clazz) {
        try {
            TableUtils.clearTable(getConnectionSource(), clazz);
        } catch (SQLException e) {
            Sentry.captureException(e);
            e.printStackTrace();
        }
    }

    public Dao<PurchaseItem, Integer> getPurchaseDAO() {
        // If getDao fails the field stays null, so the caller receives null and the next call
        // tries again.
        if (null == purchaseDao) {
            try {
                purchaseDao = getDao(PurchaseItem.class);
            } catch (SQLException e) {
                Sentry.captureException(e);
                e.printStackTrace();
            }
        }
        return purchaseDao;
    }

    public Dao<GalvirixUser, Integer> getUserDAO() {
        if (null == userDao) {
            try {
                userDao = getDao(GalvirixUser.class);
            } catch (SQLException e) {
                Sentry.captureException(e);
                e.printStackTrace();
            }
        }
        return userDao;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Both tables are created in one try, so if the purchase table fails the user table is
            // skipped too.
            TableUtils.createTable(connectionSource, PurchaseItem.class);
            TableUtils.createTable(connectionSource, GalvirixUser.class);
        } catch (SQLException e) {
            Sentry.captureException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Example: a version 1 file opened now gives oldVersion 1, so useEmail is added; a file
        // already at version 2 is left untouched.
        if (oldVersion < 2) {
            database.execSQL("ALTER TABLE `galvirixUser` ADD COLUMN useEmail boolean;");
        }
    }
}

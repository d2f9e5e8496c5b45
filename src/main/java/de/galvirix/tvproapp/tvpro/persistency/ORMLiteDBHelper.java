package de.galvirix.tvproapp.tvpro.persistency;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.model.GalvirixUser;
import de.galvirix.tvproapp.tvpro.model.Flag;
import de.galvirix.tvproapp.tvpro.model.Image;
import de.galvirix.tvproapp.tvpro.model.Menschen;
import de.galvirix.tvproapp.tvpro.model.PurchaseItem;
import de.galvirix.tvproapp.tvpro.model.Rating;
import de.galvirix.tvproapp.tvpro.model.ShowProvider;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.model.TVShowUpcoming;

import java.sql.SQLException;

/**
 * Creates and manages database calls to the "tvpro.db" database
 */
public final class ORMLiteDBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * File name of the SQLite database in the app's private storage; a different name opens a new,
     * empty file and runs onCreate again.
     */
    private static final String DATABASE_NAME = "tvpro.db";
    /**
     * Raising this value makes the open helper call onUpgrade with the stored version as
     * oldVersion and this value as newVersion. Only the exact pairs listed in onUpgrade change the
     * schema, so a new version needs branches for every older version still in use.
     */
    private static final int DATABASE_VERSION = 10;

    // Data access objects to the needed tables
    private Dao<TVShowToday, Integer> showDao;
    private Dao<Image, Integer> imageDao;
    private Dao<ShowProvider, Integer> sendersDao;
    private Dao<TVShowUpcoming, Integer> upcomingShowDao;
    private Dao<Menschen, Integer> menschenDao;
    private Dao<Flag, Integer> flagDao;
    private Dao<Rating, Integer> ratingDao;

    /**
     * Basic Constructor to generate the database file and specify the file name and database
     * version
     *
     * @param context Used to open the database
     */
    public ORMLiteDBHelper(Context context) {
        // A null cursor factory leaves cursor creation to the default SQLite cursor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Clears the data of all tables in the database except the GalvirixUser table
     */
    public void clearAllTables() {
        try {
            // One try covers all nine clears, so the first table that throws leaves every table
            // after it uncleared. GalvirixUser is left out, so its rows survive this call.
            TableUtils.clearTable(getConnectionSource(), TVShowBase.class);
            TableUtils.clearTable(getConnectionSource(), TVShowUpcoming.class);
            TableUtils.clearTable(getConnectionSource(), TVShowToday.class);
            TableUtils.clearTable(getConnectionSource(), ShowProvider.class);
            TableUtils.clearTable(getConnectionSource(), Image.class);
            TableUtils.clearTable(getConnectionSource(), Menschen.class);
            TableUtils.clearTable(getConnectionSource(), Flag.class);
            TableUtils.clearTable(getConnectionSource(), Rating.class);
            TableUtils.clearTable(getConnectionSource(), PurchaseItem.class);
        } catch(SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the data of the given table in the database.
     *
     * @param tableClass The class object from the @DatabaseTable annotated model.
     */
    public void clearSelectedTables(Class<?> tableClass) {
        try {
            // The class must be an ORMLite-mapped table. Errors are only printed, so the caller
            // cannot tell whether the table was cleared.
            TableUtils.clearTable(getConnectionSource(), tableClass);
        } catch(SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears all data of the "tvShowUpcoming" table in the database.
     */
    public void clearUpcomingShowTable() {
        try {
            TableUtils.clearTable(getConnectionSource(), TVShowUpcoming.class);
        } catch(SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrieves the DAO for the "flags" table
     *
     * @return DAO of table "flags".
     */
    public Dao<Flag, Integer> getFlagDAO() {
        // The DAO is created on first use and cached. If getDao throws, the field stays null, this
        // call returns null, and the next call tries again.
        if(flagDao == null) {
            try {
                flagDao = getDao(Flag.class);
            } catch(SQLException e) {
                e.printStackTrace();
            }
        }

        // Can be null when creating the DAO failed, so callers must handle a null result.
        return flagDao;
    }

    /**
     * Retrieves the DAO for the "image" table
     *
     * @return DAO of table "image".
     */
    public Dao<Image, Integer> getImageDAO() {
        if(imageDao == null) {
            try {
                imageDao = getDao(Image.class);
            } catch(SQLException e) {
                e.printStackTrace();
            }
        }

        return imageDao;
    }

    /**
     * Retrieves the DAO for the "menschens" table
     *
     * @return DAO of table "menschens".
     */
    public Dao<Menschen, Integer> getMenschenDAO() {
        if(menschenDao == null) {
            try {
                menschenDao = getDao(Menschen.class);
            } catch(SQLException e) {
                e.printStackTrace();
            }
        }

        return menschenDao;
    }

    /**
     * Retrieves the DAO for the "ratings" table
     *
     * @return DAO of table "ratings".
     */
    public Dao<Rating, Integer> getRatingDAO() {
        if(ratingDao == null) {
            try {
                ratingDao = getDao(Rating.class);
            } catch(SQLException e) {
                e.printStackTrace();
            }
        }

        return ratingDao;
    }

    /**
     * Retrieves the DAO for the "showProvider" table
     *
     * @return DAO of table "showProvider".
     */
    public Dao<ShowProvider, Integer> getSendersDAO() {
        if(sendersDao == null) {
            try {
                sendersDao = getDao(ShowProvider.class);
            } catch(SQLException e) {
                e.printStackTrace();
            }
        }

        return sendersDao;
    }

    /**
     * Retrieves the DAO for the "tvShows" table
     *
     * @return DAO of table "tvShows".
     */
    public Dao<TVShowToday, Integer> getTVShowTodayDAO() {
        if(showDao == null) {
            try {
                showDao = getDao(TVShowToday.class);
            } catch(SQLException e) {
                e.printStackTrace();
            }
        }

        return showDao;
    }

    /**
     * Retrieves the DAO for the "tvShowUpcoming" table
     *
     * @return DAO of table "tvShowUpcoming".
     */
    public Dao<TVShowUpcoming, Integer> getTVShowUpcomingDAO() {
        if(upcomingShowDao == null) {
            try {
                upcomingShowDao = getDao(TVShowUpcoming.class);
            } catch(SQLException e) {
                e.printStackTrace();
            }
        }

        return upcomingShowDao;
    }

    /**
     * This is called when the database is first created. Usually you should call createTable
     * statements here to create tables.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // One try covers all creates, so a failure leaves the remaining tables missing while
            // the version is still recorded as current.
            TableUtils.createTable(connectionSource, TVShowToday.class);
            TableUtils.createTable(connectionSource, TVShowUpcoming.class);
            TableUtils.createTable(connectionSource, ShowProvider.class);
            TableUtils.createTable(connectionSource, Image.class);
            TableUtils.createTable(connectionSource, Menschen.class);
            TableUtils.createTable(connectionSource, Flag.class);
            TableUtils.createTable(connectionSource, Rating.class);
            TableUtils.createTable(connectionSource, PurchaseItem.class);
            TableUtils.createTable(connectionSource, GalvirixUser.class);
        } catch(SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * This is called when the database is upgraded. It has to update the table structure.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
                          int newVersion) {

        // Each branch matches one exact (oldVersion, newVersion) pair, and at most one branch
        // runs. A pair with no branch, such as 5 to 10, changes no schema but still reaches the
        // log and the data holder notification below.
        if(oldVersion == 1 && newVersion == 3) {
            // auto update for database from version 1 to version 3
            database.execSQL("ALTER TABLE `showProvider` ADD COLUMN isVirtual boolean;");
            // SQLite accepts any type name in a column definition. Existing rows get NULL in each
            // added column.
            database.execSQL("ALTER TABLE `showProvider` ADD COLUMN inhalt String;");
            // `tvShows` is the table behind TVShowToday and `tvShowUpcoming` the one behind
            // TVShowUpcoming, so both get the same show columns.
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN showHinterGrund String;");
            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN showHinterGrund String;");

        } else if(oldVersion == 2 && newVersion == 3) {
            // auto update for database from version 2 to version 3
            database.execSQL("ALTER TABLE `showProvider` ADD COLUMN isVirtual boolean;");

        } else if(oldVersion == 3 && newVersion == 4) {
            // auto update for database from version 3 to version 4
            try {
                // create table for purchase items
                TableUtils.createTable(connectionSource, PurchaseItem.class);
            } catch(SQLException e) {
                // The failure is only printed, so onUpgrade finishes and the new version counts as
                // applied even without the table.
                e.printStackTrace();
            }

        } else if(oldVersion == 2 && newVersion == 4) {
            // auto update for database from version 2 to version 4
            database.execSQL("ALTER TABLE `showProvider` ADD COLUMN isVirtual boolean;");

            try {
                // create table for purchase items
                TableUtils.createTable(connectionSource, PurchaseItem.class);
            } catch(SQLException e) {
                e.printStackTrace();
            }
        } else if(oldVersion == 1 && newVersion == 4) {
            // auto update for database from version 1 to version 4
            database.execSQL("ALTER TABLE `showProvider` ADD COLUMN isVirtual boolean;");
            database.execSQL("ALTER TABLE `showProvider` ADD COLUMN inhalt String;");
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN showHinterGrund String;");
            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN showHinterGrund String;");
            database.execSQL("ALTER TABLE `showProvider` ADD COLUMN isVirtual boolean;");

            try {
                // create tables for purchase items and users
                TableUtils.createTable(connectionSource, PurchaseItem.class);
                TableUtils.createTable(connectionSource, GalvirixUser.class);
            } catch(SQLException e) {
                e.printStackTrace();
            }
        } else if(oldVersion == 4 && newVersion == 5) {
            // auto update for database from version 4 to version 5
            // add new columns for "showTypeOther","bannerURL","bannerText","staffelNr","folgeNr"
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN showTypeOther String;");
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN bannerURL String;");
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN bannerText String;");
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN staffelNr String;");
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN folgeNr String;");
            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN showTypeOther String;");
            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN bannerURL String;");
            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN bannerText String;");
            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN staffelNr String;");
            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN folgeNr String;");

        } else if(oldVersion == 3 && newVersion == 5) {
            // auto update for database from version 3 to version 5
            try {
                // create table for purchase items
                TableUtils.createTable(connectionSource, PurchaseItem.class);

            } catch(SQLException e) {
                e.printStackTrace();
            }
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN showTypeOther String;");
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN bannerURL String;");
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN bannerText String;");
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN staffelNr String;");
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN folgeNr String;");
            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN showTypeOther String;");
            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN bannerURL String;");
            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN bannerText String;");
            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN staffelNr String;");
            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN folgeNr String;");
        } else if(oldVersion == 5 && newVersion == 6) {
            // auto update for database from version 5 to version 6
            // add new columns for "folgenAnzahl","fsk"
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN folgenAnzahl String;");
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN fsk String;");
            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN folgenAnzahl String;");
            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN fsk String;");
        } else if(oldVersion == 4 && newVersion == 6) {
            // auto update for database from version 4 to version 6
            // add new columns for "showTypeOther","bannerURL","bannerText","staffelNr","folgeNr",
            // "folgenAnzahl","fsk"
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN showTypeOther String;");
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN bannerURL String;");
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN bannerText String;");
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN staffelNr String;");
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN folgeNr String;");
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN folgenAnzahl String;");
            database.execSQL("ALTER TABLE `tvShows` ADD COLUMN fsk String;");

            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN folgenAnzahl String;");
            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN fsk String;");
            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN showTypeOther String;");
            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN bannerURL String;");
            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN bannerText String;");
            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN staffelNr String;");
            database.execSQL("ALTER TABLE `tvShowUpcoming` ADD COLUMN folgeNr String;");
        } else if(oldVersion == 6 && newVersion == 7) {
            // auto update for database from version 6 to version 7
            // add new column for "groupTitle"
            database.execSQL("ALTER TABLE `showProvider` ADD COLUMN groupTitle String;");
        } else if(oldVersion == 7 && newVersion == 8) {
            // auto update for database from version 7 to version 8
            // add new column for "type"
            database.execSQL("ALTER TABLE `showProvider` ADD COLUMN type String;");
        } else if(oldVersion == 8 && newVersion == 9) {
            // auto update for database from version 8 to version 9
            // drop the purchase item and user tables
            try {
                // With ignoreErrors set to true, a drop that fails, for example because the table
                // does not exist, is ignored and the next drop still runs.
                TableUtils.dropTable(connectionSource, PurchaseItem.class, true);
                TableUtils.dropTable(connectionSource, GalvirixUser.class, true);
            } catch(SQLException e) {
                e.printStackTrace();
            }
        } else if(oldVersion == 9 && newVersion == 10) {
            // auto update for database from version 9 to version 10
            // add new column for "liveTvAvailable"
            database.execSQL("ALTER TABLE `showProvider` ADD COLUMN liveTvAvailable boolean;");
        } else if(oldVersion == 8 && newVersion == 10) {
            // auto update for database from version 8 to version 10
            // drop the purchase item and user tables
            try {
                // Same drops as the 8 to 9 branch, followed by the 9 to 10 column, so a jump from
                // 8 ends with the same schema as two single steps.
                TableUtils.dropTable(connectionSource, PurchaseItem.class, true);
                TableUtils.dropTable(connectionSource, GalvirixUser.class, true);
            } catch(SQLException e) {
                e.printStackTrace();
            }
            // add new column for "liveTvAvailable"
            database.execSQL("ALTER TABLE `showProvider` ADD COLUMN liveTvAvailable boolean;");
        } else if(oldVersion == 7 && newVersion == 10) {
            // auto update for database from version 7 to version 10
            // add new column for "type"
            database.execSQL("ALTER TABLE `showProvider` ADD COLUMN type String;");
            // drop the purchase item and user tables
            try {
                // The 7 to 8 column is added before the drops and the 9 to 10 column after them,
                // matching the order of the single-step branches.
                TableUtils.dropTable(connectionSource, PurchaseItem.class, true);
                TableUtils.dropTable(connectionSource, GalvirixUser.class, true);
            } catch(SQLException e) {
                e.printStackTrace();
            }
            // add new column for "liveTvAvailable"
            database.execSQL("ALTER TABLE `showProvider` ADD COLUMN liveTvAvailable boolean;");
        }

        // Write to log
        Log.d(ORMLiteDBHelper.class.getName(), "Upgraded form version " + oldVersion
                + " to version: " + newVersion);

        // informs the shared data holder that the database has changed
        TVProSharedDataHolder.getInstance().databaseUpgraded(oldVersion, newVersion);

    }

    /**
     * Closes the connection to the database
     */
    @Override
    public void close() {
        // The cached DAOs below are reset only after the connection is closed, so their getters
        // build new DAOs on the next call.
        super.close();
        showDao = null;
        sendersDao = null;
        upcomingShowDao = null;
        imageDao = null;
    }

}

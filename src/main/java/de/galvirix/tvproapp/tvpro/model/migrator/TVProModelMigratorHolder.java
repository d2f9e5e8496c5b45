/*
 * Runs the senders-list fetch that some model version changes need, and reports its result through
 * the shared static migrateStatus flag. refreshSendersList and updateSendersList each submit one
 * task to a new single-thread pool. Each then blocks the caller in shutdownAndAwaitTermination for
 * up to 60 seconds, so the flag read afterwards reflects the finished task unless the wait timed
 * out or was interrupted. exectueMigrateAction triggers a refresh for the 1→2, 2→3 and 1→3
 * upgrades and returns the flag.
 */
package de.galvirix.tvproapp.tvpro.model.migrator;

import android.app.Activity;
import android.content.Context;

import de.galvirix.tvproapp.tvpro.communication.FetchSendersInfo;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Performs the migration steps needed when moving from one model version to another
 */

public class TVProModelMigratorHolder {

    /**
     * The background tasks write this flag and exectueMigrateAction reads it; being static, one
     * value is shared by all calls and it stays false until a fetch sets it.
     */
    static boolean migrateStatus;

    public static TVProModelMigratorHolder getInstance() {
        return TVProModelMigrator.INSTANCE;
    }

    public boolean exectueMigrateAction(int oldVersion, int newVersion, Activity ctx) {
        // For any other pair, such as 3→4 or a downgrade, no fetch runs and the value left by an
        // earlier call is returned.
        if ((oldVersion == 1 && newVersion == 2) || (oldVersion == 2 && newVersion == 3) || (oldVersion == 1 && newVersion == 3))
            refreshSendersList(ctx, null);
        return migrateStatus;
    }

    private static class TVProModelMigrator {
        public static final TVProModelMigratorHolder INSTANCE = new TVProModelMigratorHolder();
    }

    public void refreshSendersList(final Context cxt, final String url) {
        ExecutorService execute = Executors.newFixedThreadPool(1);
        execute.execute(new Runnable() {
            public void run() {
                //default url where the values should be fetched from
                String defaultURL = url;

                if (defaultURL == null) {
                    defaultURL = UrlConstants.GET_ALL_AVAILABLE_CHANNELS;
                }

                migrateStatus = FetchSendersInfo.getInstance().getSendersInfo(cxt, defaultURL);
            }
        });

        shutdownAndAwaitTermination(execute);
    }

    protected void shutdownAndAwaitTermination(ExecutorService pool) {
        pool.shutdown(); // Disable new tasks from being submitted
        try {
            // Wait a while for existing tasks to terminate
            if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                pool.shutdownNow(); // Cancel currently executing tasks
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    public void updateSendersList(final Context cxt) {
        ExecutorService execute = Executors.newFixedThreadPool(1);
        execute.execute(new Runnable() {
            @Override
            public void run() {

                String defaultURL = UrlConstants.GET_ALL_AVAILABLE_CHANNELS;

                migrateStatus = FetchSendersInfo.getInstance().updateSendersInfo(cxt, defaultURL);
            }
        });

        shutdownAndAwaitTermination(execute);
    }

}

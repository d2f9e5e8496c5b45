package de.galvirix.tvproapp.tvpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

import de.galvirix.tvproapp.tvpro.communication.thread.FetchAllSendersInfoThread;
import de.galvirix.tvproapp.tvpro.communication.thread.FetchTodaysShowThread;
import de.galvirix.tvproapp.tvpro.communication.thread.FetchUserIDThread;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.model.migrator.TVProModelMigratorHolder;
import de.galvirix.tvproapp.tvpro.persistency.PersistLocalHelperThread;
import de.galvirix.tvproapp.tvpro.utils.FirebaseUtil;

/**
 * Start screen. It loads, one step after the other, the channels, the user id (unless stored) and
 * today's programme, then opens the main screen. The channels come first because the programme
 * is requested for the user's channels.
 */
public class TVProSplashScreenActivity extends Activity {

    private int step;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tvpro_splash_layout);
        FirebaseUtil.startTrace(FirebaseUtil.TOTAL_SPLASH_SCREEN_TIME);
        // Gold must be known before the channels load: they drop Gold-only channels otherwise.
        TVProMainActivity.initializeSubscription(this);

        // A tvpro2:// link the app was opened with is handled once the main screen is up.
        if (getIntent().getData() != null) {
            TVProSharedDataHolder.getInstance().setPendingURL(getIntent().getData().toString());
            TVProSharedDataHolder.getInstance().setPendingURLHandle(true);
        }
        new FetchAllSendersInfoThread(this).start();
    }

    /**
     * Called on the UI thread when a step has finished: 0, or 7685 when today's shows are
     * published but still have to be stored.
     */
    public void refreshCurrentStatus(int code) {
        final TVProSharedDataHolder holder = TVProSharedDataHolder.getInstance();
        if (code == 7685) {
            holder.setPersistPending(true);
            new PersistLocalHelperThread(new CopyOnWriteArrayList<>(holder.getTodaysShow()), this).start();
        }
        step++;
        if (step == 1) {
            if (holder.isDbUpgradeRefreshedPending()) {
                holder.setDbUpgradeRefreshedPending(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TVProModelMigratorHolder.getInstance().exectueMigrateAction(holder.getDbOldVersion(), holder.getDbNewVersion(), TVProSplashScreenActivity.this);
                    }
                }).start();
            }
            if (!holder.getUserIDFromPref(this)) {
                new FetchUserIDThread(this).start();
                return;
            }
            step++;
        }
        if (step == 2) {
            fetchTodaysShows();
            return;
        }
        FirebaseUtil.stopTrace(FirebaseUtil.TOTAL_SPLASH_SCREEN_TIME);
        startActivity(new Intent(this, TVProMainActivity.class));
        finish();
    }

    /**
     * Today's programme comes from the database when it was updated today, else from the server.
     */
    private void fetchTodaysShows() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (FetchTodaysShowThread.getUpdateLog(TVProSplashScreenActivity.this)
                        && FetchTodaysShowThread.getLocalHelper(TVProSplashScreenActivity.this) != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshCurrentStatus(0);
                        }
                    });
                } else {
                    new FetchTodaysShowThread(TVProSplashScreenActivity.this, null, true).start();
                }
            }
        }).start();
    }
}

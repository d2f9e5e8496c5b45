/*
 * Makes sure the list of senders (ShowProvider rows) is available, on a background thread. It
 * counts the rows already stored and downloads the full channel list only when none are found. The
 * outcome is saved in shared preferences and in TVProSharedDataHolder. A splash screen that
 * started the thread is then told on its UI thread to refresh its status.
 */
package de.galvirix.tvproapp.tvpro.communication.thread;

import android.app.Activity;

import com.j256.ormlite.dao.Dao;

import de.galvirix.tvproapp.tvpro.TVProSplashScreenActivity;
import de.galvirix.tvproapp.tvpro.communication.FetchSendersInfo;
import de.galvirix.tvproapp.tvpro.constants.TVProGenericConstants;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.model.ShowProvider;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;

import java.io.IOException;
import java.sql.SQLException;

public class FetchAllSendersInfoThread extends Thread {

    private Activity activity;

    public FetchAllSendersInfoThread(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true without any network request when the sender table already has rows. A missing
     * table or a SQLException or IOException leaves count at 0, so those cases also lead to a
     * fresh download, and the download's result is returned.
     */
    protected Boolean fetch() {
        // fetch is called from run, so this raises the priority of this worker thread.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        long count = 0;
        try {
            Dao<ShowProvider, Integer> dao = TVProDBUtil.getDBHelper(activity).getSendersDAO();
            if (dao.isTableExists()) {
                count = dao.countOf();
            }
            dao.getWrappedIterable().close();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (count > 0) {
            return true;
        }

        // The table is emptied before the download so it holds only the freshly received list.
        TVProDBUtil.getDBHelper(activity).clearSelectedTables(ShowProvider.class);
        return FetchSendersInfo.getInstance().getSendersInfo(activity, UrlConstants.GET_ALL_AVAILABLE_CHANNELS);
    }

    @Override
    public void run() {
        Boolean sendersSet = fetch();
        // With no activity, nothing is stored and no UI callback is posted.
        if (activity != null) {
            TVProPreferenceUtil.storeUpdateSharedPreference(TVProGenericConstants.tvproSenderInfoAvailable, sendersSet, activity);
            TVProSharedDataHolder.getInstance().setSenderInfoAval(sendersSet);
        } else {
            return;
        }

        // refreshCurrentStatus is posted to the UI thread, and only when senders are available.
        // The reference is cleared once the callback has run.
        if (activity instanceof TVProSplashScreenActivity && sendersSet) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TVProSplashScreenActivity) activity).refreshCurrentStatus(0);
                    activity = null;
                }
            });
        }
    }
}

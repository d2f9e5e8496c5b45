/*
 * Sets up Logger output to logcat and to CSV log files in the app's files directory. It also sends
 * a feedback report through FeatureNotes, built from device, app, user and subscription details
 * plus the saved logs. initializeLogger deletes earlier log files before registering its adapters,
 * so each start begins with empty disk logs, and it must run before Logger is used. logException
 * turns an exception into one warning line that reaches both adapters, and the send path shows a
 * toast on the main thread once the report is handed off.
 */
package de.galvirix.subscription.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.os.ConfigurationCompat;

import com.opencsv.CSVReader;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.CsvFormatStrategy;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.DiskLogStrategy;
import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.LogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import de.galvirix.featurenotes.android.FeatureNotes;
import de.galvirix.subscription.R;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.subscription.user.EncryptionHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LogUtil {

    public static void initializeLogger(Context context) {
        String folder = context.getFilesDir().getAbsolutePath();

        File root = new File(folder);
        if (root.exists()) {
            // Every file whose path contains logs is deleted, which covers the logs_0.csv,
            // logs_1.csv and later files written by DiskLogHandler.
            for (File file : root.listFiles()) {
                if (file.isFile() && file.getPath().contains("logs")) {
                    context.deleteFile(file.getName());
                }
            }
        }

        // Disk writes go through DiskLogHandler on the main looper, which starts a new numbered
        // file once the current one reaches 500 * 1024 = 512000 bytes.
        FormatStrategy formatStrategy = CsvFormatStrategy.newBuilder()
                .tag("SubscriptionDebug")
                .logStrategy(new DiskLogStrategy(new DiskLogHandler(Looper.getMainLooper(), folder, 500 * 1024)))
                .build();

        // The override only delegates to the default check, so disk logging follows
        // DiskLogAdapter's own filtering.
        LogAdapter diskAdapter = new DiskLogAdapter(formatStrategy) {
            @Override
            public boolean isLoggable(int priority, @Nullable String tag) {
                return super.isLoggable(priority, tag);
            }
        };

        Logger.addLogAdapter(diskAdapter);

        // The logcat adapter uses the same tag, hides thread info and prints no method frames.
        Logger.addLogAdapter(new AndroidLogAdapter(PrettyFormatStrategy.newBuilder()
                .showThreadInfo(false)
                .methodCount(0)
                .tag("SubscriptionDebug")
                .build()));
    }

    /**
     * Returns without sending when no feedback API token is configured. Otherwise the message
     * joins the helper outputs below in a fixed order and ends with the saved log.
     */
    public static void sendLogToHockeyApp(final Activity activity) {
        if (SubscriptionManager.getInstance().getSubscriptionConfiguration().getFeedbackApiToken() == null
                || SubscriptionManager.getInstance().getSubscriptionConfiguration().getFeedbackApiToken() == null) {
            return;
        }

        String message = getDeviceName() + getAndroidVersion() + getAppVersion(activity) + getDeviceLanguage() + getUsername() + getSubscriptionExpiry(activity) + "Log:\n" + getSavedLog(activity);
        FeatureNotes.Companion.sendFeedback(activity, SubscriptionManager.getInstance().getSubscriptionConfiguration().getFeedbackApiToken(), SubscriptionManager.getInstance().getSubscriptionConfiguration().getFeedbackApiSecret(), getSubject(), message, getSubmittedBy(), new java.util.ArrayList<>());
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The toast is posted to the main looper so that it can be shown even when this method
        // runs on a worker thread.
        Runnable myRunnable = () -> Toast.makeText(activity, activity.getResources().getString(R.string.debug_log), Toast.LENGTH_SHORT).show();
        mainHandler.post(myRunnable);
    }

    /**
     * Each stack frame goes on its own line, followed by the exception class and message; the
     * cause chain is not included.
     */
    public static void logException(Exception e, String method) {
        StringBuilder stackTrace = new StringBuilder();
        for (StackTraceElement stackTraceElement : e.getStackTrace()) {
            stackTrace.append(stackTraceElement.toString() + "\n");
        }

        Logger.w(method + ": " + stackTrace.toString() + "Class: " + e.getClass().getCanonicalName() + "\n"+
                " Message: " + e.getMessage());
    }

    /**
     * Uppercases the first letter at the start and after any whitespace, and leaves the other
     * letters as they are. For example, samsung galaxy becomes Samsung Galaxy, and empty or null
     * input is returned unchanged.
     */
    private static String capitalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                // The continue skips the append below, because the uppercased character has
                // already been added.
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    private static String getAndroidVersion() {
        String androidVersion = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;

        StringBuilder builder = new StringBuilder();
        builder.append("Android SDK: ").append(sdkVersion).append(" (").append(androidVersion).append(")\n");

        return builder.toString();
    }

    private static String getAppVersion(Context context) {
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return "App Version Code: " + pInfo.versionCode + "\n";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        return "App Version Code: Undetermined";
    }

    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model already starts with the manufacturer, only the capitalized model is
        // returned, with no Device: label or newline. Otherwise both are returned, so manufacturer
        // xyz with model A1 gives Device: Xyz A1 and a newline.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return "Device: "+ capitalize(manufacturer) + " " + model + "\n";
        }
    }

    private static String getDeviceLanguage() {
        // Uses the first system locale rather than the app's resources, so it reflects the device
        // setting.
        Locale lang = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
        return "Language: " + lang.getLanguage() + "\n";
    }

    private static String getSavedLog(Activity activity) {
        String folder = activity.getFilesDir().getAbsolutePath();

        StringBuilder savedLog = new StringBuilder();
        File root = new File(folder);
        if (root.exists()) {
            // Every regular file in the files directory is read as CSV, not only the log files.
            // Each record's fields are HTML-decoded and joined with " / ", and records are
            // separated by blank lines.
            for (File file : root.listFiles()) {
                if (file.isDirectory()) {
                    continue;
                }

                File fileCheck = new File(file.getAbsolutePath());
                CSVReader reader = null;
                try {
                    reader = new CSVReader(new FileReader(fileCheck.getAbsolutePath()));
                    String[] lines;

                    while ((lines = reader.readNext()) != null) {
                        for (String line : lines) {
                            savedLog.append(Html.fromHtml(line) + " / ");
                        }
                        savedLog.append("\n\n\n\n");
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return savedLog.toString();
    }

    private static String getSubscriptionExpiry(Activity activity){
        // Index 0 is parsed as epoch milliseconds, and a non-numeric value throws
        // NumberFormatException. A date is printed only when index 1 equals
        // PREF_SUBSCRIPTION_STATE, formatted as dd.MM.yyyy.
        String[] split = EncryptionHelper.decryptPrefAndSplit(activity);
        if (split == null){
            return "Saved subscription preference: " + "null\n";
        }
        Date lastGoldChecked = new Date(Long.parseLong(split[0]));
        Calendar cal = Calendar.getInstance();
        cal.setTime(lastGoldChecked);
        if (!split[1].equals("PREF_SUBSCRIPTION_STATE")){
            return "Saved subscription preference: " + "null\n";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        return "Saved subscription preference: " + dateFormat.format(cal.getTime()) + "\n";
    }

    private static String getSubject() {
        StringBuilder subject = new StringBuilder();
        subject.append("Debug logs for ");
        subject.append(capitalize(Build.MANUFACTURER)).append(" ").append(Build.MODEL);

        // The subject gets " from " plus the user name when one exists, or else the email. The
        // null checks call the false variants, while the appended text uses the true variants.
        if (SubscriptionManager.getInstance().getGalvirixUser() != null) {
            if (SubscriptionManager.getInstance().getGalvirixUser().getUserName(false) != null) {
                subject.append(" from ").append(SubscriptionManager.getInstance().getGalvirixUser().getUserName(true));
            } else if (SubscriptionManager.getInstance().getGalvirixUser().getUserEmail(false) != null) {
                subject.append(" from ").append(SubscriptionManager.getInstance().getGalvirixUser().getUserEmail(true));
            }

        }

        return subject.toString();
    }

    private static String getUsername() {
        if (SubscriptionManager.getInstance().getGalvirixUser() != null) {
            // Name and email are both printed from the true variants, and a null value shows as
            // the text null.
            return "Username: " + SubscriptionManager.getInstance().getGalvirixUser().getUserName(true) + "\nUser Email: " + SubscriptionManager.getInstance().getGalvirixUser().getUserEmail(true) + "\n";
        }

        return "Username: None\nUser Email: None\n";

    }

    /**
     * Falls back from the user name to the email, and with no user at all to the text from
     * getDeviceName.
     */
    private static String getSubmittedBy() {
        if (SubscriptionManager.getInstance().getGalvirixUser() != null) {
            if (SubscriptionManager.getInstance().getGalvirixUser().getUserName(true) != null) {
                return SubscriptionManager.getInstance().getGalvirixUser().getUserName(true);
            } else {
                return SubscriptionManager.getInstance().getGalvirixUser().getUserEmail(true);
            }
        }

        return getDeviceName();
    }

}

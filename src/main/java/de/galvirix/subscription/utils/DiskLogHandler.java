package de.galvirix.subscription.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends log text to numbered CSV files in the folder, on the thread of the given looper.
 */
class DiskLogHandler extends Handler {

    private final String folder;
    private final int maxFileSize;

    public DiskLogHandler(Looper looper, String folder, int maxFileSize) {
        super(looper);
        this.folder = folder;
        this.maxFileSize = maxFileSize;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.obj must be a String; any other type throws ClassCastException.
        String content = (String) msg.obj;

        FileWriter fileWriter = null;
        File logFile = getLogFile(folder, "logs");

        try {
            fileWriter = new FileWriter(logFile, true);

            writeLog(fileWriter, content);

            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
            if (fileWriter != null) {
                try {
                    try {
                        fileWriter.flush();
                    } finally {
                        fileWriter.close();
                    }
                } catch (IOException e1) {
                    /* fail silently */
                }
            }
        }
    }

    private void writeLog(FileWriter fileWriter, String content) throws IOException {
        fileWriter.append(content);
    }

    /**
     * Returns the last numbered log file in the folder, or a new one once it has reached the size limit.
     *
     * @param folder  which represent the folder, where disk logs can be stored
     * @param fileName for which the log to be stored
     * @return the log file to write to
     */
    private File getLogFile(String folder, String fileName) {

        File fileFolder = new File(folder);

        if (!fileFolder.exists()) {
            fileFolder.mkdirs();
        }

        // Probes logs_0.csv, logs_1.csv and so on, up to the first missing index. A gap in the
        // numbering ends the scan there.
        int newFileCount = 0;
        File newFile, existingFile = null;

        newFile = new File(fileFolder, String.format("%s_%s.csv", fileName, newFileCount));
        while (newFile.exists()) {
            existingFile = newFile;
            newFileCount++;
            newFile = new File(fileFolder, String.format("%s_%s.csv", fileName, newFileCount));
        }

        if (existingFile != null) {
            // Example: with a limit of 512000 bytes, a 600 KB logs_1.csv makes logs_2.csv the
            // target. Files are never split, so a file can grow past the limit.
            if (existingFile.length() >= maxFileSize) {
                return newFile;
            }
            return existingFile;
        }

        return newFile;
    }
}

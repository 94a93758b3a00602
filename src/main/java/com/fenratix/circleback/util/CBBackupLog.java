package com.fenratix.circleback.util;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.util.Log;

import com.fenratix.circleback.data.CBBackupLogData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
Helper util class for Logging custom text and creating File object out of logs stored in database.
 */

public class CBBackupLog {

    /**
     * Logging and pruning are checked separately, so old logs can be pruned even when this message
     * is not stored.
     */
    public static void logMessage(String message) {
        if (CBPreferences.isLogBackupRequest()) {
            Log.d("log.circleback.backup", message);
            CBBackupLogData.getInstance().addLogs(message);
        }
        if (CBPreferences.isLogDeleteRequired()) {
            CBBackupLogData.getInstance().deleteOlderLogs();
        }
    }

    /**
     * Creates a file containing log text from database, which will be used as attachment to email.
     * @return log file, or null if the directory is not available or the log could not be written.
     */
    public static File getLogFile(Context context) {
        // "kk" is the 24-hour field. Two exports in the same second give the same name; the writer
        // overwrites, so a clash does not add to the earlier file.
        String logname = "CBBackupLog" + DateFormat.format("yyyyMMddkkmmss", new Date()).toString() + ".txt";
        File logfile = null;

        String path;

        File externalFilesDir = context.getExternalFilesDir(null);

        if (externalFilesDir != null) {
            path = externalFilesDir.getAbsolutePath();
        } else {
            Log.e("log.circleback", "Cannot access external files directory!");
            return null;
        }

        File dir = new File(path + "/cache/logs/");
        if ((!dir.exists())) {
            boolean success = dir.mkdirs();
            if (!success) {
                Log.e("log.circleback", "Cannot create directory in external files");
                return null;
            }
        }
        logfile = new File(dir.getAbsolutePath() + "/" + logname);
        BufferedWriter out = null;
        Cursor c = null;
        try {
            FileWriter fstream = new FileWriter(logfile.getAbsolutePath(), false);
            out = new BufferedWriter(fstream);
            c = CBBackupLogData.getInstance().getLogsToEmail();
            // Each record is written as a "Created At :" line, the message, then a blank line.
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    out.append("Created At : ").append(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(new Date(c.getLong(c.getColumnIndex("create_date")))))
                            .append("\n").append(c.getString(c.getColumnIndex("message"))).append("\n\n");
                }
            }
            c.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        return logfile;
    }

    /**
     * Zips the created log file.
     * @return Zipped log file
     */
    public static File getZippedLogFile(Context context, String logname) {
        File logFile = getLogFile(context);
        // null means the external files directory or its logs folder was not available, or the log could not be written.
        if(logFile==null)
            return null;
        String zipfilename = CBZipUtils.zip(logFile.getAbsolutePath(),logname);
        File zipFile = new File(zipfilename);
        return zipFile;
    }
}

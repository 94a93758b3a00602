package com.fenratix.circleback.util;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.util.Log;

import com.fenratix.circleback.data.CBBackupLogData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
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
     * @return log file, or null if the directory is not available.
     */
    public static File getLogFile(Context context) {
        // "hh" is the 12-hour field, so 03:00 and 15:00 on the same day and second give the same
        // name. The writer appends, so a clash adds to the earlier file.
        String logname = "CBBackupLog" + DateFormat.format("yyyyMMddhhmmss", new Date()).toString() + ".txt";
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
        try {
            FileWriter fstream = new FileWriter(logfile.getAbsolutePath(), true);
            BufferedWriter out = new BufferedWriter(fstream);
            Cursor c = CBBackupLogData.getInstance().getLogsToEmail();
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
        }
        return logfile;
    }

    /**
     * Zips the created log file.
     * @return Zipped log file
     */
    public static File getZippedLogFile(Context context, String logname) {
        File logFile = getLogFile(context);
        // null means the external files directory or its logs folder was not available.
        if(logFile==null)
            return null;
        String zipfilename = CBZipUtils.zip(logFile.getAbsolutePath(),logname);
        File zipFile = new File(zipfilename);
        return zipFile;
    }
}

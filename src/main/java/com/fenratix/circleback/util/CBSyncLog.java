/*
 * Sends sync diagnostics to logcat and to the sync log store, and exports the stored entries to a
 * text file under the app's external files directory. logMessage adds to CBSyncLogData only when
 * the sync-logging preference is set. getLogFile reads back that store's cursor of logs to email
 * and writes each row as a "Created At" timestamp followed by its message. getZippedLogFile runs
 * getLogFile and then passes the result to CBZipUtils.zip with a password. The class keeps no
 * state of its own.
 */
package com.fenratix.circleback.util;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.util.Log;

import com.fenratix.circleback.data.CBSyncLogData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CBSyncLog {


    /**
     * Logs the message and stores it in the sync log data when sync logging is enabled,
     * and removes older logs when required.
     *
     * @param message
     */
    public static void logMessage(String message) {		
    	if(CBPreferences.isLogSyncRequest()) {
			Log.d("log.circleback.sync", message);
			CBSyncLogData.getInstance().addLogs(message);
    	}

		// Pruning is checked separately from logging, so older entries can still be deleted while
		// logging is turned off.
		if(CBPreferences.isLogDeleteRequired()) {
			CBSyncLogData.getInstance().deleteOlderLogs();
		}
    }
    
    
    public static File getLogFile(Context context) {
    	// The name carries the current time down to the second, so exports made in different
    	// seconds get separate files.
    	String fileName = "CBSyncLog" + DateFormat.format("yyyyMMddhhmmss", new Date()).toString() + ".txt";
    	
    	// getExternalFilesDir returns null when shared storage is unavailable; callers then get
    	// null instead of a file.
    	File extFiles = context.getExternalFilesDir(null);
    	if (extFiles == null) {
			Log.e("log.circleback", "Cannot access external files directory!");
			return null;
    	}

    	String pathToStorage = extFiles.getAbsolutePath();
        File folder = new File(pathToStorage + "/cache/logs/");
    	if (!folder.exists() && !folder.mkdirs()) {
    		Log.e("log.circleback", "Cannot create directory in external files");
    		return null;
    	}
    	File file = new File(folder.getAbsolutePath() + "/" + fileName);
    	
    	try {
			// The writer opens in append mode, so a second export within the same second adds to
			// the existing file.
			FileWriter writer = new FileWriter(file.getAbsolutePath(), true);
			BufferedWriter bufferWriter = new BufferedWriter(writer);
            
			Cursor cursor = CBSyncLogData.getInstance().getLogsToEmail();
            if (cursor.getCount() > 0) {
            	while (cursor.moveToNext()) {
        			// Each row's create_date is read as epoch milliseconds and formatted in US
        			// locale, followed by the message and a blank line.
        			bufferWriter.append("Created At : ").append(
                            new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",Locale.US).format(new Date(cursor.getLong(cursor.getColumnIndex("create_date"))))).append("\n")
        								.append(cursor.getString(cursor.getColumnIndex("message"))).append("\n\n");
            	}
            }
            cursor.close();
            bufferWriter.close();
        } catch (Exception e) {
			// Any failure is only printed, and the File is still returned even when writing
			// stopped partway.
			e.printStackTrace();
		}
       
        return file;
    }

	public static File getZippedLogFile(Context context, String password) {
		File logFile = getLogFile(context);

		if (logFile == null) {
			return null;
		}

		// With no destination given, the zip is written beside the text file with the same base
		// name and a .zip extension.
		String zipPath = CBZipUtils.zip(logFile.getAbsolutePath(), password);


		return new File(zipPath);
	}
}

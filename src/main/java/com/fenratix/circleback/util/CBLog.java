/*
 * Records network traffic and messages in a log store and exports that store to files. log is the
 * single entry point. It writes to logcat and CBLogData when HTTP logging is on, and asks for old
 * entries to be pruned when CBPreferences says so. logRequest and logResponse format Volley
 * traffic into text blocks and pass them to log. getLogFile writes every stored entry to a new
 * file under the external files directory, and getZippedLogFile compresses that file with
 * CBZipUtils.
 */
package com.fenratix.circleback.util;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.fenratix.circleback.data.CBLogData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.http.StatusLine;

public class CBLog {

    /**
     * The two preference checks are independent. Pruning can run even when HTTP logging is off.
     */
    public static void log(String message) {
        if (CBPreferences.isLogHttpRequest()) {
            // The empty-string prefix turns a null message into the text "null" for logcat.
            Log.d("log.circleback.network", "" + message);
            CBLogData.getInstance().addLogs(message);
        }
        if (CBPreferences.isLogDeleteRequired()) {
            CBLogData.getInstance().deleteOlderLogs();
        }
    }

    /**
     * Builds a block such as "-> POST /path", then a brace-wrapped list of "    Name = 'value'"
     * lines, then the request body.
     */
    public static void logRequest(Request<?> request) {
        try {
            String body = "";
            String url = request.getUrl();
            Map<String, String> headers = request.getHeaders();
            body += "-> " + codeToMethod(request.getMethod()) + " " + url + "\n{";
            for (Map.Entry<String, String> e : headers.entrySet()) {
                body += "\n    " + e.getKey() + " = '" + e.getValue() + "'";
            }
            body += "\n}\n";
            // The body is read twice. A null body is shown as "(null)", and otherwise the bytes
            // are decoded as UTF-8.
            if (request.getBody() != null) {
                body += new String(request.getBody(), StandardCharsets.UTF_8);
            } else {
                body += "(null)";
            }
            CBLog.log(body);
        } catch (AuthFailureError e) {
            Log.d("log.circleback", e.toString());
        }
    }

    /**
     * Formats a line such as "<- 200 /path [35 ms] " followed by the status line, then the headers
     * in braces, then the body. data and responseHeaders must be non-null.
     */
    public static void logResponse(long requestLifetime, Request<?> request, byte[] data,
                                   Map<String, String> responseHeaders, StatusLine responseLine, int statusCode) {
        String body = "";
        body += "<- ";
        body += statusCode + " ";
        body += request.getUrl() + " ";
        body += "[" + requestLifetime + " ms] ";
        body += responseLine + "\n";
        body += " {";
        for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
            body += "\n    " + entry.getKey() + " = '" + entry.getValue() + "'";
        }
        body += "\n}\n";
        body += new String(data, StandardCharsets.UTF_8);
        CBLog.log(body);
    }

    public static File getLogFile(Context context) {
        File file;
        // The name is CBLog followed by a 14-digit timestamp to the second, so two exports within
        // the same second target the same file.
        String fileName = "CBLog" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".txt";
        File root = context.getExternalFilesDir(null);
        // Returns null when external storage is unavailable or the logs directory cannot be
        // created.
        if (root == null) {
            file = null;
            Log.e("log.circleback", "Cannot access external files directory!");
        } else {
            String rootStr = root.getAbsolutePath();
            File logDir = new File(rootStr + "/cache/logs/");
            if (!logDir.exists() && !logDir.mkdirs()) {
                file = null;
                Log.e("log.circleback", "Cannot create directory in external files");
            } else {
                file = new File(logDir.getAbsolutePath() + "/" + fileName);
                FileWriter writer;
                try {
                    // The writer opens in append mode.
                    writer = new FileWriter(file.getAbsolutePath(), true);
                    BufferedWriter bw = new BufferedWriter(writer);

                    // Each stored row is written as "Created At : MM/dd/yyyy HH:mm:ss" on one
                    // line, then the message, then a blank line.
                    Cursor cursor = CBLogData.getInstance().getLogsToEmail();
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            long time = cursor.getLong(cursor.getColumnIndex("create_date"));
                            String message = cursor.getString(cursor.getColumnIndex("message"));

                            String strDateFormat = "MM/dd/yyyy HH:mm:ss";
                            SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat, Locale.US);
                            String formattedDate = sdf.format(new Date(time));

                            bw.append("Created At : ").append(formattedDate).append("\n");
                            bw.append(message).append("\n\n");
                        }
                    }
                    cursor.close();
                    // Closing the BufferedWriter flushes the buffered text to disk. If an
                    // exception is thrown before this point, the file reference is still returned.
                    bw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    public static File getZippedLogFile(Context context, String directoryPath) {
        File file = getLogFile(context);
        if (file == null) {
            return null;
        }
        // Passes the plain log file's path and the target directory to CBZipUtils and wraps the
        // path it returns in a File.
        String zippedFilePath = CBZipUtils.zip(file.getAbsolutePath(), directoryPath);
        return new File(zippedFilePath);
    }

    /**
     * Turns a Volley method code into its HTTP verb for log lines. Any code not listed becomes
     * "???".
     */
    public static String codeToMethod(int code) {
        String result;
        switch (code) {
            case Request.Method.GET:
                result = "GET";
                break;
            case Request.Method.POST:
                result = "POST";
                break;
            case Request.Method.PUT:
                result = "PUT";
                break;
            case Request.Method.DELETE:
                result = "DELETE";
                break;
            case Request.Method.HEAD:
                result = "HEAD";
                break;
            case Request.Method.OPTIONS:
                result = "OPTIONS";
                break;
            case Request.Method.TRACE:
                result = "TRACE";
                break;
            case Request.Method.PATCH:
                result = "PATCH";
                break;
            default:
                result = "???";
        }
        return result;
    }
}

package com.fenratix.circleback.nab;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.fenratix.circleback.CBApplication;
import com.fenratix.circleback.core.CBContactsManager;
import com.fenratix.circleback.core.CBSigCapManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.util.CBPreferences;

import java.util.Calendar;

import org.json.JSONArray;

public class CBNabUploader {
    private static JSONArray contacts;
    private static int numRetry;
    private static int numErrors;
    private static String jobId;
    private static int numBlocks;
    private static int currentBlock;
    public static long nabAnalyzeStartedTime;

    /**
     * Work is done only when deletions are pending or contacts is non-empty; otherwise only server
     * updates are fetched. If the lock is held elsewhere, this returns without finalizing, so
     * nabuSyncComplete is not called.
     */
    public static void uploadNab(final JSONArray contacts) {
        int numToBeDeleted = CBData.getInstance().getNabCountToBeDeleted();
        if (numToBeDeleted != 0 || (contacts != null && contacts.length() != 0)) {
            //we get the lock here and release it in finalizeJob()
            boolean locked = CBContactsManager.lock();
            if (!locked) {
                return;
            }
            CBNabUploader.contacts = contacts;
            finalizeJob();
        } else {
            Log.d("log.circleback", "NAB analysis complete with no changes detected");
            finalizeWithNoResults();
        }
  }

    private static void jobFailed(String text) {
        Log.e("log.circleback", "ERROR: PERMANENT FAILURE IN NAB UPLOAD!!!");
        finalizeJob();
    }

    /**
     * Releases the lock taken in uploadNab, so every path into this method must hold it. Also
     * records the upload time.
     */
    private static void finalizeJob() {
        jobId = null;
        contacts = null;
        CBData.getInstance().nabuSyncComplete();
        CBContactsManager.unlock();
        CBSigCapManager.fetchUpdatesFromServer();
        CBPreferences.saveLastNabUploaded(Calendar.getInstance().getTimeInMillis());
    }

    /**
     * This path never took the lock, so it does not release it, and the last-uploaded time is not
     * saved.
     */
    private static void finalizeWithNoResults() {
        jobId = null;
        contacts = null;
        if (ActivityCompat.checkSelfPermission(CBApplication.context(), Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED) {
            CBSigCapManager.fetchUpdatesFromServer();
        }
    }

}

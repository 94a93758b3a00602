/*
 * Downloads a stored backup block by block over HTTPS on a background thread and joins the blocks
 * into one byte array. The constructor sizes one buffer from the storage's total size.
 * doInBackground then fills that buffer in block order, from block 0 up to totalBlocks minus one.
 * It returns the array, or null if any step fails.
 */
package com.fenratix.circleback.backup;

import android.os.AsyncTask;
import android.util.Log;

import com.fenratix.circleback.CBConfig;
import com.fenratix.circleback.bean.CBBackupBean;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.util.CBLog;
import com.fenratix.circleback.util.CBPreferences;
import com.google.common.io.ByteStreams;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.HttpEntity;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.HttpResponse;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.client.HttpClient;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.client.methods.HttpGet;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CBBackupDownloadTask extends AsyncTask<Void, Integer, byte[]> {

	/**
	 * Metadata of the backup to fetch; its id builds each block URL and its block count bounds the
	 * loop.
	 */
	private final CBBackupBean.Storage storage;
	/**
	 * Shared write buffer; each block's bytes are appended at the current position, so the blocks
	 * land back to back in request order.
	 */
	private final ByteBuffer target;

	protected CBBackupDownloadTask(CBBackupBean.Storage storage) {
		this.storage = storage;
		// The long total size is cast to int, so it must fit in an int for the buffer to match it.
		this.target = ByteBuffer.wrap(new byte[(int) storage.totalStorageSize]);
	}

	@Override
	protected byte[] doInBackground(Void... params) {
		try {
			for (int i = 0; i < storage.totalBlocks; i++) {
				// A fresh client is used for each block and is shut down in the finally below,
				// whatever the outcome.
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet("https://backup-api.contacts.example/cloudstorage/" + storage.cloudStorageId + "/block/" + i);

				httpGet.setHeader("Accept-Encoding", "");
				httpGet.setHeader("Content-Type", "text/plain");
				httpGet.setHeader("Accept", "application/json");
				httpGet.setHeader("Authorization", "CB-API " + CBAccountManager.tokenBean.value);
				httpGet.setHeader("User-Agent", CBConfig.REQ_USER_AGENT);
				httpGet.setHeader("Accept-Language", "en;q=1");
				
				if(CBPreferences.isLogHttpRequest())
					CBLog.log("-> GET "+httpGet.getURI());
				
				try {
					HttpResponse httpResponse = httpClient.execute(httpGet);
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					// Any status outside 2xx aborts the whole download through the outer catch,
					// which returns null.
					if (statusCode < 200 || statusCode >= 300)
						throw new IOException("HTTP " + statusCode + " for block " + i);
					HttpEntity httpEntity = httpResponse.getEntity();
					// A response without a body adds nothing and leaves the buffer position where
					// it was.
					if (httpEntity != null) {
						InputStream inputStream = httpEntity.getContent();
						try {
							// If a block is longer than the space left, put throws
							// BufferOverflowException, and the outer catch turns that into null.
							target.put(ByteStreams.toByteArray(inputStream));
						} finally {
							inputStream.close();
						}
					}
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}

			// The whole backing array of totalStorageSize bytes is returned, so any bytes that
			// were not written stay zero.
			return target.array();
		} catch (Exception e) {
			Log.e("log.circleback", e.getClass().getName() + " while downloading backup: " + e.toString());
			return null;
		}
	}

}

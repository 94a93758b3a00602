/*
 * Uploads a backup byte array in fixed-size blocks with HTTP PUT on a background thread.
 * doInBackground slices data into chunks of CBBackupRequests.uploadBlockSize and sends each to a
 * numbered block URL with an isLastBlock flag. It then parses the JSON response, checks the status
 * and publishes progress. It stops and returns false at the first failed block, and returns true
 * once every byte has been sent.
 */
package com.fenratix.circleback.backup;

import android.os.AsyncTask;
import android.util.Log;

import com.fenratix.circleback.CBConfig;
import com.fenratix.circleback.bean.CBBackupBean;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.request.CBBackupRequests;
import com.fenratix.circleback.util.CBBackup;
import com.fenratix.circleback.util.CBLog;
import com.fenratix.circleback.util.CBPreferences;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CBBackupUploadTask extends AsyncTask<Void, Long, Boolean> {

	CBBackupBean backupBean;
	byte[] data;
	/**
	 * Slice of data for the block being sent now; it is replaced on each pass.
	 */
	byte[] uploadData;

	public CBBackupUploadTask(CBBackupBean backupBean, byte[] data) {
		super();
		this.backupBean = backupBean;
		this.data = data;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// backup file size
		final int MAX_FILE_SIZE = data.length;
		int index = 0;
		int nextBlock = 0;
		while (true) {
			// The next chunk is a full block or whatever is left; with a block size of 100 and 250
			// bytes of data, the chunks are 100, 100 and 50.
			int fileSize = Math.min(CBBackupRequests.uploadBlockSize, MAX_FILE_SIZE - index);
			String isLastBlock = "false";

			// A block is last when less than a full block remains or exactly one full block
			// remains; with 200 bytes and a block size of 100, the second chunk is flagged true.
			// Empty data yields one empty block flagged true.
			if (fileSize < CBBackupRequests.uploadBlockSize || (MAX_FILE_SIZE-index) == CBBackupRequests.uploadBlockSize) {
				isLastBlock = "true";
				fileSize = (MAX_FILE_SIZE-index);
			}

			uploadData = Arrays.copyOfRange(data, index, index + fileSize);
			index += fileSize;

			HttpClient httpClient = new DefaultHttpClient();
			try {

				HttpPut httpPut = new HttpPut("https://backup-api.contacts.example/cloudstorage/" + backupBean.storage.cloudStorageId + "/block/" + nextBlock + "?isLastBlock=" + isLastBlock);

				httpPut.setHeader("Accept-Encoding", "");
				httpPut.setHeader("Content-Type", "text/plain");
				httpPut.setHeader("Accept", "application/json");
				// Needs CBAccountManager.tokenBean to be set; otherwise the NullPointerException
				// lands in the catch below and the upload returns false.
				httpPut.setHeader("Authorization", "CB-API " + CBAccountManager.tokenBean.value);
				httpPut.setHeader("User-Agent", CBConfig.REQ_USER_AGENT);
				httpPut.setHeader("Accept-Language", "en;q=1");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("isLastBlock", isLastBlock));
				nameValuePairs.add(new BasicNameValuePair("blockNumber", String.valueOf(nextBlock)));
				nameValuePairs.add(new BasicNameValuePair("cloudStorageId", backupBean.storage.cloudStorageId));

				HttpEntity requestEntity = new UrlEncodedFormEntity(nameValuePairs);
				httpPut.setEntity(requestEntity);
				
				HttpEntity requestEntityInputStream = new ByteArrayEntity(uploadData);
				httpPut.setEntity(requestEntityInputStream);
				
				if(CBPreferences.isLogHttpRequest())
					CBLog.log("-> PUT "+httpPut.getURI());
				
				// Execute HTTP Put Request
				HttpResponse response = httpClient.execute(httpPut);

				InputStream content = response.getEntity().getContent();
				// The body is parsed as JSON before the status is checked, so a body that isn't
				// JSON fails the block even on a 2xx status.
				String responseStr = CBBackup.convertStreamToString(content);
				JSONObject jObj = new JSONObject(responseStr);
				
				if(CBPreferences.isLogHttpRequest())
					CBLog.log("<- "+response.getStatusLine().getStatusCode()+" "+httpPut.getURI()+"\n"+jObj.getJSONObject("ResponseStatus").toString());

				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode < 200 || statusCode >= 300) {
					Log.e("log.circleback", "HTTP " + statusCode + " while uploading backup block " + nextBlock);
					return false;
				}

			} catch (Exception e) {
				Log.e("log.circleback", e.getClass().getName() + " while uploading backup: " + e.toString());
				return false;
			} finally {
				// The client is shut down on every path, including the early returns inside the
				// try.
				httpClient.getConnectionManager().shutdown();
			}

			nextBlock++;
			// Progress starts at 49 and uses long arithmetic with integer division; with
			// totalBlocks of 3 it is 61 after the first block and 86 after the third.
			publishProgress(50l * nextBlock / (backupBean.storage.totalBlocks+1)+49);

			// The flagged last block always sets fileSize to the remaining length, so index
			// reaches the data length right after it and the loop ends.
			if (index >= MAX_FILE_SIZE)
				break;
		}

		return true;
	}
}

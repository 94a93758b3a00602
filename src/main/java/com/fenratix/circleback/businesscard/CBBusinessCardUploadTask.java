/*
 * Uploads a scanned business card image in the background. The file's name serves as the contact
 * id, and the file's bytes are streamed as the body of an authenticated JPEG POST to that
 * contact's photo endpoint. doInBackground parses the reply as JSON and returns false on a status
 * outside 200 to 299 or on any exception. On success it deletes the local file and returns true.
 */
package com.fenratix.circleback.businesscard;

import android.os.AsyncTask;
import android.util.Log;

import com.fenratix.circleback.CBConfig;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.util.CBLog;
import com.fenratix.circleback.util.CBPreferences;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CBBusinessCardUploadTask extends AsyncTask<File, Integer, Boolean> {

	/**
	 * Reads the stream line by line, appends a newline after each line, and closes the stream in
	 * all cases; if a read fails, the error is printed and the text read so far is returned.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	@Override
	protected Boolean doInBackground(File... params) {
		InputStream inputStream = null;
		try {
			// Only the first file passed in is used, and its name becomes the contact id in the
			// URL path.
			String cbid = params[0].getName();
			HttpClient httpclient = new DefaultHttpClient();

			// Maps the contact id to a local id and then to an external source id, which is
			// URL-encoded as UTF-8 into the query string.
			String esid = CBData.getInstance().getEsidForPhoneId( CBData.getInstance().getContactLocalID( cbid ) );
			
			HttpPost httppost = new HttpPost("https://api.backend.example/contacts/" + cbid
					+ "/photo?imageType=BusinessCard&sourceContext=BusinessCardScan&externalSourceId=" + URLEncoder.encode( esid, "UTF-8" ) );

			httppost.setHeader("Accept-Encoding", "");
			httppost.setHeader("Content-Type", "image/jpeg");
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Authorization", "CB-API " + 
			        CBAccountManager.tokenBean.value);
			httppost.setHeader("User-Agent", CBConfig.REQ_USER_AGENT);
			httppost.setHeader("Accept-Language", "en;q=1");

			ByteSource byteSource = Files.asByteSource(params[0]);
			inputStream = byteSource.openStream();

			httppost.setEntity(new InputStreamEntity(inputStream,
					params[0].length()));

			if (CBPreferences.isLogHttpRequest()) {
				CBLog.log("-> POST " + httppost.getURI());
			}
			
			HttpResponse response = httpclient.execute(httppost);

			// The reply is parsed as JSON before the status is checked, so a reply that is not
			// JSON throws and ends in the catch, which returns false.
			String jsonString = convertStreamToString(response.getEntity()
					.getContent());
			JSONObject jsonObject = new JSONObject(jsonString);

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode < 200 || statusCode >= 300) {
				return false;
			}

			inputStream.close();
			// The image file is deleted only after a 2xx reply, so a failed upload leaves it on
			// disk.
			params[0].delete();
			
			if (CBPreferences.isLogHttpRequest()) {
				CBLog.log("<- " + response.getStatusLine().getStatusCode() + " " + httppost.getURI() + "\n" + jsonObject.getJSONObject( "ResponseStatus" ).toString() );
			}
			
		} catch (Exception e) {
			Log.e("log.circleback", e.getClass().getName()
					+ " while uploading photos: " + e.toString());
			
			return false;
		} finally {
			// Closes the file stream on every exit path, including the early return on a bad
			// status.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return true;

	}
}

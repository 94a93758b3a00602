package com.fenratix.circleback.nab;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import com.fenratix.circleback.CBApplication;
import com.fenratix.circleback.CBConfig;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.util.CBLog;
import com.fenratix.circleback.util.CBPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Uploads available photos from the native address book to the server.
 * <p>
 * Only photos whose version differs from the version stored locally are uploaded.
 *
 */
public class CBNabPhotoUploadTask extends AsyncTask<Void, Integer, Boolean>
{
    /**
     * Converts an InputStream to a String.
     *
     * @param is The InputStream to be converted.
     * @return The converted String.
     */
    public static String convertStreamToString(InputStream is)
    {
        // The stream is decoded with the default charset, and every line, including the last, ends
        // in "\n". A read error is logged, the partial text is returned, and the stream is always
        // closed.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;

        try
        {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line).append("\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Retrieves a photo file from the native address book.
     *
     * @param fileId The file id of the photo being retrieved
     * @return The photo file, if available.
     */
    private static AssetFileDescriptor getPhoto(long fileId)
    {
        // Returns null when the display photo cannot be opened; the IOException is logged, not
        // thrown.
        AssetFileDescriptor afd = null;

        Uri photoUri = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, fileId);
        try
        {
            ContentResolver cr = CBApplication.context().getContentResolver();
            afd = cr.openAssetFileDescriptor(photoUri, "r");
        }
        catch (IOException e)
        {
            Log.e("log.app", ("Error opening photo for contact-" + fileId), e);
        }

        return afd;
    }

    /**
     * Uploads photos for rawContactId's if they have a photo available. The photo's data version is archived in the
     * local database, so the photo will only be uploaded if it has been modified.
     *
     * @param nothing unused
     * @return FALSE if an error occurred, TRUE otherwise
     */
    @SuppressWarnings("unused")
    @Override
    protected Boolean doInBackground(Void... nothing)
    {
        HttpClient client = null;
        CBData data = null;
        // These are declared outside the try so that finally can close the cursor and photo file.
        Cursor photoCursor = null;
        Photo photoThumb = null;

        try
        {
            client = new DefaultHttpClient();
            data = CBData.getInstance();

            data = CBData.getInstance();
            photoCursor = data.getPhotoUploadCursor();

            if (photoCursor != null && photoCursor.getCount() > 0)
            {
                while (photoCursor.moveToNext())
                {
                    String contactId = photoCursor.getString(photoCursor.getColumnIndex("contactId"));
                    String externalSourceId = photoCursor.getString(photoCursor.getColumnIndex("externalSourceId"));

                    int rawContactId = photoCursor.getInt(photoCursor.getColumnIndex("rawContactId"));
                    // The photoId column holds the last uploaded DATA_VERSION, which getThumbnail
                    // compares against the current one.
                    int photoVersion = photoCursor.getInt(photoCursor.getColumnIndex("photoId"));

                    // getThumbnail needs the aggregate contact id, so the raw id is mapped first.
                    // It returns null when the photo is unchanged or unavailable.
                    photoThumb = getThumbnail(CBNabUtils.getContactIdFromRawId(CBApplication.context(), rawContactId), photoVersion);
                    if (photoThumb != null && (photoThumb.data != null || photoThumb.file != null))
                    {
                        // externalSourceId is URL-encoded as a query value; contactId is inserted
                        // as it is.
                        HttpPost poster = new HttpPost("https://mobile-api.example/contacts/" + contactId + "/photo?imageType=ProfileImage&sourceContext=Android&externalSourceId=" + URLEncoder.encode(externalSourceId, "UTF-8"));
                        poster.setHeader("Accept-Encoding", "");
                        poster.setHeader("Content-Type", "image/jpeg");
                        poster.setHeader("Accept", "application/json");
                        poster.setHeader("Authorization", "CB-API " + CBAccountManager.tokenBean.value);
                        poster.setHeader("User-Agent", CBConfig.REQ_USER_AGENT);
                        poster.setHeader("Accept-Language", "en;q=1");

                        // Inline thumbnail bytes are preferred. The file stream is sent with the
                        // descriptor's declared length.
                        if (photoThumb.data != null)
                        {
                            poster.setEntity(new ByteArrayEntity(photoThumb.data));
                        }
                        else if (photoThumb.file != null)
                        {
                            poster.setEntity(new InputStreamEntity(photoThumb.file.createInputStream(), photoThumb.file.getLength()));
                        }

                        if (CBPreferences.isLogHttpRequest())
                            CBLog.log("-> POST " + String.valueOf(poster.getURI()));

                        HttpResponse resp = client.execute(poster);
                        // The body must be JSON containing a ResponseStatus object. Otherwise the
                        // exception ends the whole run with FALSE and skips the remaining photos.
                        String jsonString = convertStreamToString(resp.getEntity().getContent());
                        JSONObject jsonObj = new JSONObject(jsonString);

                        if (CBPreferences.isLogHttpRequest())
                        {
                            CBLog.log("<- " + resp.getStatusLine().getStatusCode() + " " + String.valueOf(poster.getURI()) + "\n" + jsonObj.getJSONObject("ResponseStatus").toString());
                        }

                        // Success is an ErrorCode whose text equals null, ignoring case; a JSON
                        // null read with getString gives that text.
                        if (jsonObj.getJSONObject("ResponseStatus").getString("ErrorCode").equalsIgnoreCase("null"))
                        {
                            // The version is stored only after success, so a failed upload is
                            // tried again on the next run.
                            data.updatePhotoVersion(rawContactId, photoThumb.version);
                        }
                    }
                    if (photoThumb != null && photoThumb.file != null)
                    {
                        photoThumb.file.close();
                    }
                    photoThumb = null;
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception stops the loop. Versions stored for photos uploaded earlier in the run
            // are kept.
            Log.e("log.app", ex.getClass().getName() + " while uploading photos: " + ex.toString());
            return Boolean.FALSE;
        }
        finally
        {
            if (photoCursor != null && !photoCursor.isClosed())
            {
                photoCursor.close();
            }
            if (photoThumb != null && photoThumb.file != null)
            {
                try
                {
                    photoThumb.file.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return Boolean.TRUE;
    }

    /**
     * Retrieves the contact's photo version and tries to get the actual photo if available.
     *
     * @param contactId The contactId associated to the rawContactId in question
     * @param photoId   The photo version last uploaded for the contact
     * @return The photo, or null if it is unchanged or unavailable.
     */
    public Photo getThumbnail(long contactId, int photoId)
    {
        Uri photoUri;
        Uri contactUri;
        Cursor thumbCursor;

        Photo finalThumb = null;
        contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        thumbCursor = CBApplication.context().getContentResolver().query(
                photoUri,
                new String[]{
                        ContactsContract.Contacts.Photo.DATA_VERSION,
                        ContactsContract.Contacts.Photo.PHOTO,
                        ContactsContract.Contacts.Photo.PHOTO_FILE_ID
                },
                null,
                null,
                null
        );

        try
        {
            if (thumbCursor != null && thumbCursor.moveToFirst())
            {
                // Version of photo has changed
                int newVersion = thumbCursor.getInt(thumbCursor.getColumnIndex(ContactsContract.Contacts.Photo.DATA_VERSION));
                // Any difference from the stored version counts as a change, not only a higher
                // version.
                if (newVersion != photoId)
                {
                    finalThumb = new Photo();

                    finalThumb.version = newVersion;
                    finalThumb.data = thumbCursor.getBlob(thumbCursor.getColumnIndex(ContactsContract.Contacts.Photo.PHOTO));

                    if (finalThumb.data == null)
                    {
                        // A file id of 0 is treated as having no full-size photo.
                        int fileId = thumbCursor.getInt(thumbCursor.getColumnIndex(ContactsContract.Contacts.Photo.PHOTO_FILE_ID));
                        if (fileId != 0)
                        {
                            finalThumb.file = getPhoto(fileId);
                        }
                    }

                    // A changed version with neither bytes nor a file yields null, so nothing is
                    // uploaded and the stored version stays as it was.
                    if (finalThumb.data == null && finalThumb.file == null)
                    {
                        finalThumb = null;
                    }
                }
            }
        }
        finally
        {
            if (thumbCursor != null && !thumbCursor.isClosed())
            {
                thumbCursor.close();
            }
        }

        return finalThumb;
    }

    /**
     * Holds the photo, and its version as available in the device's native address book or as an AssetFileDescriptor.
     */
    private class Photo
    {
        /**
         * In a returned Photo exactly one of data or file is set, and version is the value to
         * store after a successful upload.
         */
        int version;
        byte[] data;
        AssetFileDescriptor file;
    }
}

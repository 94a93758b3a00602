/*
 * Static helpers shared across the app: a lazily built Volley request queue, app and device
 * identification strings, date parsing and formatting, phone and email normalisation, job-list
 * lookups, an image download to PNG bytes, and Gson exclusion strategies that drop fixed field
 * names from serialized contacts. parseDateString and its private helper share a cached array of
 * SimpleDateFormat objects, and the synchronized entry point keeps concurrent callers from using
 * those formatters at the same time. Most methods read from CBApplication's context rather than
 * taking one as a parameter.
 */
package com.fenratix.circleback.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.android.volley.CustomHurlStack;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.fenratix.circleback.CBApplication;
import com.fenratix.circleback.bean.SignatureBean;
import com.fenratix.circleback.bean.contact.CBContactJobBean;
import com.fenratix.circleback.bean.groups.MetaInformation;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class CBUtil {
    public static final String BROADCAST_FETCH_CONTACTS_COMPLETE = "broadcast_fetch_complete";
    public static final String BROADCAST_CS_FETCH_CONTACTS_COMPLETE = "broadcast_cs_fetch_complete";
    public static final String BROADCAST_CS_FETCH_CONTACTS_FAIL = "broadcast_cs_fetch_fail";

    /**
     * Created on first use by getRequestQueue and shared by every caller until resetRequestQueue
     * replaces it.
     */
    private static RequestQueue mRequestQueue;

    public static RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            resetRequestQueue();
        }

        return mRequestQueue;
    }

    /**
     * Builds a new queue over a CustomHurlStack and assigns it to the shared field; the previous
     * queue object is replaced, not stopped here.
     */
    public static void resetRequestQueue() {
        CustomHurlStack stack = new CustomHurlStack();
        mRequestQueue = Volley.newRequestQueue(CBApplication.context(), stack);
    }

    public static String getVersion() {
        // Falls back to "0" when the package info can't be found.
        String result = "0";
        try {
            // get the specified version number for this build.
            // ie "1.0.4" (no quotes)
            result = CBApplication.getInstance().getPackageManager().
                    getPackageInfo(CBApplication.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("log.circleback", ex.toString());
        }
        return result;
    }

    public static int getVersionCode() {
        int result = 0;
        try {
            result = CBApplication.getInstance().getPackageManager().
                    getPackageInfo(CBApplication.getInstance().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("log.circleback", ex.toString());
        }
        return result;
    }

    /**
     * Expects the same pattern that getCurrentTimeInFormat produces; a null or unparsable string,
     * or any other exception, yields 0.
     */
    public static long getMilliFromDate(String dateString) {

        Long time = 0L;

        if (dateString != null) {
            try {
                SimpleDateFormat formatter
                        = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

                Date date = formatter.parse(dateString);
                time = date.getTime();
            } catch (ParseException e) {
                // unparsable dates yield 0
            } catch (Throwable e) {
                // any other failure yields 0
            }
        }

        return time;
    }

    /**
     * Formats the current time with the device's default zone offset in "Z" form, so
     * getMilliFromDate can parse the result back.
     */
    public static String getCurrentTimeInFormat() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        return format.format(date);
    }

    public static long getCurrentUTCMilli() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return c.getTimeInMillis();
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getApplicationVersion() {
        return getVersion() + " (" + getVersionCode() + ")";
    }

    /**
     * When the model already starts with the manufacturer, the model alone is shown, so the name
     * isn't doubled; e.g. manufacturer "acme" and model "X1" give "Acme X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character is upper-cased, and null or empty input gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static boolean isNetworkAvailable() {
        Context context = CBApplication.getInstance();
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                }
            });

        }
        // The result depends only on whether an active NetworkInfo exists.
        return activeNetwork != null;
    }


    public static boolean isEmpty(String string) {
        // A string of only whitespace counts as empty.
        return string == null || string.trim().length() == 0;
    }

    public static int convertDpToPixels(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The result is truncated to an int; e.g. 10dp at density 1.5 gives 15px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return px;
    }

    /**
     * Built once, on the first parse, and reused afterwards; SimpleDateFormat keeps internal
     * state, which is why parseDateString is synchronized.
     */
    private static SimpleDateFormat[] dateFormatters;
    /**
     * Formats are tried in this order and the first that parses wins, so the more specific
     * patterns sit ahead of the looser ones. The two quoted offsets are matched as literal text
     * and do not shift the parsed time.
     */
    private static final String[] dateFormats =
            new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'-04:00'",
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'-05:00'",
                    "yyyy-MM-dd'T'HH:mm:ss.SSS",
                    "EEE, dd MMM yyyy HH:mm:ss zzz",
                    "EEE, dd MMM yyyy HH:mm:ss Z",
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                    "yyyy-MM-dd'T'HH:mm:ss",
                    "yyyyMMdd'T'HH:mm:ss",
                    "MMMMM dd, yyyy",
                    "yyyy-MM-dd",
                    "EEE, MMM dd, yyyy",
                    "MM/dd/yyyy HH:mm:ss aa",
                    "MM/dd/yy hh:mm a",
            };

    /**
     * Empty or whitespace-only input returns 0 without trying any format.
     */
    public static synchronized long parseDateString(String dateString) {
        long time = 0;
        if (!isEmpty(dateString)) {
            time = parseUnknownDateString(dateString);
        }

        return time;
    }

    // Tries each known format in order and returns the first successful parse, or 0.
    private static long parseUnknownDateString(String dateString) {
        long time = 0;
        if (dateFormatters == null) {
            dateFormatters = new SimpleDateFormat[dateFormats.length];
            for (int i = 0; i < dateFormats.length; i++) {
                dateFormatters[i] = new SimpleDateFormat(dateFormats[i], Locale.US);
            }
        }

        int len = dateFormatters.length;
        for (int i = 0; i < len; i++) {
            SimpleDateFormat dateFormatter = dateFormatters[i];
            try {
                // Strict parsing makes an out-of-range field fail, so the next format is tried
                // instead of the date rolling over.
                dateFormatter.setLenient(false);
                time = dateFormatter.parse(dateString).getTime();

            } catch (ParseException e) {
                // After a failed parse, time keeps its earlier value, so when every format fails
                // the result stays 0.
                continue;
            }
            break;
        }

        return time;
    }

    public static String stripPhoneNumber(String phoneNumber) {
        StringBuilder numbers = new StringBuilder(phoneNumber);
        // Walking from the end keeps deletions from shifting the indices still to be checked; e.g.
        // "(555) 123-4567" becomes "5551234567".
        for (int i = numbers.length() - 1; i >= 0; i--) {
            if (!"0123456789+".contains(numbers.substring(i, i + 1))) {
                numbers.deleteCharAt(i);
            }
        }
        return numbers.toString();
    }

    public static String format(String phoneNum) {
        String result = phoneNum;
        if (!isEmpty(phoneNum)) {
            String numbers = stripPhoneNumber(phoneNum);

            // only work on 10 digit numbers.
            if (numbers.length() == 10 && numbers.indexOf("+") != 0) {

                result = "(" + numbers.substring(0, 3) + ") "
                        + numbers.substring(3, 6) + "-"
                        + numbers.substring(6, 10);
            }
        }

        return result;
    }


    public static String getUUID() {
        UUID uuid = UUID.randomUUID();
        // Gives 32 lowercase hex characters with the dashes removed.
        return uuid.toString().replaceAll("-", "").toLowerCase();
    }

    public static MetaInformation getGroupColorInfo(String color) {
        MetaInformation information = new MetaInformation();
        information.key = "color";
        information.value = color;
        return information;
    }

    public static String getColorByGroupInfo(MetaInformation information) {
        // The key is compared ignoring case, and any other key gives null.
        if (information.key.equalsIgnoreCase("color")) {
            return information.value;
        }
        return null;
    }

    // Index of the primary job, else the first job's index, else -1.
    public static int getPrimaryJobIndex(ArrayList<CBContactJobBean> job) {
        int iPrimaryJobIndex = -1;
        if (job != null) {
            int i = 0;
            for (CBContactJobBean jobBean : job) {
                if (jobBean.isPrimary) return i;
                if (iPrimaryJobIndex == -1) iPrimaryJobIndex = i;
                i++;
            }
        }
        return iPrimaryJobIndex;
    }

    /**
     * Same search as getPrimaryJobIndex, except the primary flag is read from each entry's value.
     */
    public static int getPrimaryJobIndexForSignature(ArrayList<SignatureBean.JobValue> job) {
        int iPrimaryJobIndex = -1;
        if (job != null) {
            int i = 0;
            for (SignatureBean.JobValue jobBean : job) {
                if (jobBean.value.isPrimary) return i;
                if (iPrimaryJobIndex == -1) iPrimaryJobIndex = i;
                i++;
            }
        }
        return iPrimaryJobIndex;
    }

    public static long convertTimeZoneToUTC(long date) {
        TimeZone tz = TimeZone.getDefault();

        // The offset is looked up at the given instant, so daylight time is taken into account;
        // e.g. in a UTC+2 zone, 7,200,000 ms are subtracted.
        int offsetFromUTC = tz.getOffset(date);
        return date - offsetFromUTC;
    }

    public static Response.ErrorListener blankErrorListener() {
        // A listener that ignores errors, for requests whose failure needs no handling.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
    }

    /**
     * Downloads the image, decodes it into a Bitmap, and re-encodes it as PNG bytes. On any
     * exception, including an image that can't be decoded, it returns whatever bytes were written
     * so far, which is normally an empty array.
     */
    public static byte[] urlToByteArray(String path) {
        byte[] imageByteArray = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            connection = (HttpURLConnection)
                    new URL(path).openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);

            connection.disconnect();

            myBitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
            imageByteArray = bos.toByteArray();

        } catch (Exception ex) {
            ex.printStackTrace();
            imageByteArray = bos.toByteArray();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return imageByteArray;
    }

    public static String getDomainFromEmail(String email) {
        // Takes everything after the first "@" and lowercases it; with no "@", indexOf gives -1
        // and the whole string is lowercased.
        return email.substring(email.indexOf("@") + 1).toLowerCase();
    }

    /**
     * Skips fields by name only, in any class; shouldSkipClass never excludes a type. This is the
     * broadest of the contact lists.
     */
    public static class ContactExclusionStrategy implements ExclusionStrategy {

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return (f.getName().equals("isblocked") ||
                    f.getName().equals("externalSources") ||
                    f.getName().equals("createdOn") ||
                    f.getName().equals("updatedOn") ||
                    f.getName().equals("isConsolidated") ||
                    f.getName().equals("isDuplicateInSource") ||
                    f.getName().equals("isManuallyMerged") ||
                    f.getName().equals("isUnmergeable") ||
                    f.getName().equals("syncStagingId") ||
                    f.getName().equals("externalSourceInfo") ||
                    f.getName().equals("ignoredFields") ||
                    f.getName().equals("myContactId") ||
                    f.getName().equals("isFromContactAndNotStored"));
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }

    }

    /**
     * Like ContactExclusionStrategy but keeps syncStagingId, ignoredFields, myContactId and
     * isFromContactAndNotStored in the output.
     */
    public static class ContactSaverExclusionStrategy implements ExclusionStrategy {

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return (f.getName().equals("isblocked") ||
                    f.getName().equals("externalSources") ||
                    f.getName().equals("createdOn") ||
                    f.getName().equals("updatedOn") ||
                    f.getName().equals("isConsolidated") ||
                    f.getName().equals("isDuplicateInSource") ||
                    f.getName().equals("isManuallyMerged") ||
                    f.getName().equals("isUnmergeable") ||
                    f.getName().equals("externalSourceInfo"));
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }

    }

    /**
     * Skips userId and suggestionId, which the other lists keep, but does not skip
     * externalSourceInfo or ignoredFields.
     */
    public static class NABContactUploadExclusionStrategy implements ExclusionStrategy {

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return (f.getName().equals("isblocked") ||
                    f.getName().equals("externalSources") ||
                    f.getName().equals("createdOn") ||
                    f.getName().equals("updatedOn") ||
                    f.getName().equals("isConsolidated") ||
                    f.getName().equals("isDuplicateInSource") ||
                    f.getName().equals("isManuallyMerged") ||
                    f.getName().equals("isUnmergeable") ||
                    f.getName().equals("syncStagingId") ||
                    f.getName().equals("userId") ||
                    f.getName().equals("suggestionId"));
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }

    }

    /**
     * Drops only contactId and keeps every other field.
     */
    public static class MyContactExclusionStrategy implements ExclusionStrategy {

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return (f.getName().equals("contactId"));
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }

    }

    // Strips a "+extension" from the local part of the email and lowercases the whole address.
    public static String emailWithStrippedPlusExtension(String email) {
        if (!email.contains("+")) {
            return email;
        }
        String domain = getDomainFromEmail(email);
        String emailWithoutExtension = email.substring(0, email.indexOf("+")) + "@" + domain;
        return emailWithoutExtension.toLowerCase();
    }

}

/*
 * Stores contact backups as zip files under the app's private files directory. It also converts
 * contact field types between the Android contacts provider's integer constants and the label
 * strings kept in backups. zipBackup packs a directory into a zip through addDir. writeFile goes
 * the other way: it saves received bytes as backups/<name>.zip and hands them to unzipBackup,
 * which extracts them into backups/<name>/ and then deletes the zip. The nabToCb and cbToNab
 * methods are paired lookups over the shared T_ labels. Backup sorts newest first, and
 * processBackupPurge relies on that order to keep only the latest backup.
 */
package com.fenratix.circleback.util;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.fenratix.circleback.CBApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Helpers for storing contact backups and mapping contact field types.
 */

public class CBBackup {

    public static String mainBackupDirName = "backups";
    /**
     * Built once, when the class loads, from the application context. CBApplication must therefore
     * be set up before any CBBackup member is touched. isBackupExist, getBackup, contactDir and
     * processBackupPurge all build their paths from this value.
     */
    public static String mainBackupDirPath = CBApplication.context().getFilesDir() + File.separator + mainBackupDirName;
    public static String summaryFileName = "summary.json";
    public static String contactsDirName = "contacts";

    /**
     * IM protocol labels, matched only by cbToNabImType.
     */
    private static final String T_AIM = "AIM";
    private static final String T_MSN = "MSN";
    private static final String T_YAHOO = "Yahoo";
    private static final String T_SKYPE = "Skype";
    private static final String T_QQ = "QQ";
    private static final String T_GOOGLE_TALK = "Google Talk";
    private static final String T_ICQ = "ICQ";
    private static final String T_JABBER = "Jabber";

    /**
     * Labels as stored in backups. The four characters on each side are the wrapper that trimType
     * removes.
     */
    private static final String T_HOME = "_$!<Home>!$_";
    private static final String T_WORK = "_$!<Work>!$_";
    private static final String T_OTHER = "_$!<Other>!$_";

    private static final String T_MAIN = "_$!<Main>!$_";
    private static final String T_MOBILE = "_$!<Mobile>!$_";
    private static final String T_FAX = "_$!<HomeFAX>!$_";
    private static final String T_WORK_FAX = "_$!<WorkFAX>!$_";
    private static final String T_PAGER = "_$!<Pager>!$_";
    private static final String T_WORK_MAIN = "_$!<WorkMain>!$_";
    private static final String T_WORK_MOBILE = "_$!<WorkMobile>!$_";

    private static final String T_PERSONAL = "Personal";

    private static final String T_ANNIVERSARY = "_$!<Anniversary>!$_";
    private static final String T_BIRTHDAY = "_$!<Birthday>!$_";


    /**
     * This method creates a zip file from specific directory
     *
     * @param zipFileName name of the zip file, without extension
     * @param sourcePath directory to be zipped
     * @param targetPath directory where the zip file is written
     * @return successfully created or not
     */
    public static boolean zipBackup(String zipFileName, String sourcePath, String targetPath) {

        // Stays false both for I/O errors and for the IllegalStateException that addDir uses to
        // carry its IOException out.
        boolean isSuccessFull = false;
        String errorMessage = "";
        try {
            File sourceFile = new File(sourcePath);
            // Writes to targetPath/zipFileName.zip and overwrites any existing file of that name.
            File f = new File(targetPath, zipFileName + ".zip");
            FileOutputStream dest = new FileOutputStream(f);
            ZipOutputStream out = new ZipOutputStream(dest);
            addDir(sourceFile, out);
            out.close();
            isSuccessFull = true;
        } catch (IOException | IllegalStateException io) {
            io.printStackTrace();
            errorMessage = (io.getMessage() != null) ? io.getMessage() : "";
            if (CBPreferences.isLogBackupRequest()) {
                CBBackupLog.logMessage("Problem creating backup zip file\nError Message: " + errorMessage + "\nState: Failure");
            }
        }

        return isSuccessFull;
    }

    /**
     * Adds the files of the given directory, and of its direct sub directories, to the zip stream.
     */
    private static void addDir(File dirObj, ZipOutputStream zipOutputStream) {
        try {
            // Adds only the top-level files and the files directly inside top-level sub
            // directories; deeper levels are not walked. A source holding a.json and
            // contacts/1.vcf gives the entries "a.json" and "contacts/1.vcf".
            File[] files = dirObj.listFiles();
            // One 1 KB buffer is reused for every file copied.
            byte[] tmpBuf = new byte[1024];
            for (File file : files) {
                if (file.isDirectory()) {
                    String dirName = file.getName();
                    // getName has no trailing separator here, so this adds the "/" that zip entry
                    // names use between folder and file.
                    if (!dirName.endsWith("/")) {
                        dirName += "/";
                    }
                    String[] dirs = file.list();
                    for (String dir : dirs) {
                        String filePath = file.getPath() + File.separator + dir;
                        FileInputStream in = new FileInputStream(filePath);
                        zipOutputStream.putNextEntry(new ZipEntry(dirName + dir));
                        int len;
                        while ((len = in.read(tmpBuf)) > 0) {
                            zipOutputStream.write(tmpBuf, 0, len);
                        }
                        in.close();
                    }
                } else {
                    FileInputStream in = new FileInputStream(file);
                    zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
                    int len;
                    while ((len = in.read(tmpBuf)) > 0) {
                        zipOutputStream.write(tmpBuf, 0, len);
                    }
                    in.close();
                }
            }
            // putNextEntry closes the previous entry by itself, so only the last entry has to be
            // closed here.
            zipOutputStream.closeEntry();
        } catch (IOException io) {
            io.printStackTrace();
            // Wraps the IOException in an unchecked type, which zipBackup catches and reports as a
            // failure.
            throw new IllegalStateException(io);
        }
    }

    /**
     * Backup class to hold backup properties.
     */
    public static class Backup implements Comparable<Backup> {
        public String title;              //title of the backup
        public String userEmail = "";     //email of the user to which this backup belongs
        public long createdOn;            //timestamp of when backup was created
        public int totalBlocks;           //total blocks
        public long totalStorageSize;     //total storage in bytes used for backup
        public int count;                 //total backed up contacts

        @Override
        public int compareTo(Backup another) {
            // Compares the timestamps as strings with the operands swapped, so the larger value
            // sorts first. For example, "1700000000000" comes before "1600000000000". String order
            // matches numeric order only when both values have the same number of digits.
            return String.valueOf(another.createdOn).compareTo(String.valueOf(createdOn));
        }
    }


    /**
     * Unzips filename.zip from targetPath into targetPath/filename and deletes the zip file once
     * extraction succeeds.
     *
     * @param filename Name of the zip file to be unzipped in backups folder
     */
    private static void unzipBackup(String filename, String targetPath) throws IOException {
        try {
            // Creates the target folder targetPath/filename and its contacts sub folder before any
            // entry is read, so both exist even when the zip is empty.
            File targetDirectory = new File(targetPath, filename);
            if (!targetDirectory.isDirectory()) {
                targetDirectory.mkdirs();
            }

            File contactDir = new File(targetDirectory.getPath() + File.separator + contactsDirName);
            contactDir.mkdir();

            File fileName = new File(targetPath, filename + ".zip");
            ZipInputStream zis = new ZipInputStream(new FileInputStream(fileName));


            try {
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    String path = targetPath + File.separator + filename + File.separator + ze.getName();
                    // Entry names are joined to the target as given. The separator appended in the
                    // check below stops a sibling such as backups/b10/x from passing as a path
                    // inside backups/b1.
                    File unzipFile = new File(path);

                    // Skip entries that would be written outside the backup directory
                    if (!unzipFile.getCanonicalPath().startsWith(targetDirectory.getCanonicalPath() + File.separator)) {
                        continue;
                    }

                    if (ze.isDirectory()) {
                        if (!unzipFile.isDirectory()) {
                            unzipFile.mkdirs();
                        }
                    } else {
                        FileOutputStream fmd = new FileOutputStream(path, false);
                        try {
                            // Copies the entry one byte per read call until read returns -1 at the
                            // end of the entry.
                            int ch = zis.read();
                            while (ch != -1) {
                                fmd.write(ch);
                                ch = zis.read();
                            }
                            // closeEntry moves zis past the current entry so that getNextEntry can
                            // read the next one.
                            zis.closeEntry();
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw e;
                        } finally {
                            fmd.close();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                zis.close();
            }
            // Reached only after every entry was extracted without an exception, so a failed
            // extraction leaves the zip in place.
            fileName.delete();
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure reaches the caller wrapped in an IOException, including those already
            // rethrown by the inner blocks.
            throw new IOException(e);
        }
    }

    /**
     * Writes backups/<filename>.zip, then extracts it into backups/<filename>. Returns false when
     * writing or extracting the zip fails.
     */
    public static boolean writeFile(byte[] bytes, String filename) {
            // Resolves to the same backups directory as mainBackupDirPath and creates it when
            // missing.
            File targetDir = new File(CBApplication.context().getFilesDir(), mainBackupDirName);
            if (!targetDir.exists())
                targetDir.mkdirs();
            File fileName = new File(targetDir.getPath() + File.separator + filename + ".zip");
            try
            {

                // Overwrites any earlier zip of the same name before extracting.
                FileOutputStream fmd = new FileOutputStream(fileName);
                fmd.write(bytes);
                fmd.close();
                // unzipBackup turns every failure into an IOException, so the catch below covers
                // both the write and the extraction.
                unzipBackup(filename, targetDir.getPath());
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
        return true;
    }

    public static byte[] readFile(File file) throws IOException {
        // The buffer is sized from file.length() cast to int. The method returns null when the
        // file cannot be opened or read.
        byte[] buffer = new byte[(int) file.length()];
        FileInputStream fi = null;
        try
        {
            fi = new FileInputStream(file);
            fi.read(buffer);
            fi.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        return buffer;
    }

    public static boolean isBackupExist(String backupName) {
        boolean isExist = false;
        // Checks for the extracted backup directory, not for the zip file.
        String backupPath = mainBackupDirPath + File.separator + backupName;
        File backupDir = new File(backupPath);
        if (backupDir.exists()) {
            isExist = true;
        }
        return isExist;
    }

    public static File getBackup(String backupName) {
        // Builds the path of the .zip without checking that the file exists.
        String backupPath = mainBackupDirPath + File.separator + backupName+".zip";
        return new File(backupPath);
    }

    /**
     * Checks whether a contact with the given id is present in the phone
     *
     * @param contactId - Local file's contact id
     * @return If contact with the given id present in the phone or not
     */
    public static boolean isContactExist(String contactId) {

        boolean isExist = false;

        // Goes through every contact, compares each _ID as text and stops at the first match. A
        // null cursor or an empty contact list gives false.
        Cursor cursor = CBApplication.context().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                if (id.equals(contactId)) {
                    isExist = true;
                    break;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return isExist;
    }

    /**
     * Reads line by line and appends "\n" after each line, so "a\nb" comes back as "a\nb\n". On a
     * read error it returns the text read so far, and the stream is closed in both cases.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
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

    /**
     * Four Android website kinds collapse into Personal, and cbToNabWebsiteType maps Personal back
     * to TYPE_HOMEPAGE. A website stored as TYPE_BLOG therefore comes back as TYPE_HOMEPAGE after
     * a round trip.
     */
    public static String nabToCbWebsiteType(int type) {
        String format = "";
        switch (type) {
            case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE:
            case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE:
            case ContactsContract.CommonDataKinds.Website.TYPE_BLOG:
            case ContactsContract.CommonDataKinds.Website.TYPE_HOME:
                format = T_PERSONAL;
                break;
            case ContactsContract.CommonDataKinds.Website.TYPE_WORK:
                format = T_WORK;
                break;
            default:
                format = T_OTHER;
                break;
        }
        return format;
    }

    /**
     * Any phone type not listed here, custom labels included, becomes the Other label, which
     * cbToNabPhoneType turns back into TYPE_OTHER.
     */
    public static String nabToCbPhoneType(int type) {
        String format = "";
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                format = T_HOME;
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                format = T_WORK;
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                format = T_MAIN;
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                format = T_MOBILE;
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                format = T_FAX;
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                format = T_WORK_FAX;
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                format = T_PAGER;
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                format = T_WORK_MAIN;
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                format = T_WORK_MOBILE;
                break;
            default:
                format = T_OTHER;
        }
        return format;
    }

    /**
     * Only home and work addresses keep their kind; every other address type is stored as Other.
     */
    public static String nabToCbAddressType(int type) {
        String format = "";
        switch (type) {
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                format = T_HOME;
                break;
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                format = T_WORK;
                break;
            default:
                format = T_OTHER;
        }
        return format;
    }

    /**
     * Only anniversaries and birthdays keep their kind; any other event type, custom ones
     * included, becomes Other.
     */
    public static String nabToCbEventType(int type) {
        String format = "";
        switch (type) {
            case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
                format = T_ANNIVERSARY;
                break;
            case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
                format = T_BIRTHDAY;
                break;
            default:
                format = T_OTHER;
        }
        return format;
    }

    /**
     * Home, work and mobile emails keep their kind; any other email type is stored as Other.
     */
    public static String nabToCbEmailType(int type) {
        String format = "";
        switch (type) {
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                format = T_HOME;
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                format = T_WORK;
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                format = T_MOBILE;
                break;
            default:
                format = T_OTHER;
        }
        return format;
    }

    /**
     * An unknown label gives -1 rather than a protocol constant. A null label throws
     * NullPointerException from the string switch, as in each cbToNab method.
     */
    public static int cbToNabImType(String type) {
        int format = 0;
        switch (type) {
            case T_AIM:
                format = ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM;
                break;
            case T_MSN:
                format = ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN;
                break;
            case T_YAHOO:
                format = ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO;
                break;
            case T_SKYPE:
                format = ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE;
                break;
            case T_QQ:
                format = ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ;
                break;
            case T_GOOGLE_TALK:
                format = ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK;
                break;
            case T_ICQ:
                format = ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ;
                break;
            case T_JABBER:
                format = ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER;
                break;
            default:
                format = -1;
        }
        return format;
    }

    /**
     * Reverses nabToCbPhoneType for the nine listed labels; any other label maps to TYPE_OTHER.
     */
    public static int cbToNabPhoneType(String type) {
        int format = 0;
        switch (type) {
            case T_HOME:
                format = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                break;
            case T_WORK:
                format = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
                break;
            case T_MAIN:
                format = ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
                break;
            case T_MOBILE:
                format = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                break;
            case T_FAX:
                format = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
                break;
            case T_WORK_FAX:
                format = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
                break;
            case T_PAGER:
                format = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
                break;
            case T_WORK_MAIN:
                format = ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN;
                break;
            case T_WORK_MOBILE:
                format = ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE;
                break;
            default:
                format = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        }
        return format;
    }

    /**
     * Any event label other than the anniversary and birthday labels falls back to TYPE_OTHER.
     */
    public static int cbToNabEventType(String type) {
        int format = 0;
        switch (type) {
            case T_ANNIVERSARY:
                format = ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY;
                break;
            case T_BIRTHDAY:
                format = ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
                break;
            default:
                format = ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
        }
        return format;
    }

    /**
     * Labels outside home, work and mobile, including "Other" itself, become TYPE_OTHER.
     */
    public static int cbToNabEmailType(String type) {
        int format = 0;
        switch (type) {
            case T_HOME:
                format = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
                break;
            case T_WORK:
                format = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
                break;
            case T_MOBILE:
                format = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
                break;
            default:
                format = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
        }
        return format;
    }

    /**
     * Only the home and work labels keep their kind; anything else restores as TYPE_OTHER.
     */
    public static int cbToNabAddressType(String type) {
        int format = 0;
        switch (type) {
            case T_HOME:
                format = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
                break;
            case T_WORK:
                format = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
                break;
            default:
                format = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
        }
        return format;
    }

    /**
     * Personal restores as TYPE_HOMEPAGE, whichever of the four Personal kinds it came from.
     */
    public static int cbToNabWebsiteType(String type) {
        int format = 0;
        switch (type) {
            case T_PERSONAL:
                format = ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE;
                break;
            case T_WORK:
                format = ContactsContract.CommonDataKinds.Website.TYPE_WORK;
                break;
            default:
                format = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
        }
        return format;
    }

    /**
     * The path ends with a separator, so callers can append a file name directly; "b1" gives
     * <backups>/b1/contacts/.
     */
    public static String contactDir(String fileName) {
        return mainBackupDirPath + File.separator + fileName + File.separator + CBBackup.contactsDirName + File.separator;
    }

    /**
     * Drops the first four and the last four characters, so "_$!<Home>!$_" becomes "Home". An
     * empty type is replaced by the upper-cased Other label and comes out as "OTHER".
     */
    public static String trimType(String type) {
        if (CBUtil.isEmpty(type)) {
            type = T_OTHER.toUpperCase();
        }
        return type.substring(4, type.length() - 4);
    }

    /**
     * Deletes a folder and its all contents
     *
     * @param fileOrDirectory - File or Directory which needs to be deleted
     */
    public static void deleteRecursive(File fileOrDirectory) {
        // Deletes the children first because File.delete does not remove a directory that still
        // has contents.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Removes all the backups except the newest one
     *
     * @param backupList backups to purge
     */
    private static void processBackupPurge(ArrayList<Backup> backupList) {
        // Sorting newest first puts the backup to keep at index 0.
        Collections.sort(backupList);
        for (Backup backupObj : backupList) {
            String backupFileDirPath = mainBackupDirPath + File.separator + backupObj.title;
            File backupDirObj = new File(backupFileDirPath);
            // indexOf matches by equals, which Backup does not override, so only the first element
            // after sorting is skipped. Among the others, only directories that still exist are
            // deleted.
            if (backupList.indexOf(backupObj) != 0 && backupDirObj.exists()) {
                deleteRecursive(backupDirObj);
            }
        }
    }

}

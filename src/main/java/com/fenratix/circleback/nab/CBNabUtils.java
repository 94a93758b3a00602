/*
 * Translates contact data between the Android contacts provider and the app's own contact beans.
 * The nabToCb methods turn provider integer type codes into lowercase label strings, and the
 * cbToNab methods turn those labels, matched case-insensitively, back into provider codes.
 * Unmatched input falls back to an "other" value, or to -1 for IM protocols.
 * getNewRawContactFromNab queries every Data row of one raw contact and hands each row to
 * addNabDataToContactBean, which switches on the row's MIME type and uses the nabToCb mappers to
 * fill one CBContactBean. The two remaining methods read the RawContacts table to find a raw
 * contact's aggregate contact id or its account.
 */
package com.fenratix.circleback.nab;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.fenratix.circleback.bean.CBBackupContactBean;
import com.fenratix.circleback.bean.contact.CBAddressBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBContactJobBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBImBean;
import com.fenratix.circleback.bean.contact.CBNoteBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.bean.contact.CBProfileBean;
import com.fenratix.circleback.bean.contact.CBUrlBean;
import com.fenratix.circleback.util.CBUtil;

import java.util.Calendar;

/**
 * Static helpers only; apart from string constants the class keeps no state, so its methods can be
 * called in any order.
 */
public class CBNabUtils {

    private static final String SOURCE_CONTEXT = "Android";
    // Constants used in nabToCb and cbToNab functions
    public static final String T_JOB = "job";
    /**
     * These lowercase labels serve both mapping directions. The cbToNab methods lowercase their
     * input and compare it with equals against these values, so each label must stay lowercase to
     * ever match.
     */
    private static final String T_MOBILE = "mobile";
    public static final String T_NOTES = "notes";
    private static final String T_WORK = "work";
    private static final String T_HOME = "home";
    private static final String T_FAX = "fax";
    private static final String T_PAGER = "pager";
    private static final String T_JABBER = "jabber";
    private static final String T_SKYPE = "skype";
    private static final String T_ICQ = "icq";
    private static final String T_GOOGLE_TALK = "google talk";
    private static final String T_QQ = "qq";
    private static final String T_YAHOO = "yahoo";
    private static final String T_MSN = "msn";
    private static final String T_AIM = "aim";
    private static final String T_PERSONAL = "personal";
    private static final String T_ANNIVERSARY = "anniversary";
    private static final String T_BIRTHDAY = "birthday";
    private static final String T_OTHER = "other";
    private static final String T_WORK_MAIN = "work_main";
    private static final String T_WORK_MOBILE = "work_mobile";
    private static final String T_WORK_FAX = "work_fax";
    /**
     * MIME type of WhatsApp profile rows in the Data table; addNabDataToContactBean turns such
     * rows into IM entries.
     */
    private static final String WHATSAPP_TYPE = "vnd.android.cursor.item/vnd.com.whatsapp.profile";

    // Nab -> Cb methods

    public static String nabToCbPhoneType(int type) {
        // Unknown codes, including TYPE_OTHER and custom types, stay "other". Each of the eight
        // mapped codes has a matching label in cbToNabPhoneType, so they round-trip: TYPE_FAX_WORK
        // becomes "work_fax" and maps back to TYPE_FAX_WORK.
        String retString = T_OTHER;
        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
            retString = T_HOME;
        } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME) {
            // Home fax gets the bare "fax" label, which cbToNabPhoneType maps back to
            // TYPE_FAX_HOME.
            retString = T_FAX;
        } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK) {
            retString = T_WORK_FAX;
        } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
            retString = T_MOBILE;
        } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
            retString = T_WORK;
        } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_PAGER) {
            retString = T_PAGER;
        } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN) {
            retString = T_WORK_MAIN;
        } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE) {
            retString = T_WORK_MOBILE;
        }
        return retString;

    }

    public static String nabToCbImType(int type) {
        // Compares against the Im PROTOCOL_* constants, so callers must pass the PROTOCOL column
        // rather than the TYPE column. Custom protocols and any other value give "other".
        String retString = T_OTHER;
        if (type == ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM) {
            retString = T_AIM;
        } else if (type == ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK) {
            retString = T_GOOGLE_TALK;
        } else if (type == ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ) {
            retString = T_ICQ;
        } else if (type == ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER) {
            retString = T_JABBER;
        } else if (type == ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN) {
            retString = T_MSN;
        } else if (type == ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ) {
            retString = T_QQ;
        } else if (type == ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE) {
            retString = T_SKYPE;
        } else if (type == ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO) {
            retString = T_YAHOO;
        }
        return retString;
    }

    public static String nabToCbWebsiteType(int type) {
        // Many-to-one: PROFILE, BLOG, HOMEPAGE and HOME all give "personal". Passing that label
        // back through cbToNabWebsiteType turns each of them into TYPE_HOMEPAGE. FTP gives
        // "other", the same as the default.
        String retString = T_OTHER;
        if (type == ContactsContract.CommonDataKinds.Website.TYPE_PROFILE) {
            retString = T_PERSONAL;
        } else if (type == ContactsContract.CommonDataKinds.Website.TYPE_BLOG) {
            retString = T_PERSONAL;
        } else if (type == ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE) {
            retString = T_PERSONAL;
        } else if (type == ContactsContract.CommonDataKinds.Website.TYPE_WORK) {
            retString = T_WORK;
        } else if (type == ContactsContract.CommonDataKinds.Website.TYPE_FTP) {
            retString = T_OTHER;
        } else if (type == ContactsContract.CommonDataKinds.Website.TYPE_HOME) {
            retString = T_PERSONAL;
        }
        return retString;
    }

    public static String nabToCbEventType(int type) {
        // Only birthday and anniversary are recognised; every other event code gives "other".
        String retString = T_OTHER;
        if (type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
            retString = T_BIRTHDAY;
        } else if (type == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY) {
            retString = T_ANNIVERSARY;
        }
        return retString;
    }

    public static String nabToCbEmailType(int type) {
        // Email TYPE_HOME is labelled "personal" rather than "home", and cbToNabEmailType maps
        // "personal" back to TYPE_HOME, so the pair round-trips.
        String retString = T_OTHER;
        if (type == ContactsContract.CommonDataKinds.Email.TYPE_HOME) {
            retString = T_PERSONAL;
        } else if (type == ContactsContract.CommonDataKinds.Email.TYPE_MOBILE) {
            retString = T_MOBILE;
        } else if (type == ContactsContract.CommonDataKinds.Email.TYPE_WORK) {
            retString = T_WORK;
        }
        return retString;
    }

    public static String nabToCbAddressType(int type) {
        // Postal addresses only distinguish home and work; TYPE_OTHER, TYPE_CUSTOM and unknown
        // codes all give "other".
        String retString = T_OTHER;
        if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME) {
            retString = T_HOME;
        } else if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK) {
            retString = T_WORK;
        }
        return retString;
    }

    // Cb -> Nab methods

    public static int cbToNabPhoneType(String type) {
        // Lowercases before comparing, so "Mobile" and "MOBILE" both match. The type must not be
        // null, since toLowerCase is called on it. A plain "fax" label maps to TYPE_FAX_HOME.
        // "other" and any unrecognised label fall back to TYPE_OTHER.
        int retType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        String low = type.toLowerCase();
        if (low.equals(T_HOME)) {
            retType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        } else if (low.equals(T_FAX)) {
            retType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
        } else if (low.equals(T_MOBILE)) {
            retType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        } else if (low.equals(T_WORK)) {
            retType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        } else if (low.equals(T_WORK_FAX)) {
            retType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
        } else if (low.equals(T_PAGER)) {
            retType = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
        } else if (low.equals(T_WORK_MAIN)) {
            retType = ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN;
        } else if (low.equals(T_WORK_MOBILE)) {
            retType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE;
        }
        return retType;
    }

    public static int cbToNabEmailType(String type) {
        // Recognises "mobile", "personal" and "work"; a "home" label is not among them and becomes
        // TYPE_OTHER.
        int retType = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
        String low = type.toLowerCase();
        if (low.equals(T_MOBILE)) {
            retType = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
        } else if (low.equals(T_PERSONAL)) {
            retType = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
        } else if (low.equals(T_WORK)) {
            retType = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
        }
        return retType;
    }

    public static int cbToNabAddressType(String type) {
        // "Home" or "WORK" in any case match their provider types; every other label becomes
        // TYPE_OTHER.
        int retType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
        String low = type.toLowerCase();
        if (low.equals(T_HOME)) {
            retType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
        } else if (low.equals(T_WORK)) {
            retType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
        }
        return retType;
    }

    public static int cbToNabWebsiteType(String type) {
        // Only "work" and "personal" are mapped, and "personal" always goes to TYPE_HOMEPAGE,
        // whichever provider type it first came from.
        int retType = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
        String low = type.toLowerCase();
        if (low.equals(T_WORK)) {
            retType = ContactsContract.CommonDataKinds.Website.TYPE_WORK;
        } else if (low.equals(T_PERSONAL)) {
            retType = ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE;
        }
        return retType;
    }

    public static int cbToNabImType(String type) {
        // Unlike the other reverse mappers, this one has no other-type default: an unrecognised
        // label returns -1, so callers must check for it before writing a PROTOCOL value. Example:
        // "Skype" lowercases to "skype" and returns PROTOCOL_SKYPE, while "whatsapp" returns -1.
        int retType = -1;
        String low = type.toLowerCase();
        if (low.equals(T_AIM)) {
            retType = ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM;
        } else if (low.equals(T_MSN)) {
            retType = ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN;
        } else if (low.equals(T_YAHOO)) {
            retType = ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO;
        } else if (low.equals(T_SKYPE)) {
            retType = ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE;
        } else if (low.equals(T_QQ)) {
            retType = ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ;
        } else if (low.equals(T_GOOGLE_TALK)) {
            retType = ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK;
        } else if (low.equals(T_ICQ)) {
            retType = ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ;
        } else if (low.equals(T_JABBER)) {
            retType = ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER;
        }
        return retType;
    }

    public static int cbToNabEventType(String type) {
        // Matches case-insensitively; anything besides anniversary or birthday becomes TYPE_OTHER.
        int retType = ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
        String low = type.toLowerCase();
        if (low.equals(T_ANNIVERSARY)) {
            retType = ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY;
        } else if (low.equals(T_BIRTHDAY)) {
            retType = ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
        }
        return retType;
    }

    public static String cbToNabEventTypeValue(String type) {
        // Returns a normalised label instead of a provider code: "Birthday" becomes "birthday",
        // and "Graduation" becomes "other".
        String retType = T_OTHER;
        String low = type.toLowerCase();
        if (low.equals(T_ANNIVERSARY)) {
            retType = T_ANNIVERSARY;
        } else if (low.equals(T_BIRTHDAY)) {
            retType = T_BIRTHDAY;
        }
        return retType;
    }

    /**
     * Builds one bean from every Data row whose RAW_CONTACT_ID equals rawContactId; the id is
     * placed directly into the selection string. Rows are read in cursor order, so wherever
     * addNabDataToContactBean overwrites a field, the last row wins. If reading throws, the stack
     * trace is printed and the partly filled bean is returned. A null cursor yields an empty bean.
     */
    public static CBContactBean getNewRawContactFromNab(
            int rawContactId,
            Context context) {
        CBContactBean rawContact = new CBContactBean();
        // The null projection returns all columns, which the dispatch needs because each MIME type
        // reads different columns of the same row.
        Cursor singleRawContactCursor = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactId, null,
                null);
        try {
            while (singleRawContactCursor != null
                    && singleRawContactCursor.moveToNext()) {
                CBNabUtils.addNabDataToContactBean(
                        singleRawContactCursor,
                        rawContact);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor even when a row throws partway through.
            if (singleRawContactCursor != null && !singleRawContactCursor.isClosed()) {
                singleRawContactCursor.close();
            }
        }

        return rawContact;
    }

    /**
     * Reads the Data row at the cursor's current position, so the caller must already have moved
     * the cursor onto a row. List kinds (phones, IMs, URLs, emails, notes, jobs, addresses) append
     * one entry per row, while name and birthday replace scalar fields. Rows of any other MIME
     * type are ignored, and the method returns true whenever it does not throw.
     */
    public static boolean addNabDataToContactBean(Cursor singleRawContactCursor,
                                                  CBContactBean rawContact) {
        String mimeType = singleRawContactCursor.getString(singleRawContactCursor
                .getColumnIndex(ContactsContract.Data.MIMETYPE));

        switch (mimeType) {
            case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                // A later StructuredName row overwrites all three fields. Middle name and suffix
                // columns are not read.
                rawContact.prefix = singleRawContactCursor
                        .getString(singleRawContactCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                rawContact.firstName = singleRawContactCursor
                        .getString(singleRawContactCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                rawContact.lastName = singleRawContactCursor
                        .getString(singleRawContactCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                break;

            case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                CBPhoneBean phone = new CBPhoneBean();
                // Only the numeric TYPE column is translated, so a custom phone label is kept just
                // as "other".
                phone.type = nabToCbPhoneType(
                        singleRawContactCursor
                                .getInt(singleRawContactCursor
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                phone.value = singleRawContactCursor
                        .getString(singleRawContactCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                rawContact.phones.add(phone);
                break;

            case ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE:
                CBImBean im = new CBImBean();
                // The IM kind comes from PROTOCOL, not TYPE, because nabToCbImType matches
                // protocol constants.
                im.type = nabToCbImType(
                        singleRawContactCursor
                                .getInt(singleRawContactCursor
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL)));
                im.value = singleRawContactCursor
                        .getString(singleRawContactCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                rawContact.ims.add(im);
                break;

            case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                int eventType = singleRawContactCursor.getInt(singleRawContactCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                String value = singleRawContactCursor.getString(singleRawContactCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                // Only birthdays are kept; anniversary and other event rows are read and then
                // dropped.
                if (eventType == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                    // parseDateString turns START_DATE into epoch millis, which are then split
                    // into calendar fields in the device's default time zone.
                    long timestamp = CBUtil.parseDateString(value);
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(timestamp);
                    CBProfileBean profile = new CBProfileBean();
                    profile.birthDay = cal.get(Calendar.DAY_OF_MONTH);
                    // Calendar.MONTH is zero-based, so March reads as 2 and is stored as 3.
                    profile.birthMonth = cal.get(Calendar.MONTH) + 1;
                    profile.birthYear = cal.get(Calendar.YEAR);
                    // A new profile replaces any earlier one, so with two birthday rows the last
                    // one read wins.
                    rawContact.profile = profile;
                }
                break;
            case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                CBUrlBean website = new CBUrlBean();
                website.type = nabToCbWebsiteType(singleRawContactCursor
                        .getInt(singleRawContactCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE)));
                website.value = singleRawContactCursor
                        .getString(singleRawContactCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
                rawContact.urls.add(website);
                break;

            case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                CBEmailBean email = new CBEmailBean();
                email.type = nabToCbEmailType(singleRawContactCursor
                        .getInt(singleRawContactCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)));
                email.value = singleRawContactCursor
                        .getString(singleRawContactCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                rawContact.emails.add(email);
                break;

            case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                String noteVal = singleRawContactCursor.getString(
                        singleRawContactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                // Null, blank or whitespace-only notes are skipped, but a kept note stores the
                // untrimmed text.
                if (noteVal != null && noteVal.trim().length() > 0) {
                    CBNoteBean note = new CBNoteBean();
                    note.type = CBNabUtils.T_NOTES;
                    note.value = noteVal;
                    rawContact.notes.add(note);
                }
                break;

            case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                CBContactJobBean job = new CBContactJobBean();
                // Every Organization row adds a job, even when both title and company are null.
                job.title = singleRawContactCursor.getString(singleRawContactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                job.organization = singleRawContactCursor.getString(singleRawContactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                rawContact.jobs.add(job);
                break;

            case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                String val1 = singleRawContactCursor.getString(singleRawContactCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                String neighborhood = singleRawContactCursor.getString(singleRawContactCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
                // Combines PO box and neighborhood into the second address line. "PO 12" and "Old
                // Town" give "PO 12, Old Town". If CBUtil.isEmpty reports the PO box empty, the
                // result is just the neighborhood, which may itself be null. An empty neighborhood
                // leaves just the PO box.
                String val2 = CBUtil.isEmpty(val1)
                        ? neighborhood
                        : CBUtil.isEmpty(neighborhood) ? val1 : val1 + ", " + neighborhood;
                CBAddressBean address = new CBAddressBean();
                // Only STREET goes to address1; the formatted-address column is not read.
                address.address1 = singleRawContactCursor.getString(singleRawContactCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                address.address2 = val2;
                address.city = singleRawContactCursor.getString(singleRawContactCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                address.stateOrProvince = singleRawContactCursor.getString(singleRawContactCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                address.postalCode = singleRawContactCursor.getString(singleRawContactCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                address.countryName = singleRawContactCursor.getString(singleRawContactCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                // The address type is read last, but its place in the order does not matter
                // because the bean is added to the list only afterwards.
                address.type = nabToCbAddressType(singleRawContactCursor.getInt(singleRawContactCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE)));
                rawContact.addresses.add(address);
                break;

            case WHATSAPP_TYPE:
                CBImBean whatsapp = new CBImBean();
                // No provider protocol constant exists for WhatsApp, so the entry is tagged
                // "other" and its value comes from the generic DATA3 column.
                whatsapp.type = T_OTHER;
                whatsapp.value = singleRawContactCursor.getString(singleRawContactCursor.getColumnIndex(ContactsContract.Data.DATA3));
                rawContact.ims.add(whatsapp);
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Returns the CONTACT_ID of the aggregate contact that owns raw contact rawId. It returns 0
     * when no row matches or the cursor is null; if several rows came back, the last one read
     * would win.
     */
    public static long getContactIdFromRawId(Context ctx, long rawId) {
        long id = 0;
        Cursor rawContactCursor = ctx.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI, null,
                ContactsContract.RawContacts._ID + " = " + rawId, null, null);
        while (rawContactCursor != null && rawContactCursor.moveToNext()) {
            id = rawContactCursor.getLong(rawContactCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
        }
        if (rawContactCursor != null && !rawContactCursor.isClosed()) {
            rawContactCursor.close();
        }
        return id;
    }

    /**
     * With fromRaw the id is a raw contact _ID; otherwise it is a CONTACT_ID that may match
     * several raw contacts. Rows whose account type is "com.fenratix" are skipped, and of the
     * rest the last row read wins. Returns null when no row remains.
     */
    public static CBBackupContactBean.CBAccountSourceBean getContactAccount(long id, Context ctx, boolean fromRaw) {
        // Stays null unless at least one row with an account type other than the skipped one is
        // read.
        CBBackupContactBean.CBAccountSourceBean source = null;
        String cursorColumn = fromRaw
                ? ContactsContract.RawContacts._ID
                : ContactsContract.RawContacts.CONTACT_ID;
        Cursor rawContactCursor = ctx.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI, null,
                cursorColumn + " = " + id, null, null);
        while (rawContactCursor != null && rawContactCursor.moveToNext()) {
            String type = rawContactCursor.getString(rawContactCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
            String name = rawContactCursor.getString(rawContactCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
            // Null account columns become empty strings so the equals check cannot throw. A raw
            // contact with no account therefore yields a source with an empty type and name
            // instead of being skipped.
            type = type == null ? "" : type;
            name = name == null ? "" : name;
            if (!type.equals("com.fenratix")) {
                // A fresh bean is created for each kept row, which is why the returned source
                // belongs to the last kept row.
                source = new CBBackupContactBean.CBAccountSourceBean();
                source.type = type;
                source.name = name;
            }
        }
        if (rawContactCursor != null && !rawContactCursor.isClosed()) {
            rawContactCursor.close();
        }

        return source;
    }

}

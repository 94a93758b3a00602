/*
 * Shows a follow-up screen for one saved contact, with options to add or scan another contact,
 * view this one, send it a quick intro email, or share it as a vCard. onCreate reads the row id
 * and the business-card flag from the launching intent, loads the contact into contactBean through
 * CBData, and sets every option view to report to onClick, which dispatches by view id.
 * contactBean is the state that quickIntro and exportVcard both read. Sharing builds a vCard 4.0
 * with the ezvcard library, writes it to a .vcf file through getVCF, and hands that file to the
 * system share chooser.
 */
package com.fenratix.circleback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fenratix.circleback.bean.contact.CBAddressBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBImBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.bean.contact.CBUrlBean;
import com.fenratix.circleback.contactListing.MyContactsActivity;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Impp;
import ezvcard.property.StructuredName;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class ContactNextStepsActivity extends CBActivity implements View.OnClickListener{

    /**
     * Intent extra holding the contact's row id; showContact passes the same key string on to
     * ContactDetailActivity.
     */
    public static final String KEY_CONTACT_ID = "CONTACT_ID";
    /**
     * Intent extra flag marking a contact that came from a business card scan; onClick forwards it
     * to MyContactsActivity under the same key.
     */
    public static final String BUSINESS_CARD_SCAN = "isBusinessCard";
    /**
     * Stays -1 when the launching intent carries no row id, and is passed to CBData.getContactID
     * as is.
     */
    private int contactRowID = -1;
    private CBContactBean contactBean = null;
    private boolean isBusinessCard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contactRowID = getIntent().getIntExtra(KEY_CONTACT_ID, -1);
        isBusinessCard = getIntent().getBooleanExtra(BUSINESS_CARD_SCAN, false);
        setContentView(R.layout.activity_next_steps);
        // The row id is first mapped to a local contact id, and that id is what CBData.getContact
        // looks up.
        String contactLocalId = CBData.getInstance().getContactID(contactRowID);
        contactBean = CBData.getContact(contactLocalId);

        ImageButton doneButton = (ImageButton) findViewById(R.id.custom_done_button);
        TextView doneText =(TextView) findViewById(R.id.custom_title_text);
        doneText.setTypeface(CBFont.TYPEFACE.museoSans500());
        doneButton.setOnClickListener(this);
        doneText.setOnClickListener(this);

        final TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
        txtTitle.setTypeface(CBFont.TYPEFACE.museoSans500());
        final TextView txtMsg= (TextView)findViewById(R.id.txtMessage);
        txtMsg.setTypeface(CBFont.TYPEFACE.museoSans500());

        findViewById(R.id.add_contact).setOnClickListener(this);
        final TextView txtAddContact = (TextView)findViewById(R.id.txtAddNew);
        txtAddContact.setTypeface(CBFont.TYPEFACE.museoSans300());

        findViewById(R.id.scan_contact).setOnClickListener(this);
        final TextView txtScanContact = (TextView)findViewById(R.id.txtScanNew);
        txtScanContact.setTypeface(CBFont.TYPEFACE.museoSans300());

        findViewById(R.id.view_contact).setOnClickListener(this);
        final TextView txtViewContact = (TextView)findViewById(R.id.txtContact);
        txtViewContact.setTypeface(CBFont.TYPEFACE.museoSans300());

        findViewById(R.id.quick_intro).setOnClickListener(this);
        final TextView txtQuickIntro = (TextView)findViewById(R.id.txtQuickIntro);
        txtQuickIntro.setTypeface(CBFont.TYPEFACE.museoSans300());

        findViewById(R.id.share_contact).setOnClickListener(this);
        final TextView txtShareContact = (TextView)findViewById(R.id.txtShareContact);
        txtShareContact.setTypeface(CBFont.TYPEFACE.museoSans300());

        // Business card scanned: hide Add Contact, show Scan Contact instead
        if (isBusinessCard) {
            findViewById(R.id.add_contact).setVisibility(View.GONE);
            findViewById(R.id.scan_contact).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the first stored email is used; when the list is null or empty, or CBUtil.isEmpty
     * reports that address empty, a dialog is shown instead of a mail app.
     */
    private void quickIntro() {
        String email = "";
        if (contactBean.emails != null && contactBean.emails.size() > 0) {
            email = contactBean.emails.get(0).value;
        }

        if (CBUtil.isEmpty(email)) {
            noEmailFound();
            return;
        }

        // The quick_intro_body string is a format pattern filled with the contact's first name.
        String message = String.format(getString(R.string.quick_intro_body), contactBean.firstName);
        // Subject and body are percent-encoded with Uri.encode so spaces and line breaks survive
        // in the mailto query; ACTION_SENDTO with a mailto URI offers only apps that handle email.
        Uri uri = Uri.parse("mailto:" + email + "?subject=" + Uri.encode(getString(R.string.quich_intro_subject)) + "&body=" + Uri.encode(message));
        Intent it = new Intent(Intent.ACTION_SENDTO);
        it.setData(uri);
        startActivity(Intent.createChooser(it, "Send email"));
    }

    /**
     * Opens the detail screen for the same row id with HIDE_MENU set to true; unlike addAnother
     * and scanAnother, this screen stays on the back stack.
     */
    private void showContact() {
        Intent intent = new Intent(this, ContactDetailActivity.class);
        intent.putExtra("CONTACT_ID", contactRowID);
        intent.putExtra("HIDE_MENU", true);
        startActivity(intent);
    }

    private void addAnother() {
        Intent intent = new Intent(this, ContactAddActivity.class);
        startActivity(intent);
        // finish() removes this screen, so Back from the add screen does not return here.
        finish();
    }

    private void scanAnother() {
        Intent intent = new Intent(this, CBCardScanActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The OK listener does nothing because AlertDialog dismisses itself when a button is pressed,
     * so OK only closes the dialog.
     */
    private void noEmailFound() {
        CharSequence message= CBFont.getMuseo300Font(R.string.error_no_email_found);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        CharSequence okLabel = CBFont.getMuseo300Font(R.string.ok);
        AlertDialog dialog = new AlertDialog.Builder(this).setPositiveButton(okLabel, listener).setMessage(message).create();
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        // The done button and the title text share one action, each other id maps to one helper,
        // and unknown ids are ignored.
        switch (view.getId()) {
            case R.id.custom_done_button:
            case R.id.custom_title_text:
                // Introduce fromScanned and launch MyContacts Activity
                Intent intent = new Intent(ContactNextStepsActivity.this,
                        MyContactsActivity.class);
                intent.putExtra("fromScanned", true);
                intent.putExtra(BUSINESS_CARD_SCAN, isBusinessCard);
                // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing
                // MyContactsActivity in the task; finish() closes this screen in either case.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.add_contact:
                addAnother();
                break;
            case R.id.scan_contact:
                scanAnother();
                break;
            case R.id.view_contact:
                showContact();
                break;
            case R.id.quick_intro:
                quickIntro();
                break;
            case R.id.share_contact:
                exportVcard();
                break;
            default:
                break;
        }
    }

    /***
     * This function will generate V-Card file using EZVCard library and share it through the system chooser.
     */
    private void exportVcard() {
        // Nothing is shared when no contact was loaded.
        if (contactBean == null) {
            return;
        }
        VCard vcard = new VCard();

        // Structured Name
        StructuredName sn = new StructuredName();
        // Family name, given name and prefix are set only when non-null, so a missing part is left
        // out of the name.
        if (contactBean.lastName != null) {
            sn.setFamily(contactBean.lastName);

        }
        if (contactBean.firstName != null) {
            sn.setGiven(contactBean.firstName);
        }
        if (contactBean.prefix != null) {
            sn.getPrefixes().add(contactBean.prefix);
        }

        vcard.setStructuredName(sn);
        // Phone Numbers
        if (contactBean.phones != null) {
            for (CBPhoneBean phoneBean : contactBean.phones) {
                // Phones with a null or empty number are skipped.
                if (phoneBean.value != null && !phoneBean.value.isEmpty()) {
                    TelephoneType phoneType;
                    // Types are compared in lowercase: work and home map directly, mobile and cell
                    // both become CELL, and anything else, such as fax, falls back to VOICE.
                    if (phoneBean.type.toLowerCase().equals("work")) {
                        phoneType = TelephoneType.WORK;
                    } else if (phoneBean.type.toLowerCase().equals("home")) {
                        phoneType = TelephoneType.HOME;
                    } else if (phoneBean.type.toLowerCase().equals("mobile")) {
                        phoneType = TelephoneType.CELL;
                    } else if (phoneBean.type.toLowerCase().equals("cell")) {
                        phoneType = TelephoneType.CELL;
                    } else {
                        phoneType = TelephoneType.VOICE;
                    }
                    vcard.addTelephoneNumber(phoneBean.value, phoneType);
                }
            }
        }

        // Email
        if (contactBean.emails != null) {
            for (CBEmailBean emailBean : contactBean.emails) {
                if (emailBean.value != null && !emailBean.value.isEmpty()) {
                    EmailType emailType ;
                    // Only home maps to HOME; every other email type, including other or an empty
                    // string, is exported as WORK.
                    if(emailBean.type.toLowerCase().equals("home")) {
                        emailType = EmailType.HOME;
                    }else {
                        emailType = EmailType.WORK;
                    }
                    vcard.addEmail(emailBean.value, emailType);
                }
            }
        }

        // URL
        if (contactBean.urls != null) {
            for (CBUrlBean urlBean : contactBean.urls) {
                if (urlBean.value != null && !urlBean.value.isEmpty()) {
                    vcard.addUrl(urlBean.value);
                }
            }
        }

        // Address
        if (contactBean.addresses != null) {
            for (CBAddressBean addressBean : contactBean.addresses) {
                // Null entries in the address list are skipped.
                if (addressBean != null) {
                    Address address = new Address();
                    // address1 and address2 are joined with a comma only when both are non-empty:
                    // 1 Main St and Apt 4 give 1 Main St, Apt 4, while Apt 4 alone gives Apt 4,
                    // and with neither the street stays an empty string.
                    String streetAddress = "";
                    if (addressBean.address1 != null && !addressBean.address1.isEmpty()) {
                        streetAddress += addressBean.address1;
                    }
                    if (addressBean.address2 != null && !addressBean.address2.isEmpty()) {
                        if (!streetAddress.isEmpty()) {
                            streetAddress += ", ";
                        }

                        streetAddress += addressBean.address2;
                    }
                    address.setStreetAddress(streetAddress);
                    // City, region, postal code and country are copied only when non-null.
                    if (addressBean.city != null) {
                        address.setLocality(addressBean.city);
                    }
                    if (addressBean.stateOrProvince != null) {
                        address.setRegion(addressBean.stateOrProvince);
                    }
                    if (addressBean.postalCode != null) {
                        address.setPostalCode(addressBean.postalCode);
                    }
                    if (addressBean.countryName != null) {
                        address.setCountry(addressBean.countryName);
                    }
                    // Only work and home add a type parameter; any other type leaves the address
                    // untyped.
                    if (addressBean.type.toLowerCase().equals("work")) {
                        address.getTypes().add(AddressType.WORK);
                    } else if (addressBean.type.toLowerCase().equals("home")) {
                        address.getTypes().add(AddressType.HOME);
                    }

                    vcard.addAddress(address);
                }
            }
        }

        // IM
        if (contactBean.ims != null) {
            for (CBImBean imBean : contactBean.ims) {
                if (imBean.value != null && !imBean.value.isEmpty()) {
                    // A Google Talk type is renamed to GTalk on the contact's own bean. The type
                    // is then lowercased and used as the IMPP protocol, with the IM value as its
                    // handle, so Google Talk becomes gtalk.
                    if (imBean.type.equalsIgnoreCase("google talk")) {
                        imBean.type = "GTalk";
                    }
                    Impp impp = new Impp(imBean.type.toLowerCase(), imBean.value);
                    vcard.addImpp(impp);
                }
            }
        }

        // Birthday
        if (contactBean.profile != null &&
                contactBean.profile.birthDay > 0 &&
                contactBean.profile.birthMonth > 0) {
            // The birthday is written only when both day and month are positive. java.util.Date
            // takes years since 1900 and a zero-based month, so birthYear 1990, birthMonth 7,
            // birthDay 15 become Date(90, 6, 15), which is 15 July 1990.
            Birthday birthday = new Birthday(new Date(contactBean.profile.birthYear - 1900, contactBean.profile.birthMonth - 1, contactBean.profile.birthDay));
            vcard.setBirthday(birthday);
        }

        // Organization
        if (contactBean.jobs != null) {
            // getPrimaryJobIndex picks the job that supplies the organization; a negative index
            // means no organization is written.
            int index = CBUtil.getPrimaryJobIndex(contactBean.jobs);
            if (index >= 0) {
                vcard.setOrganization(contactBean.jobs.get(index).organization);
            }
        }

        // Serializes as vCard 4.0; prodId(false) leaves out the PRODID line that names the
        // generating library.
        String vCardStr = Ezvcard.write(vcard)
                .version(VCardVersion.V4_0)
                .prodId(false)
                .go();

        File vCardFile = getVCF(vCardStr);

        Uri uri;
        // getVCF returns null when storage or the folder is unavailable, and it returns a file
        // even when writing failed, so both conditions are checked before sharing.
        if(vCardFile == null || !vCardFile.exists()) {
            Toast.makeText(ContactNextStepsActivity.this, CBFont.getMuseo300Font("Error: unable to create file"), Toast.LENGTH_SHORT).show();
        } else {
            // Use a content URI on Android N and above.
            if (Build.VERSION.SDK_INT > 23) {
                // The authority must match a FileProvider declared for this app, or getUriForFile
                // throws.
                uri = FileProvider.getUriForFile(ContactNextStepsActivity.this, "com.fenratix.circleback.provider", vCardFile);
            } else {
                uri = Uri.parse("file://" + vCardFile.getAbsolutePath());
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The file is attached as EXTRA_STREAM with the text/vcard MIME type so receiving apps
            // can import it.
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("text/vcard");
            startActivity(Intent.createChooser(intent, "Share via"));
        }
        Log.d("log.circleback", "vCard:\n" + vCardStr);
    }

    /**
     * Writes content to cache/vcf under the app's external files directory, replacing any file of
     * the same name. The name joins first and last name with a hyphen only when both are
     * non-empty: Ann and Lee give Ann-Lee.vcf, and Ann with an empty last name gives Ann.vcf.
     */
    private File getVCF(String content) {
        String fileName = contactBean.firstName + (!(contactBean.firstName.equals("")) && !(contactBean.lastName.equals(""))?"-":"") + contactBean.lastName + ".vcf";
        // getExternalFilesDir returns null when shared storage is unavailable, and then no file is
        // made.
        File appPath = this.getExternalFilesDir(null);
        if (appPath == null) {
            return null;
        }
        File dir = new File(appPath.getAbsolutePath() + "/cache/vcf/");
        // mkdirs also creates any missing parent folders; if the folders cannot be created, null
        // is returned.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        File file = new File(dir.getAbsolutePath() + "/" + fileName);
        FileWriter fileweiter = null;
        try {
            // false opens the file for overwriting rather than appending.
            fileweiter = new FileWriter(file.getAbsolutePath(), false);
            BufferedWriter bw = new BufferedWriter(fileweiter);
            bw.write(content);
            // Closing the BufferedWriter flushes it and also closes fileweiter; the finally block
            // still closes fileweiter in case write threw first, and closing a writer that is
            // already closed has no effect.
            bw.close();
        } catch (Exception e) {
            // Write errors are only printed and the File is still returned, so the caller can
            // detect failure only through exists().
            e.printStackTrace();
        } finally {
            if (fileweiter != null) {
                try {
                    fileweiter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }
}

package com.fenratix.circleback;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenratix.circleback.bean.CBSocialProfileBean;
import com.fenratix.circleback.bean.contact.CBAddressBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBContactJobBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBImBean;
import com.fenratix.circleback.bean.contact.CBNoteBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.bean.contact.CBUrlBean;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBSuggestionData;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBCircleTransform;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read-only view of one contact from the local store, opened by its local row id. It shows a row
 * per phone, email, website, address, IM, social profile, birthday and note. The Edit action opens
 * ContactEditActivity (which also deletes and merges), and a suggestion badge opens the contact's
 * pending update card. The caller gets RESULT_OK once the contact may have changed.
 */
public class ContactDetailActivity extends CBActivity {

    /**
     * Local row id (CBData _id) of the contact, an int.
     */
    public static final String KEY_CONTACT_ID = "CONTACT_ID";
    /**
     * True hides the Edit action, for callers that show the contact only for reference.
     */
    public static final String KEY_HIDE_MENU = "HIDE_MENU";
    /**
     * Which missing-information list opened the contact ("Name" or "Email"), reported with the
     * edit event.
     */
    public static final String KEY_TRACKING_TYPE = "TRACKING_TYPE";

    private static final int REQUEST_EDIT = ContactEditActivity.CONTACT_EDIT_CODE;
    private static final int REQUEST_UPDATES = 3;

    private int contactLocalId;
    private boolean hideMenu;
    private String trackingType;
    private CBContactBean contactBean;

    private LinearLayout scrollContent;
    private LayoutInflater inflater;

    /**
     * A finished fetch may have changed or removed the contact, so it is read again.
     */
    private final BroadcastReceiver fetchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("broadcast_fetch_complete".equals(intent.getAction())) {
                reload();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contactLocalId = getIntent().getIntExtra(KEY_CONTACT_ID, -1);
        hideMenu = getIntent().getBooleanExtra(KEY_HIDE_MENU, false);
        trackingType = getIntent().getStringExtra(KEY_TRACKING_TYPE);

        // Nothing to show for an unknown or deleted contact.
        if (!loadContact()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_contact_detail);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(CBFont.forActionBar(R.string.title_activity_contact_detail));
        }

        // The crouton area is not used on this screen.
        findViewById(R.id.crouton).setVisibility(View.GONE);

        scrollContent = (LinearLayout) findViewById(R.id.scroll_content);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        showContact();

        LocalBroadcastManager.getInstance(this).registerReceiver(fetchReceiver,
                new IntentFilter("broadcast_fetch_complete"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fetchReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (hideMenu) {
            return false;
        }
        // The same single Edit action the backup settings screen reuses.
        getMenuInflater().inflate(R.menu.menu_contact_saver_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionEdit) {
            editContact();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_EDIT) {
            // Saved or deleted: the caller reloads its list either way.
            setResult(RESULT_OK);
            reload();
        } else if (requestCode == REQUEST_UPDATES) {
            // After accepting or rejecting, the update card opens a fresh detail screen for this
            // contact, or the editor after "accept and edit", so this one is stale.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Reads the contact for contactLocalId. Returns false when no row has that id.
     */
    private boolean loadContact() {
        String cbId = contactLocalId < 0 ? null : CBData.getInstance().getContactID(contactLocalId);
        if (cbId == null) {
            contactBean = null;
            return false;
        }
        contactBean = CBData.getContact(contactLocalId);
        return true;
    }

    /**
     * Reads the contact again and redraws it, or closes the screen with RESULT_OK when it is gone.
     */
    private void reload() {
        if (!loadContact()) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        showContact();
    }

    private void editContact() {
        JSONObject params = new JSONObject();
        try {
            params.put("type", "edit");
            params.put("count", 1);
            params.put("view", "Detail");
            if (!CBUtil.isEmpty(trackingType)) {
                params.put("missing", trackingType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CBAnalytics.getInstance().addMixpanelWithParam("contact action", params);

        Intent intent = new Intent(this, ContactEditActivity.class);
        intent.putExtra(ContactEditActivity.KEY_CONTACT_ID, contactLocalId);
        startActivityForResult(intent, REQUEST_EDIT);
    }

    private void openUpdates() {
        Intent intent = new Intent(this, SIQUpdateCardActivity.class);
        intent.putExtra("index", contactBean.contactId);
        // The update card passes the flag on to the detail screen it opens afterwards.
        intent.putExtra(KEY_HIDE_MENU, hideMenu);
        startActivityForResult(intent, REQUEST_UPDATES);
    }

    /**
     * Builds the header and the detail rows. Rows added by an earlier call are removed first; the
     * header block stays as the first child of the scroll content.
     */
    private void showContact() {
        while (scrollContent.getChildCount() > 1) {
            scrollContent.removeViewAt(scrollContent.getChildCount() - 1);
        }

        showHeader();

        View contactInfoHeader = addHeader(getString(R.string.contact_info));
        int rowsBefore = scrollContent.getChildCount();
        boolean sectionAdded = false;

        // Phone numbers
        if (contactBean.phones != null) {
            for (CBPhoneBean phone : contactBean.phones) {
                if (phone != null && !CBUtil.isEmpty(phone.value)) {
                    addPhoneRow(phone);
                    sectionAdded = true;
                }
            }
        }

        // Email addresses
        if (contactBean.emails != null) {
            boolean divided = !sectionAdded;
            for (final CBEmailBean email : contactBean.emails) {
                if (email != null && !CBUtil.isEmpty(email.value)) {
                    if (!divided) {
                        addDivider();
                        divided = true;
                    }
                    final String address = email.value;
                    addGenericRow(email.type, address, R.drawable.ic_action_email, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
                            startActivity(Intent.createChooser(emailIntent, "Send Email"));
                        }
                    });
                    sectionAdded = true;
                }
            }
        }

        // Websites
        if (contactBean.urls != null) {
            boolean divided = !sectionAdded;
            for (CBUrlBean url : contactBean.urls) {
                if (url != null && !CBUtil.isEmpty(url.value)) {
                    if (!divided) {
                        addDivider();
                        divided = true;
                    }
                    final String address = url.value;
                    addGenericRow(url.type, address, R.drawable.ic_action_url, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openWebAddress(address, "http://");
                        }
                    });
                    sectionAdded = true;
                }
            }
        }

        // Mailing addresses
        if (contactBean.addresses != null) {
            boolean divided = !sectionAdded;
            for (CBAddressBean address : contactBean.addresses) {
                if (address == null) {
                    continue;
                }
                final String text = formatAddress(address);
                if (text.isEmpty()) {
                    continue;
                }
                if (!divided) {
                    addDivider();
                    divided = true;
                }
                View row = addGenericRow(address.type, text, R.drawable.ic_action_address, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:0,0?q=%s", URLEncoder.encode(text))));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(ContactDetailActivity.this, CBFont.getMuseo300Font(R.string.no_activity_found), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                TextView value = (TextView) row.findViewById(R.id.valueText);
                value.setSingleLine(false);
                value.setLines(text.split("\n").length);
                sectionAdded = true;
            }
        }

        // Instant messaging
        if (contactBean.ims != null) {
            boolean divided = !sectionAdded;
            for (CBImBean im : contactBean.ims) {
                if (im != null && !CBUtil.isEmpty(im.value)) {
                    if (!divided) {
                        addDivider();
                        divided = true;
                    }
                    View row = addGenericRow(im.type, im.value, 0, null);
                    row.setClickable(false);
                    sectionAdded = true;
                }
            }
        }

        // With no contact info at all, the section header goes too.
        if (scrollContent.getChildCount() == rowsBefore) {
            scrollContent.removeView(contactInfoHeader);
        }

        // Social profiles
        if (contactBean.socialProfiles != null) {
            boolean headerAdded = false;
            for (CBSocialProfileBean profile : contactBean.socialProfiles) {
                if (profile != null && !CBUtil.isEmpty(profile.url)) {
                    if (!headerAdded) {
                        addHeader(getString(R.string.social_media));
                        headerAdded = true;
                    }
                    addSocialRow(profile);
                }
            }
        }

        // Birthday
        if (contactBean.profile != null && contactBean.profile.birthDay > 0 && contactBean.profile.birthMonth > 0) {
            addHeader(getString(R.string.personal_info));
            // Only month and day are shown; the year matters just for February 29.
            Date birthday = new Date(contactBean.profile.birthYear - 1900, contactBean.profile.birthMonth - 1, contactBean.profile.birthDay);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d", Locale.US);
            View row = addGenericRow("Birthday", dateFormat.format(birthday), 0, null);
            row.setClickable(false);
        }

        // Notes
        if (contactBean.notes != null) {
            boolean headerAdded = false;
            for (CBNoteBean note : contactBean.notes) {
                if (note != null && !CBUtil.isEmpty(note.value)) {
                    if (!headerAdded) {
                        addHeader(getString(R.string.notes_caps));
                        headerAdded = true;
                    }
                    ViewGroup row = (ViewGroup) inflater.inflate(R.layout.row_contact_details_notes, scrollContent, false);
                    TextView value = (TextView) row.findViewById(R.id.valueText);
                    value.setTypeface(CBFont.TYPEFACE.museoSans300());
                    value.setText(note.value);
                    scrollContent.addView(row);
                }
            }
        }

        // A transparent closing divider only adds space after the last row.
        View divider = addDivider();
        divider.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
    }

    /**
     * Fills the header block: initials, photo, name, primary job and the suggestion badge.
     */
    private void showHeader() {
        RelativeLayout details = (RelativeLayout) scrollContent.findViewById(R.id.contact_details);

        String firstName = contactBean.firstName == null ? "" : contactBean.firstName.trim();
        String lastName = contactBean.lastName == null ? "" : contactBean.lastName.trim();

        String initials = "";
        if (!firstName.isEmpty()) {
            initials += firstName.substring(0, 1).toUpperCase();
        }
        if (!lastName.isEmpty()) {
            initials += lastName.substring(0, 1).toUpperCase();
        }
        TextView avatarText = (TextView) details.findViewById(R.id.avatar_text);
        avatarText.setTypeface(CBFont.TYPEFACE.museoSans300());
        avatarText.setText(initials);

        String jobTitle = null;
        String organization = null;
        int jobIndex = CBUtil.getPrimaryJobIndex(contactBean.jobs);
        if (jobIndex >= 0 && contactBean.jobs.get(jobIndex) != null) {
            CBContactJobBean job = contactBean.jobs.get(jobIndex);
            jobTitle = job.title;
            organization = job.organization;
        }

        TextView title = (TextView) details.findViewById(R.id.title);
        title.setTypeface(CBFont.TYPEFACE.museoSans300());
        String name = (firstName + " " + lastName).trim();
        // A contact with only a company is shown under the company name.
        if (name.isEmpty() && !CBUtil.isEmpty(organization)) {
            name = organization;
            organization = null;
        }
        title.setText(name);

        // With a job title, the title takes the first subtitle and the organization the second.
        TextView subtitle = (TextView) details.findViewById(R.id.subtitle);
        TextView subtitle2 = (TextView) details.findViewById(R.id.subtitle2);
        subtitle.setTypeface(CBFont.TYPEFACE.museoSans500());
        subtitle2.setTypeface(CBFont.TYPEFACE.museoSans500());
        if (!CBUtil.isEmpty(jobTitle)) {
            subtitle.setText(jobTitle);
            subtitle2.setText(CBUtil.isEmpty(organization) ? "" : organization);
        } else {
            subtitle.setText(CBUtil.isEmpty(organization) ? "" : organization);
            subtitle2.setText("");
        }
        subtitle.setVisibility(subtitle.getText().length() == 0 ? View.GONE : View.VISIBLE);
        subtitle2.setVisibility(subtitle2.getText().length() == 0 ? View.GONE : View.VISIBLE);

        ImageView photo = (ImageView) details.findViewById(R.id.photo);
        String photoUrl = CBData.getInstance().getContactPhotoUrl(contactLocalId);
        if (!CBUtil.isEmpty(photoUrl)) {
            Picasso.get()
                    .load(photoUrl)
                    .resize(CBUtil.convertDpToPixels(44, this), CBUtil.convertDpToPixels(44, this))
                    .centerCrop()
                    .transform(new CBCircleTransform())
                    .into(photo);
        } else {
            photo.setImageDrawable(null);
        }

        // Pending updates for this contact are offered through the suggestion badge.
        View suggestion = details.findViewById(R.id.suggestion);
        View badge = details.findViewById(R.id.suggestion_badge);
        TextView badgeText = (TextView) details.findViewById(R.id.suggestion_badge_text);
        int suggestions = CBSuggestionData.getSuggestionsCount(contactLocalId);
        if (suggestions > 0 && CBSuggestionData.getSuggestion(contactBean.contactId) != null) {
            View.OnClickListener openUpdates = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUpdates();
                }
            };
            badgeText.setTypeface(CBFont.TYPEFACE.museoSans500());
            badgeText.setText(String.valueOf(suggestions));
            suggestion.setVisibility(View.VISIBLE);
            badge.setVisibility(View.VISIBLE);
            badgeText.setVisibility(View.VISIBLE);
            suggestion.setOnClickListener(openUpdates);
            badge.setOnClickListener(openUpdates);
            badgeText.setOnClickListener(openUpdates);
        } else {
            // INVISIBLE keeps the space the name column is laid out against.
            suggestion.setVisibility(View.INVISIBLE);
            badge.setVisibility(View.INVISIBLE);
            badgeText.setVisibility(View.INVISIBLE);
            suggestion.setOnClickListener(null);
            badge.setOnClickListener(null);
            badgeText.setOnClickListener(null);
        }
    }

    private View addHeader(String text) {
        ViewGroup row = (ViewGroup) inflater.inflate(R.layout.row_contact_details_header, scrollContent, false);
        TextView header = (TextView) row.findViewById(R.id.header);
        header.setTypeface(CBFont.TYPEFACE.museoSans700());
        header.setText(text);
        scrollContent.addView(row);
        return row;
    }

    private View addDivider() {
        View divider = inflater.inflate(R.layout.row_contact_details_divider, scrollContent, false);
        scrollContent.addView(divider);
        return divider;
    }

    private void addPhoneRow(CBPhoneBean phone) {
        ViewGroup row = (ViewGroup) inflater.inflate(R.layout.row_contact_details_phone, scrollContent, false);

        TextView type = (TextView) row.findViewById(R.id.typeText);
        type.setTypeface(CBFont.TYPEFACE.museoSans500());
        type.setText(upper(phone.type));

        TextView value = (TextView) row.findViewById(R.id.phoneText);
        value.setTypeface(CBFont.TYPEFACE.museoSans300());
        value.setText(CBUtil.format(phone.value));

        final String number = phone.value;
        // ACTION_DIAL fills in the dialer without placing the call.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
            }
        });

        ImageButton sms = (ImageButton) row.findViewById(R.id.smsIcon);
        sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null)));
            }
        });

        scrollContent.addView(row);
    }

    /**
     * Adds a type/value row. iconRes 0 keeps the layout's icon.
     */
    private View addGenericRow(String typeText, String valueText, int iconRes, View.OnClickListener listener) {
        ViewGroup row = (ViewGroup) inflater.inflate(R.layout.row_contact_details_generic, scrollContent, false);

        TextView type = (TextView) row.findViewById(R.id.typeText);
        type.setTypeface(CBFont.TYPEFACE.museoSans500());
        type.setText(upper(typeText));

        TextView value = (TextView) row.findViewById(R.id.valueText);
        value.setTypeface(CBFont.TYPEFACE.museoSans300());
        value.setText(valueText);

        ImageView icon = (ImageView) row.findViewById(R.id.button);
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
        } else {
            icon.setVisibility(View.INVISIBLE);
        }

        if (listener != null) {
            row.setOnClickListener(listener);
        }

        scrollContent.addView(row);
        return row;
    }

    private void addSocialRow(CBSocialProfileBean profile) {
        ViewGroup row = (ViewGroup) inflater.inflate(R.layout.row_contact_details_social, scrollContent, false);

        String profileType = profile.profileType == null ? "" : profile.profileType;

        TextView type = (TextView) row.findViewById(R.id.typeText);
        type.setTypeface(CBFont.TYPEFACE.museoSans500());
        type.setText(upper(profileType));

        TextView value = (TextView) row.findViewById(R.id.valueText);
        value.setTypeface(CBFont.TYPEFACE.museoSans300());
        value.setText(profile.url);

        // Other networks keep the layout's icon.
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        if (profileType.equalsIgnoreCase("twitter")) {
            icon.setImageResource(R.drawable.contactdetailsocial_twitter);
        } else if (profileType.equalsIgnoreCase("facebook")) {
            icon.setImageResource(R.drawable.contactdetailsocial_facebook);
        } else if (profileType.equalsIgnoreCase("linkedin")) {
            icon.setImageResource(R.drawable.contactdetailsocial_linkedin);
        }

        final String url = profile.url;
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Profile links without a scheme get https.
                openWebAddress(url, "https://");
            }
        });

        scrollContent.addView(row);
    }

    private void openWebAddress(String address, String defaultScheme) {
        String asWebAddress = address;
        if (!asWebAddress.contains("://")) {
            asWebAddress = defaultScheme + asWebAddress;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(asWebAddress));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, CBFont.getMuseo300Font(R.string.no_activity_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Street lines, then "City, State Postal", then the country, one per line; empty parts are
     * left out. For example "1 Main St\nSpringfield, IL 62701\nUSA".
     */
    private static String formatAddress(CBAddressBean address) {
        StringBuilder text = new StringBuilder();
        appendLine(text, address.address1);
        appendLine(text, address.address2);

        String cityLine = "";
        if (!CBUtil.isEmpty(address.city)) {
            cityLine += address.city;
        }
        String statePostal = ((CBUtil.isEmpty(address.stateOrProvince) ? "" : address.stateOrProvince) + " "
                + (CBUtil.isEmpty(address.postalCode) ? "" : address.postalCode)).trim();
        if (!statePostal.isEmpty()) {
            cityLine += (cityLine.isEmpty() ? "" : ", ") + statePostal;
        }
        appendLine(text, cityLine);
        appendLine(text, address.countryName);
        return text.toString();
    }

    private static void appendLine(StringBuilder text, String line) {
        if (CBUtil.isEmpty(line) || line.trim().isEmpty()) {
            return;
        }
        if (text.length() > 0) {
            text.append("\n");
        }
        text.append(line.trim());
    }

    private static String upper(String text) {
        return text == null ? "" : text.toUpperCase();
    }
}

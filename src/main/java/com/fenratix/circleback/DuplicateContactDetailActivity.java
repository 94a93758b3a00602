/*
 * Builds a read-only detail screen for one contact that the caller passes in as JSON under
 * KEY_CONTACT_JSON. onCreate parses the JSON with Gson, fills the header block (initials, name,
 * job lines, round photo), then appends rows to the scroll_content container in a fixed order:
 * contact info header, phones, emails, URLs, addresses, IMs, social profiles, birthday, notes and
 * a closing spacer. The local counter indexCount mirrors the container's child count, so each
 * newly inflated row can be fetched with getChildAt. Tapping a row starts a dial, SMS, email,
 * browser or map intent; IM, birthday and note rows have no click action.
 */
package com.fenratix.circleback;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenratix.circleback.bean.CBSocialProfileBean;
import com.fenratix.circleback.bean.CBUnmergedContactBean;
import com.fenratix.circleback.bean.contact.CBAddressBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBImBean;
import com.fenratix.circleback.bean.contact.CBNoteBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.bean.contact.CBUrlBean;
import com.fenratix.circleback.util.CBCircleTransform;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * All work happens once in onCreate; the activity keeps no fields, and the inflated views and
 * their click listeners hold everything the screen needs.
 */
public class DuplicateContactDetailActivity extends CBActivity {
    /**
     * Intent extra key under which the caller must store the contact as JSON whose shape matches
     * CBUnmergedContactBean.
     */
    public static final String KEY_CONTACT_JSON = "CONTACT_JSON";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before either early return, so a missing extra or a null parse
        // result leaves the bare layout on screen rather than an empty window.
        setContentView(R.layout.activity_contact_detail);

        String contactJSON = getIntent().getStringExtra(KEY_CONTACT_JSON);

        if (contactJSON == null)
            return;

        // Gson fills the bean by field name; malformed JSON makes fromJson throw
        // JsonSyntaxException, which nothing here catches.
        final CBUnmergedContactBean contact = new Gson().fromJson(contactJSON, CBUnmergedContactBean.class);

        if (contact==null)
            return;

        // Set the action bar title
        if (getActionBar()!=null)
            getActionBar().setTitle(CBFont.forActionBar(R.string.title_activity_contact_detail));

        // Every row below is appended to this vertical container, whose first child (index 0) is
        // the contact_details header block.
        LinearLayout scrollContent = findViewById(R.id.scroll_content);
        RelativeLayout detailLayout = (RelativeLayout) scrollContent.findViewById(R.id.contact_details);

        TextView avatarText = (TextView)detailLayout.findViewById(R.id.avatar_text);

        // Set up contact detail header and the avatar character text
        String initials = "";
        // Initials are the upper-cased first letters of the first and last names. For example,
        // "ada" and "lovelace" give "AL", and a contact with only a last name "smith" gives "S".
        if (!CBUtil.isEmpty(contact.contact.firstName)) {
            initials += contact.contact.firstName.substring(0,1).toUpperCase();
        }
        if (!CBUtil.isEmpty(contact.contact.lastName)) {
            initials += contact.contact.lastName.substring(0,1).toUpperCase();
        }
        avatarText.setTypeface(CBFont.TYPEFACE.museoSans300());
        avatarText.setText(initials);

        TextView title = (TextView)detailLayout.findViewById(R.id.title);
        title.setTypeface(CBFont.TYPEFACE.museoSans300());
        // The space is added only when both names are present. For example, "Ada" with no last
        // name gives "Ada", and "Ada" with "Lovelace" gives "Ada Lovelace".
        title.setText((CBUtil.isEmpty(contact.contact.firstName)?"":contact.contact.firstName) +
                (!CBUtil.isEmpty(contact.contact.firstName) && (!CBUtil.isEmpty(contact.contact.lastName))?" ":"") +
                (CBUtil.isEmpty(contact.contact.lastName)?"":contact.contact.lastName));

        // A negative index means there is no primary job. The check below also needs the list
        // itself and the chosen entry to be non-null before either is used.
        int primaryJobindex = CBUtil.getPrimaryJobIndex(contact.contact.jobs);

        if (contact.contact.jobs != null && primaryJobindex >= 0 && contact.contact.jobs.get(primaryJobindex) != null) {
            TextView subtitle = (TextView)detailLayout.findViewById(R.id.subtitle);
            subtitle.setTypeface(CBFont.TYPEFACE.museoSans500());

            // With a non-empty job title, the title goes in subtitle and the organization moves
            // down to subtitle2. Without a title, the organization takes subtitle and subtitle2
            // stays empty. For example, title "CTO" at "Acme" fills both lines, while just "Acme"
            // fills only the first.
            if (contact.contact.jobs.get(primaryJobindex).title != null && !contact.contact.jobs.get(primaryJobindex).title.isEmpty()) {
                subtitle.setText(contact.contact.jobs.get(primaryJobindex).title);
                subtitle = (TextView)detailLayout.findViewById(R.id.subtitle2);
                subtitle.setTypeface(CBFont.TYPEFACE.museoSans500());
            }

            subtitle.setText(contact.contact.jobs.get(primaryJobindex).organization);
        }

        TextView subtitle = (TextView)detailLayout.findViewById(R.id.subtitle);
        // Any subtitle left without text is removed from its parent, not hidden, so it takes no
        // space. This covers the no-job case as well.
        if (subtitle.getText().length() == 0) {
            ViewGroup viewGroup = (ViewGroup)subtitle.getParent();
            viewGroup.removeView(subtitle);
            viewGroup.requestLayout();
        }

        subtitle = (TextView)detailLayout.findViewById(R.id.subtitle2);
        if (subtitle.getText().length() == 0) {
            ViewGroup viewGroup = (ViewGroup)subtitle.getParent();
            viewGroup.removeView(subtitle);
            viewGroup.requestLayout();
        }

        // Load the image (if available) from the accessUrl passed in, into the photo ImageView
        if (contact.contactImages != null && contact.contactImages.size() > 0) {
            // Only the first image is shown
            String accessUrl = contact.contactImages.get(0).accessUrl;

            // The photo is resized to a 44dp square in pixels for this display, center-cropped and
            // then cut into a circle before it goes into the photo view.
            if (!CBUtil.isEmpty(accessUrl)) {
                Picasso.get()
                        .load(accessUrl)
                        .resize(CBUtil.convertDpToPixels(44,this), CBUtil.convertDpToPixels(44,this))
                        .centerCrop()
                        .transform(new CBCircleTransform())
                        .into((ImageView)findViewById(R.id.photo));
            }
        }

        // INVISIBLE hides the suggestion views but keeps their space, so the header layout keeps
        // its size.
        detailLayout.findViewById(R.id.suggestion_badge_text).setVisibility(View.INVISIBLE);
        detailLayout.findViewById(R.id.suggestion_badge).setVisibility(View.INVISIBLE);
        detailLayout.findViewById(R.id.suggestion).setVisibility(View.INVISIBLE);

        // Hide the crouton
        findViewById(R.id.crouton).setVisibility(View.GONE);

        // Each inflate call below passes scrollContent as root, so the new row is attached
        // immediately and the call returns scrollContent itself, not the row.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // The contact details block is the first child, followed by the contact info header
        int indexCount = 1;

        // findViewById on the returned container finds the first header in it. That is safe only
        // here, where this is the only header so far. Later headers are reached by index instead.
        TextView contactHeader = (TextView) (inflater.inflate(R.layout.row_contact_details_header, scrollContent).findViewById(R.id.header));
        contactHeader.setTypeface(CBFont.TYPEFACE.museoSans700());
        contactHeader.setText(getApplicationContext().getResources().getString(R.string.contact_info));
        // indexCount is now 2: the details block at 0 and this header at 1, which is the index the
        // next row will get.
        indexCount++;

        // Set to true after a row is added in the phone, email, URL or address sections, and
        // cleared once a divider is inserted, so at most one divider sits between sections.
        boolean dividerNeeded = false;
        // Despite its name, true here means no info row has been added yet. The phone, email, URL
        // and address loops set it to false once they add a row.
        boolean anyInfoPresent = true;

        // Insert the phone numbers into the view
        if (contact.contact.phones != null) {
            for (final CBPhoneBean phone : contact.contact.phones) {
                if (phone.value != null && !phone.value.isEmpty()) {
                    // Because inflate returns the container, getChildAt(indexCount) picks the row
                    // just appended. For example, the first phone becomes child 2 while indexCount
                    // is 2. If indexCount drifts from the real child count, later rows would be
                    // read from the wrong child.
                    ViewGroup phoneLayout = (ViewGroup)(((ViewGroup)inflater.inflate(R.layout.row_contact_details_phone, scrollContent)).getChildAt(indexCount));

                    TextView type = (TextView) phoneLayout.findViewById(R.id.typeText);
                    type.setTypeface(CBFont.TYPEFACE.museoSans500());
                    // The type label is shown upper-cased, e.g. "mobile" becomes "MOBILE".
                    type.setText(phone.type.toUpperCase());
                    TextView value = (TextView) phoneLayout.findViewById(R.id.phoneText);
                    value.setTypeface(CBFont.TYPEFACE.museoSans300());

                    // The formatted string is used only for display. The dial and SMS intents
                    // below get the raw phone.value captured in number.
                    String formattedPhone = CBUtil.format(phone.value);
                    value.setText(formattedPhone);

                    final String number = phone.value;
                    phoneLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_DIAL opens the dialer with the number filled in and leaves
                            // placing the call to the user.
                            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
                            startActivity(callIntent);
                        }
                    });

                    ImageButton smsImageButton = (ImageButton) phoneLayout.findViewById(R.id.smsIcon);

                    smsImageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The sms scheme opens a messaging app addressed to the same raw
                            // number. This handler is on the icon, separate from the row's dial
                            // handler.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms",number,null));
                            startActivity(intent);
                        }
                    });

                    indexCount++;
                    anyInfoPresent = false;

                    dividerNeeded = true;
                }
            }
        }

        // Insert the email addresses into the view
        if (contact.contact.emails != null) {
            // A divider is added only when an earlier section added a row and no divider has
            // followed it yet. For example, one phone row leaves anyInfoPresent false and
            // dividerNeeded true, so a divider goes before the emails; with no phones both flags
            // stay at their initial values and none is added. The single & gives the same result
            // as && here.
            if (!anyInfoPresent & dividerNeeded) {
                inflater.inflate(R.layout.row_contact_details_divider, scrollContent);
                dividerNeeded = false;
                indexCount++;
            }

            for (final CBEmailBean email : contact.contact.emails) {
                if (email.value != null && !email.value.isEmpty()) {
                    // Email, URL, address, IM and birthday rows share the generic row layout. Only
                    // the icon and the click handler differ.
                    ViewGroup emailLayout = (ViewGroup)(((ViewGroup)inflater.inflate(R.layout.row_contact_details_generic, scrollContent)).getChildAt(indexCount));

                    TextView type = (TextView) emailLayout.findViewById(R.id.typeText);
                    type.setTypeface(CBFont.TYPEFACE.museoSans500());
                    type.setText(email.type.toUpperCase());
                    TextView value = (TextView) emailLayout.findViewById(R.id.valueText);
                    value.setTypeface(CBFont.TYPEFACE.museoSans300());
                    value.setText(email.value);
                    final ImageView emailImageView = (ImageView) emailLayout.findViewById(R.id.button);
                    emailImageView.setImageResource(R.drawable.ic_action_email);

                    final String emailAddress = email.value;
                    emailLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_SENDTO with a mailto URI targets email apps only, and the
                            // chooser lets the user pick one each time.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
                            startActivity(Intent.createChooser(emailIntent, "Send Email"));
                        }
                    });

                    indexCount++;
                    anyInfoPresent = false;
                    dividerNeeded = true;
                }
            }
        }

        // Insert the URLs into the view
        if (contact.contact.urls != null) {
            if (!anyInfoPresent & dividerNeeded) {
                inflater.inflate(R.layout.row_contact_details_divider, scrollContent);
                dividerNeeded = false;
                indexCount++;
            }

            for (CBUrlBean url : contact.contact.urls) {
                if (url.value != null && !url.value.isEmpty()) {
                    ViewGroup urlLayout = (ViewGroup)(((ViewGroup)inflater.inflate(R.layout.row_contact_details_generic, scrollContent)).getChildAt(indexCount));
                    TextView type = (TextView) urlLayout.findViewById(R.id.typeText);
                    type.setTypeface(CBFont.TYPEFACE.museoSans500());
                    type.setText(url.type.toUpperCase());
                    TextView value = (TextView) urlLayout.findViewById(R.id.valueText);
                    value.setTypeface(CBFont.TYPEFACE.museoSans300());
                    value.setText(url.value);

                    final ImageView urlImageView = (ImageView) urlLayout.findViewById(R.id.button);
                    urlImageView.setImageResource(R.drawable.ic_action_url);

                    final String address = url.value;
                    urlLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String asWebAddress = address;
                            if (!asWebAddress.contains("://")) {
                                asWebAddress = "http://" + asWebAddress;
                            }

                            final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(asWebAddress));

                            // resolveActivity returns null when no installed app handles the URI.
                            // A toast is shown in that case, so startActivity never runs without a
                            // handler.
                            if (i.resolveActivity(getPackageManager()) != null) {
                                startActivity(i);
                            } else {
                                Toast.makeText(DuplicateContactDetailActivity.this, CBFont.getMuseo300Font(R.string.no_activity_found), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    indexCount++;
                    anyInfoPresent = false;

                    dividerNeeded = true;
                }
            }
        }

        // Insert the mailing addresses into the view
        if (contact.contact.addresses != null) {
            if (!anyInfoPresent & dividerNeeded) {
                inflater.inflate(R.layout.row_contact_details_divider, scrollContent);
                dividerNeeded = false;
                indexCount++;
            }

            for (CBAddressBean address : contact.contact.addresses) {
                // Each non-null address gets a row, even one whose fields are all empty.
                if (address != null) {
                    ViewGroup addressLayout = (ViewGroup)(((ViewGroup)inflater.inflate(R.layout.row_contact_details_generic, scrollContent)).getChildAt(indexCount));
                    TextView type = (TextView) addressLayout.findViewById(R.id.typeText);
                    type.setTypeface(CBFont.TYPEFACE.museoSans500());
                    type.setText(address.type.toUpperCase());

                    TextView value = (TextView) addressLayout.findViewById(R.id.valueText);
                    value.setTypeface(CBFont.TYPEFACE.museoSans300());
                    // The address is built one line at a time, and lines counts how many were
                    // added so the text view can be sized to match.
                    String strAddress = "";
                    int lines = 0;

                    if (address.address1 != null && !address.address1.isEmpty()) {
                        strAddress = strAddress + address.address1;
                        lines++;
                    }

                    if (address.address2 != null && !address.address2.isEmpty()) {
                        if (!strAddress.isEmpty())
                            strAddress = strAddress + "\n";
                        strAddress = strAddress + address.address2;
                        lines++;
                    }

                    String otherLine = "";

                    if (!CBUtil.isEmpty(address.city)) {
                        otherLine = otherLine + address.city;
                    }

                    // The comma follows the city only when a state or postal code comes after it.
                    // For example, "Springfield" with "IL" and "62701" gives "Springfield, IL
                    // 62701", and "Springfield" alone gives "Springfield".
                    if ((!CBUtil.isEmpty(address.stateOrProvince) || !CBUtil.isEmpty(address.postalCode)) && !CBUtil.isEmpty(address.city)) {
                        otherLine = otherLine + ", ";
                    }

                    if (!CBUtil.isEmpty(address.stateOrProvince)) {
                        // The state always carries a trailing space, so a state with no postal
                        // code leaves "Springfield, IL " with a space at the end.
                        otherLine = otherLine + address.stateOrProvince + " ";
                    }

                    if (!CBUtil.isEmpty(address.postalCode)) {
                        otherLine = otherLine + address.postalCode;
                    }

                    if (!otherLine.isEmpty()) {
                        if (!strAddress.isEmpty())
                            strAddress = strAddress + "\n";

                        strAddress = strAddress + otherLine;
                        lines++;
                    }

                    if (address.countryName != null && !address.countryName.isEmpty()) {
                        if (!strAddress.isEmpty())
                            strAddress = strAddress + "\n";

                        strAddress = strAddress + address.countryName;
                        lines++;
                    }

                    // setLines fixes the view's height to the counted lines. For example, street,
                    // city line and country give 3. setSingleLine(false) then lets the
                    // newline-joined text wrap onto those lines.
                    value.setLines(lines);
                    value.setSingleLine(false);
                    value.setText(strAddress);

                    // A geo URI with 0,0 plus a q parameter asks a maps app to search for the
                    // query text. The single-argument URLEncoder.encode uses the platform default
                    // charset and turns spaces into "+" and newlines into "%0A".
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:0,0?q=%s", URLEncoder.encode(strAddress))));

                    final ImageView imageView = (ImageView) addressLayout.findViewById(R.id.button);
                    imageView.setImageResource(R.drawable.ic_action_address);

                    addressLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(intent);
                        }
                    });

                    indexCount++;
                    anyInfoPresent = false;

                    dividerNeeded = true;
                }
            }
        }

        // Insert the IMs into the view
        if (contact.contact.ims != null) {
            if (!anyInfoPresent & dividerNeeded) {
                inflater.inflate(R.layout.row_contact_details_divider, scrollContent);
                dividerNeeded = false;
                indexCount++;
            }

            for (CBImBean im : contact.contact.ims) {
                // IM rows change neither divider flag, so their section never triggers a divider,
                // and they only advance indexCount.
                if (im.value != null && !im.value.isEmpty()) {
                    ViewGroup addressLayout = (ViewGroup)(((ViewGroup)inflater.inflate(R.layout.row_contact_details_generic, scrollContent)).getChildAt(indexCount));
                    TextView type = (TextView) addressLayout.findViewById(R.id.typeText);
                    type.setTypeface(CBFont.TYPEFACE.museoSans500());
                    type.setText(im.type.toUpperCase());
                    TextView value = (TextView) addressLayout.findViewById(R.id.valueText);
                    value.setTypeface(CBFont.TYPEFACE.museoSans300());
                    value.setText(im.value);

                    // Disable the click for the IMs
                    addressLayout.setClickable(false);

                    indexCount++;
                }
            }
        }

        // Insert the social network profiles into the view
        if (contact.contact.socialProfiles != null && contact.contact.socialProfiles.size() > 0) {
            // The header is fetched by index rather than findViewById on the container, which
            // would return the earlier contact info header.
            TextView profileHeader = (TextView)(((ViewGroup)((ViewGroup)inflater.inflate(R.layout.row_contact_details_header, scrollContent)).getChildAt(indexCount)).findViewById(R.id.header));
            profileHeader.setTypeface(CBFont.TYPEFACE.museoSans700());
            profileHeader.setText(CBFont.getMuseo700Font(R.string.social_media));
            indexCount++;

            for (CBSocialProfileBean socialProfile : contact.contact.socialProfiles) {
                if (socialProfile!=null && socialProfile.url != null && !socialProfile.url.isEmpty()) {
                    ViewGroup socialProfileLayout = (ViewGroup)(((ViewGroup)inflater.inflate(R.layout.row_contact_details_social, scrollContent)).getChildAt(indexCount));
                    TextView type = (TextView) socialProfileLayout.findViewById(R.id.typeText);
                    type.setTypeface(CBFont.TYPEFACE.museoSans500());
                    type.setText(socialProfile.profileType.toUpperCase());
                    TextView value = (TextView) socialProfileLayout.findViewById(R.id.valueText);
                    value.setTypeface(CBFont.TYPEFACE.museoSans300());
                    value.setText(socialProfile.url);
                    ImageView socialIcon = (ImageView) socialProfileLayout.findViewById(R.id.icon);

                    // The type is matched case-insensitively against three networks. Any other
                    // type keeps whatever icon the social row layout defines.
                    if (socialProfile.profileType.toLowerCase().equals("twitter")) {
                        socialIcon.setImageResource(R.drawable.contactdetailsocial_twitter);
                    } else if (socialProfile.profileType.toLowerCase().equals("facebook")) {
                        socialIcon.setImageResource(R.drawable.contactdetailsocial_facebook);
                    } else if (socialProfile.profileType.toLowerCase().equals("linkedin")) {
                        socialIcon.setImageResource(R.drawable.contactdetailsocial_linkedin);
                    }

                    final String url = socialProfile.url;
                    socialProfileLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String asWebAddress = url;
                            if (!asWebAddress.contains("://")) {
                                asWebAddress = "https://" + asWebAddress;
                            }

                            final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(asWebAddress));

                            if (i.resolveActivity(getPackageManager()) != null) {
                                startActivity(i);
                            } else {
                                Toast.makeText(DuplicateContactDetailActivity.this, CBFont.getMuseo300Font(R.string.no_activity_found), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    indexCount++;
                }
            }
        }

        // Insert the birthday information into the view if it is available
        if (contact.contact.profile != null && contact.contact.profile.birthDay > 0 && contact.contact.profile.birthMonth > 0) {
            // This section appears only when both day and month are positive; the year is not
            // checked.
            TextView profileHeader = (TextView)(((ViewGroup)((ViewGroup)inflater.inflate(R.layout.row_contact_details_header, scrollContent)).getChildAt(indexCount)).findViewById(R.id.header));
            profileHeader.setTypeface(CBFont.TYPEFACE.museoSans700());
            profileHeader.setText(CBFont.getMuseo700Font(R.string.personal_info));
            indexCount++;

            // A single generic row follows the personal info header, and indexCount is advanced
            // once for each of the two.
            ViewGroup profileLayout = (ViewGroup)(((ViewGroup)inflater.inflate(R.layout.row_contact_details_generic, scrollContent)).getChildAt(indexCount));
            TextView type = (TextView) profileLayout.findViewById(R.id.typeText);
            type.setTypeface(CBFont.TYPEFACE.museoSans500());
            type.setText("BIRTHDAY");
            TextView value = (TextView) profileLayout.findViewById(R.id.valueText);
            value.setTypeface(CBFont.TYPEFACE.museoSans300());

            // The deprecated Date constructor takes years since 1900 and zero-based months, hence
            // the offsets. For example, month 3 and day 14 become March 14.
            Date birthday = new Date(contact.contact.profile.birthYear - 1900, contact.contact.profile.birthMonth - 1, contact.contact.profile.birthDay);

            // "MMMM d" in the US locale prints the full English month name and the day without
            // padding, e.g. "March 14", so the year never appears.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d", Locale.US);
            value.setText(dateFormat.format(birthday));

            // Disable the click for the generic row
            profileLayout.setClickable(false);

            indexCount++;
        }

        // Insert the notes into the view
        if (contact.contact.notes != null && contact.contact.notes.size() > 0) {
            // The notes header is likewise looked up by index, so it gets the last header added
            // rather than the first.
            TextView profileHeader = (TextView)(((ViewGroup)((ViewGroup)inflater.inflate(R.layout.row_contact_details_header, scrollContent)).getChildAt(indexCount)).findViewById(R.id.header));
            profileHeader.setTypeface(CBFont.TYPEFACE.museoSans700());
            profileHeader.setText(CBFont.getMuseo700Font(R.string.notes_caps));
            indexCount++;

            for (CBNoteBean note : contact.contact.notes) {
                // Any non-null note value gets a row, including an empty string, because no
                // emptiness check is made here.
                if (note!=null && note.value!=null) {
                    ViewGroup noteLayout = (ViewGroup)(((ViewGroup)inflater.inflate(R.layout.row_contact_details_notes, scrollContent)).getChildAt(indexCount));
                    TextView value = (TextView) noteLayout.findViewById(R.id.valueText);
                    value.setTypeface(CBFont.TYPEFACE.museoSans300());
                    value.setText(note.value);

                    indexCount++;
                }
            }
        }

        // Insert a transparent divider row at the end of the list
        ViewGroup divider = (ViewGroup)((ViewGroup)inflater.inflate(R.layout.row_contact_details_divider, scrollContent)).getChildAt(indexCount);
        // The closing divider is made transparent, so it adds spacing at the bottom of the list
        // without a visible line.
        divider.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
    }
}

/*
 * Shows one backed-up contact, parsed from JSON in the launching intent, as a scrolling stack of
 * rows, and inserts it into the device address book on request. onCreate builds the whole view
 * once by appending inflated rows to a single LinearLayout. The restore button leads to
 * restoreContact, which compares the contact's saved source accounts with the device's accounts.
 * When every checked source exists, restoreContacts inserts the contact at once; otherwise
 * showAccountsList lets the user pick one account through MyAdapter, whose clicks write
 * sourceAccountType and sourceAccountName for the Done button to read. showDialog opens a progress
 * dialog before each insert and closes it after, and analytics events and optional log messages
 * mark the start and end.
 */
package com.fenratix.circleback;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenratix.circleback.bean.CBBackupContactBean;
import com.fenratix.circleback.bean.CBBackupContactBean.CBAddressBean;
import com.fenratix.circleback.bean.CBBackupContactBean.CBEmailBean;
import com.fenratix.circleback.bean.CBBackupContactBean.CBImBean;
import com.fenratix.circleback.bean.CBBackupContactBean.CBPhoneBean;
import com.fenratix.circleback.bean.CBBackupContactBean.CBProfileBean;
import com.fenratix.circleback.bean.CBBackupContactBean.CBSocialProfileBean;
import com.fenratix.circleback.bean.CBBackupContactBean.CBUrlBean;
import com.fenratix.circleback.core.CBBackupManager;
import com.fenratix.circleback.sync.CBSyncUtils;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBBackup;
import com.fenratix.circleback.util.CBBackupLog;
import com.fenratix.circleback.util.CBCircleTransform;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import static com.fenratix.circleback.util.CBFont.TYPEFACE;
import static com.fenratix.circleback.util.CBFont.getMuseo300Font;
import static com.fenratix.circleback.util.CBFont.getMuseo500Font;
import static com.fenratix.circleback.util.CBFont.getMuseo700Font;

/**
 * Holds the parsed contact, the photo location and the state shared by the restore paths; nothing
 * is rebuilt after onCreate.
 */
public class BackupContactDetailActivity extends CBActivity {

	/**
	 * Intent extra keys: KEY_CONTACT carries the contact as JSON, and KEY_CONTACT_PHOTO carries a
	 * photo file name that is appended to the contact directory built from the BACKUP_DIR extra.
	 */
	public final static String KEY_CONTACT = "CONTACT";
	public final static String KEY_CONTACT_PHOTO = "CONTACT_PHOTO";

	/**
	 * Set in onCreate from the JSON extra; it stays null when that extra is empty, and in that
	 * case no layout is set, so the restore button never exists.
	 */
	private CBBackupContactBean contactBean = null;
	private String contactPhoto = null;
    private String backupDir = null;

	/**
	 * Non-null only while a restore progress dialog is open; showDialog checks it so that a second
	 * dialog is never stacked on the first.
	 */
	private ProgressDialog progressDialog = null;

    /**
     * Account picked in the unavailable-account dialog; both stay null while nothing is selected.
     * The adapter's click listener writes them and the Done button reads them, and
     * showAccountsList clears them each time it opens.
     */
    private String sourceAccountType = null;
    private String sourceAccountName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String jsonContact = getIntent().getStringExtra(KEY_CONTACT);
        contactPhoto = getIntent().getStringExtra(KEY_CONTACT_PHOTO);
        backupDir = getIntent().getStringExtra("BACKUP_DIR");
		// With no contact JSON the method returns before setContentView, so the activity shows an
		// empty window and the later restore paths are never reachable.
		if (CBUtil.isEmpty(jsonContact)) {
			return;
		}

		setContentView(R.layout.activity_backup_contact_detail);

		// parse JSON payload to DAO bean
		contactBean = new Gson().fromJson(jsonContact, CBBackupContactBean.class);

		if (getActionBar() != null) {
			getActionBar().setTitle(CBFont.forActionBar(R.string.title_activity_contact_detail));
		}

		Button btn = (Button) findViewById(R.id.restoreContact);
		btn.setTypeface(TYPEFACE.museoSans500());
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The start is logged only when backup logging is enabled; the count is fixed at
                // one because this screen holds a single contact.
                if (CBPreferences.isLogBackupRequest()) {
                    CBBackupLog.logMessage("###################################");
                    CBBackupLog.logMessage("Backup Restore Started\nType: Contact detail\nCount: " + 1);
                }
				restoreContact();
			}
		});


		// Every section below is inflated straight into scrollContent, which already holds the
		// contact_details block with the avatar, name and subtitles.
		LinearLayout scrollContent = (LinearLayout) findViewById(R.id.scroll_content);

		RelativeLayout parent = (RelativeLayout) scrollContent.findViewById(R.id.contact_details);

		TextView tv = (TextView) parent.findViewById(R.id.avatar_text);
		// Initials take the first letter of each non-empty name part, upper-cased: given "ann" and
		// family "lee" give "AL", and a given name alone gives "A".
		String initials = "";
		if (!CBUtil.isEmpty(contactBean.givenName)) {
			initials += contactBean.givenName.substring(0, 1).toUpperCase();
		}
		if (!CBUtil.isEmpty(contactBean.familyName)) {
			initials += contactBean.familyName.substring(0, 1).toUpperCase();
		}
		tv.setTypeface(TYPEFACE.museoSans300());
		tv.setText(initials);

		tv = (TextView) parent.findViewById(R.id.title);
		tv.setTypeface(TYPEFACE.museoSans300());
		// The space goes in only when both parts are present, so a single name part leaves no
		// leading or trailing blank: "Ann" plus "Lee" shows "Ann Lee", "Ann" alone shows "Ann".
		tv.setText(
			(CBUtil.isEmpty(contactBean.givenName) ? "" : contactBean.givenName) +
			(CBUtil.isEmpty(contactBean.givenName) || CBUtil.isEmpty(contactBean.familyName) ? "" : " ") +
			(CBUtil.isEmpty(contactBean.familyName) ? "" : contactBean.familyName));

		tv = (TextView) parent.findViewById(R.id.subtitle);
		tv.setTypeface(TYPEFACE.museoSans500());
		// With a job title, subtitle shows it and organizationName goes to subtitle2; without one,
		// organizationName lands in subtitle and subtitle2 keeps its empty text.
		if ((contactBean.jobTitle != null) && !contactBean.jobTitle.isEmpty()) {
			tv.setText(contactBean.jobTitle);
			tv = (TextView) parent.findViewById(R.id.subtitle2);
			tv.setTypeface(TYPEFACE.museoSans500());
		}
		tv.setText(contactBean.organizationName);
		// Any subtitle that ended up with no text is removed from its parent, so it takes no space
		// in the header block.
		tv = (TextView) parent.findViewById(R.id.subtitle);
        if (tv.getText().length() == 0) {
			ViewGroup vg = (ViewGroup) tv.getParent();
			vg.removeView(tv);
			vg.requestLayout();
        }
		tv = (TextView) parent.findViewById(R.id.subtitle2);
        if (tv.getText().length() == 0) {
			ViewGroup vg = (ViewGroup) tv.getParent();
			vg.removeView(tv);
			vg.requestLayout();
        }

        // The photo file is read from the backup's contact directory and cropped to a circle
        // before display; with no photo name the layout's own image stays.
        if (!CBUtil.isEmpty(contactPhoto)) {
            Bitmap img = BitmapFactory.decodeFile(CBBackup.contactDir(backupDir) + contactPhoto);
            Bitmap img2 = new CBCircleTransform().transform(img);
            ((ImageView) findViewById(R.id.photo)).setImageBitmap(img2);
        }

		// hide "Suggest Contact" link
		parent.findViewById(R.id.suggestion_badge_text).setVisibility(View.INVISIBLE);
		parent.findViewById(R.id.suggestion_badge).setVisibility(View.INVISIBLE);
		parent.findViewById(R.id.suggestion).setVisibility(View.INVISIBLE);

		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// views is the index of the next child to be appended to scrollContent: it starts at one
		// for the details block and goes up with each inflated header, row or divider, so
		// getChildAt(views++) reaches the row just added. lastViewSeparator stays true while the
		// last appended view is a header or divider, so a group never puts a divider right after
		// another one.
		int views = 1;
		boolean lastViewSeparator = true;

		// contact info
		View v = vi.inflate(R.layout.row_contact_details_header, scrollContent);
		// inflate with a root attaches the row and returns the root, so v is scrollContent itself;
		// at this point the contact-info header is the only view with these ids, which is why they
		// are looked up directly.
		View separator = (View) scrollContent.findViewById(R.id.separator);
		TextView header = (TextView) scrollContent.findViewById(R.id.header);
		header.setTypeface(TYPEFACE.museoSans700());
		header.setText(getApplicationContext().getResources().getString(R.string.contact_info));
		views ++;

		// phone numbers
		if ((contactBean.phoneNumbers != null) && (contactBean.phoneNumbers.size() > 0)) {
			// Rows are made only for numbers with text, so a list of empty numbers adds nothing
			// and leaves lastViewSeparator true.
			for (CBPhoneBean b : contactBean.phoneNumbers) {
				if ((b.value != null) && !b.value.isEmpty()) {
					v = vi.inflate(R.layout.row_contact_details_phone, scrollContent);
					ViewGroup vg = (ViewGroup) ((ViewGroup) v).getChildAt(views ++);
					TextView t = (TextView) vg.findViewById(R.id.typeText);
					t.setTypeface(TYPEFACE.museoSans500());
					t.setText(CBBackup.trimType(b.type.toUpperCase()));
					header = (TextView) vg.findViewById(R.id.phoneText);
					header.setTypeface(TYPEFACE.museoSans300());
					header.setText(CBUtil.format(b.value));
					vg.setClickable(false);
					lastViewSeparator = false;
				}
			}
		}

		// email addresses
		if ((contactBean.emailAddresses != null) && (contactBean.emailAddresses.size() > 0)) {
			// The divider goes in only after a group that produced at least one row.
			// lastViewSeparator is set true before the loop, so when every email is empty the next
			// group adds no second divider.
			if (!lastViewSeparator) {
				// divider
				v = vi.inflate(R.layout.row_contact_details_divider, scrollContent);
				views ++;
			}
			lastViewSeparator = true;

			for (CBEmailBean b : contactBean.emailAddresses) {
				if ((b.value != null) && !b.value.isEmpty()) {
					v = vi.inflate(R.layout.row_contact_details_generic, scrollContent);
					ViewGroup vg = (ViewGroup) ((ViewGroup) v).getChildAt(views++);
					TextView t = (TextView) vg.findViewById(R.id.typeText);
					t.setTypeface(TYPEFACE.museoSans500());
					t.setText(CBBackup.trimType(b.type.toUpperCase()));
					header = (TextView) vg.findViewById(R.id.valueText);
					header.setTypeface(TYPEFACE.museoSans300());
					header.setText(b.value);
					ImageView img = (ImageView) vg.findViewById(R.id.button);
					img.setImageResource(R.drawable.ic_action_email);
					vg.setClickable(false);
					lastViewSeparator = false;
				}
			}
		}

		// urls
		if ((contactBean.urls != null) && (contactBean.urls.size() > 0)) {
			// Same divider rule as the email group; URL rows differ only in their icon.
			if (!lastViewSeparator) {
				// divider
				v = vi.inflate(R.layout.row_contact_details_divider, scrollContent);
				views ++;
			}
			lastViewSeparator = true;

			for (CBUrlBean b : contactBean.urls) {
				if ((b.value != null) && !b.value.isEmpty()) {
					v = vi.inflate(R.layout.row_contact_details_generic, scrollContent);
					ViewGroup vg = (ViewGroup) ((ViewGroup) v).getChildAt(views ++);
					TextView t = (TextView) vg.findViewById(R.id.typeText);
					t.setTypeface(TYPEFACE.museoSans500());
					t.setText(CBBackup.trimType(b.type.toUpperCase()));
					header = (TextView) vg.findViewById(R.id.valueText);
					header.setTypeface(TYPEFACE.museoSans300());
					header.setText(b.value);
					ImageView img = (ImageView) vg.findViewById(R.id.button);
					img.setImageResource(R.drawable.ic_action_url);
					vg.setClickable(false);
					lastViewSeparator = false;
				}
			}
		}

		// addresses
		if ((contactBean.postalAddresses != null) && (contactBean.postalAddresses.size() > 0)) {
			// Unlike the other groups, every address gets a row, even one whose parts are all
			// empty, which then shows an empty value with zero lines.
			if (!lastViewSeparator) {
				// divider
				v = vi.inflate(R.layout.row_contact_details_divider, scrollContent);
				views ++;
			}
			lastViewSeparator = true;

			for (CBAddressBean b : contactBean.postalAddresses) {
                String value = "";
                int lines = 0;
				v = vi.inflate(R.layout.row_contact_details_generic, scrollContent);
				ViewGroup vg = (ViewGroup) ((ViewGroup) v).getChildAt(views ++);
                TextView t = (TextView) vg.findViewById(R.id.typeText);
                t.setTypeface(TYPEFACE.museoSans500());
                t.setText(CBBackup.trimType(b.type.toUpperCase()));
                header = (TextView) vg.findViewById(R.id.valueText);
                header.setTypeface(TYPEFACE.museoSans300());
				// Each non-empty part starts a new line after any earlier text and adds one to
				// lines, so street, city line and country give at most three lines.
				if ((b.street != null) && !b.street.isEmpty()) {
					value += b.street;
					lines ++;
				}
				// City, state and postal code share one line: "Springfield", "IL" and "62701" give
				// "Springfield, IL 62701"; without a city it is "IL 62701", and a state with no
				// postal code keeps a trailing space.
				String cityStatePostalCode = "";
				if (!CBUtil.isEmpty(b.city)) {
					cityStatePostalCode += b.city;
				}
				if ((!CBUtil.isEmpty(b.state) || !CBUtil.isEmpty(b.postalCode)) && !CBUtil.isEmpty(b.city)) {
					cityStatePostalCode += ", ";
				}
				if (!CBUtil.isEmpty(b.state)) {
					cityStatePostalCode += b.state + " ";
				}
				if (!CBUtil.isEmpty(b.postalCode)) {
					cityStatePostalCode += b.postalCode;
				}
				if (!cityStatePostalCode.isEmpty()) {
					if (!value.isEmpty()) {
						value += "\n";
					}
					value += cityStatePostalCode;
					lines ++;
				}
				if ((b.country != null) && !b.country.isEmpty()) {
					if (!value.isEmpty()) {
						value += "\n";
					}
					value += b.country;
					lines ++;
				}
                // setLines sizes the text view to exactly the counted lines, and single-line mode
                // is turned off so the newline breaks show.
                header.setLines(lines);
                header.setSingleLine(false);
                header.setText(value);
                ImageView img = (ImageView) vg.findViewById(R.id.button);
                img.setImageResource(R.drawable.ic_action_address);
				vg.setClickable(false);
				lastViewSeparator = false;
			}
		}

		// instant messages
		if ((contactBean.instantMessages != null) && (contactBean.instantMessages.size() > 0)) {
			// Instant message rows show the type upper-cased as stored, with no trimType call, no
			// icon set and no change to lastViewSeparator.
			if (!lastViewSeparator) {
				// divider
				v = vi.inflate(R.layout.row_contact_details_divider, scrollContent);
				views ++;
			}

			for (CBImBean b : contactBean.instantMessages) {
				if ((b.username != null) && !b.username.isEmpty()) {
					v = vi.inflate(R.layout.row_contact_details_generic, scrollContent);
					ViewGroup vg = (ViewGroup) ((ViewGroup) v).getChildAt(views++);
					TextView t = (TextView) vg.findViewById(R.id.typeText);
					t.setTypeface(TYPEFACE.museoSans500());
					t.setText(b.type.toUpperCase());
					header = (TextView) vg.findViewById(R.id.valueText);
					header.setTypeface(TYPEFACE.museoSans300());
					header.setText(b.username);
					vg.setClickable(false);
				}
			}
		}

		// views is still 2 only when nothing followed the contact-info header, because dividers
		// are added only after a row. header then still holds that header's TextView, so the empty
		// section's title is removed and its separator hidden.
		if (views == 2) {
			ViewGroup vg = (ViewGroup) header.getParent();
			vg.removeView(header);
			vg.requestLayout();
			separator.setVisibility(View.GONE);
		}

		// social profiles
		if ((contactBean.socialProfiles != null) && (contactBean.socialProfiles.size() > 0)) {
			// The social section always opens with its own header, which takes a child index like
			// any row.
			v = vi.inflate(R.layout.row_contact_details_header, scrollContent);
			ViewGroup vg = (ViewGroup) ((ViewGroup) v).getChildAt(views++);
			TextView t = (TextView) vg.findViewById(R.id.header);
			t.setTypeface(TYPEFACE.museoSans700());
			t.setText(getMuseo700Font(R.string.social_media));

			for (CBSocialProfileBean b : contactBean.socialProfiles) {
				if ((b.username != null) && !b.username.isEmpty()) {
					v = vi.inflate(R.layout.row_contact_details_social, scrollContent);
					vg = (ViewGroup) ((ViewGroup) v).getChildAt(views++);
					t = (TextView) vg.findViewById(R.id.typeText);
					t.setTypeface(TYPEFACE.museoSans500());
					t.setText(b.type.toUpperCase());
					t = (TextView) vg.findViewById(R.id.valueText);
					t.setTypeface(TYPEFACE.museoSans300());
					t.setText(b.username);
					ImageView img = (ImageView) vg.findViewById(R.id.icon);
					// The type is compared lower-cased against three network names; any other type
					// keeps whatever image the row layout supplies.
					if (b.type.toLowerCase().equals("twitter")) {
						img.setImageResource(R.drawable.contactdetailsocial_twitter);
					}
					else if (b.type.toLowerCase().equals("facebook")) {
						img.setImageResource(R.drawable.contactdetailsocial_facebook);
					}
					else if (b.type.toLowerCase().equals("linkedin")) {
						img.setImageResource(R.drawable.contactdetailsocial_linkedin);
					}
					vg.setClickable(false);
				}
			}
		}

		// personal info
		if (
			((contactBean.dates != null) && (contactBean.dates.size() > 0)) ||
            ((contactBean.birthday != null) && (contactBean.birthday.day > 0) && (contactBean.birthday.month > 0))
        ) {
			// This header is added when the dates list is non-empty or the birthday has positive
			// day and month; if every date entry lacks a day or month, it stands with no rows
			// under it.
			v = vi.inflate(R.layout.row_contact_details_header, scrollContent);
			ViewGroup vg = (ViewGroup) ((ViewGroup) v).getChildAt(views++);
			TextView t = (TextView) vg.findViewById(R.id.header);
			t.setTypeface(TYPEFACE.museoSans700());
			t.setText(getMuseo700Font(R.string.personal_info));

			if ((contactBean.birthday != null) && (contactBean.birthday.day > 0) && (contactBean.birthday.month > 0)) {
                v = vi.inflate(R.layout.row_contact_details_generic, scrollContent);
				vg = (ViewGroup) ((ViewGroup) v).getChildAt(views++);
				t = (TextView) vg.findViewById(R.id.typeText);
				t.setTypeface(TYPEFACE.museoSans500());
				t.setText(R.string.birthday_caps);
				header = (TextView) vg.findViewById(R.id.valueText);
				header.setTypeface(TYPEFACE.museoSans300());
				// A missing year, stored as zero, is written back into the bean as 1900, and this
				// same bean is what restoreContacts later inserts.
				if (contactBean.birthday.year == 0) {
					contactBean.birthday.year = 1900;
				}
				// The deprecated Date constructor takes the year minus 1900 and a zero-based
				// month. Month 3, day 14 shows as "March 14". Locale.US gives English month names.
				// A substituted year is shown with leap year 2000, so February 29 does not roll over.
				int displayYear = (contactBean.birthday.year == 1900) ? 2000 : contactBean.birthday.year;
				Date date = new Date(displayYear - 1900, contactBean.birthday.month - 1, contactBean.birthday.day);
				String format = "MMMM d";
				SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
				header.setText(sdf.format(date));
				vg.setClickable(false);
			}

			if (contactBean.dates != null) {
				for (CBProfileBean b : contactBean.dates) {
					if ((b.day > 0) && (b.month > 0)) {
						v = vi.inflate(R.layout.row_contact_details_generic, scrollContent);
						vg = (ViewGroup) ((ViewGroup) v).getChildAt(views++);
						t = (TextView) vg.findViewById(R.id.typeText);
						t.setTypeface(TYPEFACE.museoSans500());
						t.setText(CBBackup.trimType(b.type.toUpperCase()));
						header = (TextView) vg.findViewById(R.id.valueText);
						header.setTypeface(TYPEFACE.museoSans300());
						// Each date entry is formatted like the birthday, and a zero year is
						// likewise written back into the bean as 1900 before it is restored.
						if (b.year == 0) {
							b.year = 1900;
						}
						int displayYear = (b.year == 1900) ? 2000 : b.year;
						Date date = new Date(displayYear - 1900, b.month - 1, b.day);
						String format = "MMMM d";
						SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
						header.setText(sdf.format(date));
						vg.setClickable(false);
					}
				}
			}
		}

		// notes
		if (!CBUtil.isEmpty(contactBean.note)) {
			// Notes add a header and one row for the text, each taking its own child index.
			v = vi.inflate(R.layout.row_contact_details_header, scrollContent);
			ViewGroup vg = (ViewGroup) ((ViewGroup) v).getChildAt(views++);
			TextView t = (TextView) vg.findViewById(R.id.header);
			t.setTypeface(TYPEFACE.museoSans700());
			t.setText(CBFont.getMuseo700Font(R.string.notes_caps));

			v = vi.inflate(R.layout.row_contact_details_notes, scrollContent);
			vg = (ViewGroup) ((ViewGroup) v).getChildAt(views++);
			header = (TextView) vg.findViewById(R.id.valueText);
			header.setTypeface(TYPEFACE.museoSans300());
			header.setText(contactBean.note + "");
		}

		// divider
		v = vi.inflate(R.layout.row_contact_details_divider, scrollContent);
		// A final divider with a transparent background is appended after every section, even when
		// all sections were empty.
		ViewGroup vg = (ViewGroup) ((ViewGroup) v).getChildAt(views++);
		vg.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
	}

    /**
     * Decides whether the contact can go back to its own accounts. sources maps each device
     * account name to its type in name order, so two accounts sharing a name keep only the one
     * listed last. Accounts of the two excluded types are left out of the list.
     */
    private void restoreContact() {
        // get user account list
        AccountManager accountManager = AccountManager.get(CBApplication.context());
        Account[] accounts = accountManager.getAccounts();
        final TreeMap<String, String> sources = new TreeMap<>();
        for (Account account : accounts) {
            if (!account.type.equals("com.fenratix") && !account.type.equals("com.salesforce.login")) {
                sources.put(account.name, account.type);
            }
        }
        // One extra entry stands for local contacts: an empty name and type when the manufacturer
        // string lacks the tested name, or the vnd.sec.contact.phone pair otherwise. It lets a
        // saved source with that name pass the check below and shows as "Local Contacts" in the
        // chooser.
        if ( !Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            sources.put("", "");
        } else {
            sources.put("vnd.sec.contact.phone", "vnd.sec.contact.phone");
        }
        // find if all source account of the backuped contact is in local list
        ArrayList<CBBackupContactBean.CBAccountSourceBean> contactSources = contactBean.accountSources;
        boolean isAllSourceAccountExistingInList = true;
        for (CBBackupContactBean.CBAccountSourceBean bean : contactSources) {
            // Sources with an empty type, or of type com.fenratix, are not checked. The others
            // match by name only, not by type.
            if ( !CBUtil.isEmpty(bean.type) && !bean.type.equals("com.fenratix") && !sources.containsKey(bean.name)) {
                isAllSourceAccountExistingInList = false;
            }
        }
        // Any missing source sends the user to the chooser; otherwise the progress dialog opens
        // and the contact is inserted with its saved sources. requestSync runs after either
        // branch, so with the chooser open it fires before any account is picked.
        if (!isAllSourceAccountExistingInList) {
            showAccountsList(sources, contactBean);
        }
        else {
            showDialog(true);
            restoreContacts(contactBean, contactSources);
        }
        // sync
        CBSyncUtils.requestSync();
    }

    /**
     * Shows a dialog listing the sources through MyAdapter. The selection fields are cleared
     * first, so a choice left from an earlier dialog cannot count. Done needs a selection; Skip
     * only closes the dialog and inserts nothing.
     */
    private void showAccountsList(TreeMap<String, String> map, final CBBackupContactBean contact) {
        sourceAccountType = null;
        sourceAccountName = null;

        final Dialog dialog = new Dialog(getWindow().getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_account_unavailable);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(CBFont.getMuseo700Font(R.string.restore_account_unavailable_title));
        TextView message = (TextView) dialog.findViewById(R.id.message);
        message.setText(CBFont.getMuseo300Font(R.string.restore_account_unavailable_message_single));

        ListView list = (ListView) dialog.findViewById(R.id.accounts_list);
        list.setAdapter(new MyAdapter(map));

        Button doneBtn = (Button) dialog.findViewById(R.id.btn_done);
        doneBtn.setTypeface(TYPEFACE.museoSans500());
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local-contacts entry holds empty strings, not nulls, so choosing it passes
                // this test.
                if ((sourceAccountType == null) && (sourceAccountName == null)) {
                    Toast toast = Toast.makeText(getApplicationContext(), CBFont.getMuseo300Font(R.string.restore_account_unavailable_warning), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else {
                    dialog.dismiss();
                    showDialog(true);
                    // The choice becomes a one-element source list, so restoreContacts takes its
                    // single-source branch; the empty local pair is passed on as an empty type and
                    // name.
                    ArrayList<CBBackupContactBean.CBAccountSourceBean> list = new ArrayList<>();
                    CBBackupContactBean.CBAccountSourceBean bean = new CBBackupContactBean.CBAccountSourceBean();
                    bean.type = sourceAccountType;
                    bean.name = sourceAccountName;
                    list.add(bean);
                    if (CBPreferences.isLogBackupRequest()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Source Account Unavailable");
                        sb.append("\nAction: New restore account");
                        // An empty name or type is logged as Local Contacts, matching the
                        // chooser's label.
                        sb.append("\nAccount Name: " + (CBUtil.isEmpty(sourceAccountName) ? "Local Contacts" : sourceAccountName));
                        sb.append("\nAccount Type: " + (CBUtil.isEmpty(sourceAccountType) ? "Local Contacts" : sourceAccountType));
                        CBBackupLog.logMessage(sb.toString());
                    }
                    restoreContacts(contact, list);
                    // sync
                    CBSyncUtils.requestSync();
                }
            }
        });

        Button skipBtn = (Button) dialog.findViewById(R.id.btn_skip);
        skipBtn.setText(R.string.restore_skip_contact);
        skipBtn.setTypeface(TYPEFACE.museoSans500());
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CBPreferences.isLogBackupRequest()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Source Account Unavailable");
                    sb.append("\nAction: Skip contact");
                    CBBackupLog.logMessage(sb.toString());
                }
                dialog.dismiss();
            }
        });

        // Not cancelable, so the dialog ends only through Done with a selection or through Skip.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Sends the start event, inserts the contact through CBBackupManager into the account picked
     * from sourceAccount, then closes the progress dialog, shows a toast and records completion.
     * The completion event and log report success with count 1 once the insert call returns.
     */
    private void restoreContacts(CBBackupContactBean bean, ArrayList<CBBackupContactBean.CBAccountSourceBean> sourceAccount) {
        // backup restore start
        JSONObject obj0 = new JSONObject();
        try {
            obj0.put("count", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CBAnalytics.getInstance().addMixpanelWithParam("backup restore started", obj0);
        // start insert
        if (sourceAccount.size() == 1 && sourceAccount.get(0).type != null && sourceAccount.get(0).name != null) {
            if ( !Build.MANUFACTURER.toLowerCase().contains("samsung") && sourceAccount.get(0).type.equals("vnd.sec.contact.phone")) {
                CBBackupManager.getInstance().insertContactToNAB(getApplicationContext(), bean, "", "", contactPhoto, backupDir);
            } else {
                CBBackupManager.getInstance().insertContactToNAB(getApplicationContext(), bean, sourceAccount.get(0).type, sourceAccount.get(0).name, contactPhoto, backupDir);
            }
        }
        else if (sourceAccount.size() > 1) {
            // With several sources, the first is used unless it is incomplete or of type
            // com.fenratix. Then the second is tried, with the same Samsung mapping, and local
            // contacts are the last fallback.
            if (sourceAccount.get(0).type != null && sourceAccount.get(0).name != null && !sourceAccount.get(0).type.equals("com.fenratix")) {
                CBBackupManager.getInstance().insertContactToNAB(getApplicationContext(), bean, sourceAccount.get(0).type, sourceAccount.get(0).name, contactPhoto, backupDir);
            }
            else if (sourceAccount.get(1).type != null && sourceAccount.get(1).name != null) {
                if ( !Build.MANUFACTURER.toLowerCase().contains("samsung") && sourceAccount.get(1).type.equals("vnd.sec.contact.phone")) {
                    CBBackupManager.getInstance().insertContactToNAB(getApplicationContext(), bean, "", "", contactPhoto, backupDir);
                } else {
                    CBBackupManager.getInstance().insertContactToNAB(getApplicationContext(), bean, sourceAccount.get(1).type, sourceAccount.get(1).name, contactPhoto, backupDir);
                }
            }
            else {
                CBBackupManager.getInstance().insertContactToNAB(getApplicationContext(), bean, "", "", contactPhoto, backupDir);
            }
        }
        else {
            // Reached with an empty list or with a single source lacking type or name; the contact
            // then goes in with an empty type and name.
            CBBackupManager.getInstance().insertContactToNAB(getApplicationContext(), bean, "", "", contactPhoto, backupDir);
        }
        // restoring end
        showDialog(false);
        // The progress dialog is closed before the toast, and showDialog only dismisses one that
        // is showing.
        Toast.makeText(getApplicationContext(), getMuseo300Font(R.string.contact_restored), Toast.LENGTH_LONG).show();
        // backup restore completed
        JSONObject obj = new JSONObject();
        try {
            obj.put("state", "success");
            obj.put("count", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CBAnalytics.getInstance().addMixpanelWithParam("backup restore completed", obj);
        if (CBPreferences.isLogBackupRequest()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Backup Restore Completed");
            sb.append("\nState: Success");
            sb.append("\nCount: 1");
            CBBackupLog.logMessage(sb.toString());
        }
    }

	// show or hide the restore progress dialog
	private void showDialog(boolean open) {
		// Opening is ignored while a dialog exists and closing is ignored unless one is showing,
		// so a matched open and close leave progressDialog null again. The dialog cannot be
		// cancelled by the user.
		if (open && (progressDialog == null)) {
			progressDialog = ProgressDialog.show(BackupContactDetailActivity.this, "", getMuseo300Font(R.string.restoring_contact), false, false);
		} else if (!open && (progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

    /**
     * Single-choice list over the map's entries in key order, so rows are sorted by account name
     * and an empty local entry comes first when present. selectedPosition is -1 while nothing is
     * checked.
     */
    private class MyAdapter extends BaseAdapter {

        private final ArrayList accountList = new ArrayList();
        private int selectedPosition = -1;

        MyAdapter(TreeMap<String, String> map) {
            // The entries are taken in the TreeMap's iteration order, which fixes each row's
            // position for the life of the adapter.
            accountList.addAll(map.entrySet());
        }

        @Override public int getCount() {
            return accountList.size();
        }

        @Override public Map.Entry<String, String> getItem(int position) {
            return (Map.Entry<String, String>) accountList.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public View getView(final int position, View convertView, ViewGroup parent)
        {
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ViewHolder holder;
            // Rows are recycled: a new row gets a ViewHolder stored as its tag, and a reused row
            // hands back the one stored earlier.
            if (convertView == null) {
                convertView = vi.inflate(R.layout.row_default_account, parent, false);
                holder = new BackupContactDetailActivity.MyAdapter.ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (BackupContactDetailActivity.MyAdapter.ViewHolder) convertView.getTag();
            }
            // Checked state is recomputed on each bind from selectedPosition, so after
            // notifyDataSetChanged only the selected row shows checked.
            holder.checkBox.setTag(position);
            holder.checkBox.setChecked(position == selectedPosition);
            // The label is the account name, or "Local Contacts" for an empty name or the
            // vnd.sec.contact.phone name.
            holder.checkBox.setText(getMuseo500Font(!CBUtil.isEmpty(getItem(position).getKey())
                            && !getItem(position).getKey().equals("vnd.sec.contact.phone") ? getItem(position).getKey() : "Local Contacts"));
            holder.checkBox.setOnClickListener(onStateChangedListener(holder.checkBox, position));
            holder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override public void onClick(View v) {
                    // CheckedTextView does not toggle itself when clicked, so isChecked() still
                    // shows the state from before the click. Unchecking clears selectedPosition
                    // together with sourceAccountType and sourceAccountName.
                    if (!holder.checkBox.isChecked()) {
                        selectedPosition = position;
                        sourceAccountType = getItem(position).getValue();
                        sourceAccountName = getItem(position).getKey();
                    }
                    else {
                        selectedPosition = -1;
                        sourceAccountType = null;
                        sourceAccountName = null;
                    }
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

        /**
         * Builds a listener that flips selectedPosition for this row from its state before the
         * click and redraws the list, without touching sourceAccountType or sourceAccountName.
         */
        private View.OnClickListener onStateChangedListener(final CheckedTextView checkBox, final int position) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!checkBox.isChecked()) {
                        selectedPosition = position;
                    }
                    else {
                        selectedPosition = -1;
                    }
                    notifyDataSetChanged();
                }
            };
        }

        /**
         * Caches the row's CheckedTextView, found by R.id.title, so rebinding a recycled row skips
         * the lookup.
         */
        private class ViewHolder {

            private final CheckedTextView checkBox;

            public ViewHolder(View v) {
                checkBox = (CheckedTextView) v.findViewById(R.id.title);
            }
        }
    }
}

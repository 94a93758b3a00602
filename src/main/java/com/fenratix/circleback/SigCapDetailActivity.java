package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenratix.circleback.bean.contact.CBAddressBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBContactJobBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBNoteBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.bean.contact.CBUrlBean;
import com.fenratix.circleback.bean.signatures.SignatureIdsBean;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.data.offlinehelper.CBCrudManager;
import com.fenratix.circleback.data.offlinehelper.OnNetworkActions;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * One captured email signature, opened from a row of SigCapListActivity (request code 1).
 *
 * Extras: "CONTACT_ID" (int, the signature's row id in CBSigCapData), "CONTACT_SYNC_STAGING_ID"
 * (String, the signature id the server knows) and "CONTACT_POSITION" (int, the row's position in
 * the list). The list itself lives in CBSigCapData; this screen reads the full captured contact
 * with CBSigCapData.getContact and compares it with the matching existing contact (CBData), marking
 * the captured values the existing contact does not have yet.
 *
 * Save and Ignore act on this one signature through CBCrudManager (online or queued offline), and
 * Problem opens ESCProblemActivity (edit the capture or report it as not a contact). Whenever the
 * signature is gone afterwards, the screen finishes with RESULT_OK and the extra
 * "contact_position" = CONTACT_POSITION, which SigCapListActivity uses to drop that row's checked
 * state after re-querying.
 */
public class SigCapDetailActivity extends CBActivity {

    public static final String EXTRA_CONTACT_ID = "CONTACT_ID";
    public static final String EXTRA_SYNC_STAGING_ID = "CONTACT_SYNC_STAGING_ID";
    public static final String EXTRA_POSITION = "CONTACT_POSITION";
    /** Result extra read by SigCapListActivity. */
    public static final String RESULT_POSITION = "contact_position";

    private static final int REQUEST_PROBLEM = 1001;

    private int contactId = -1;
    private String syncStagingId;
    private int position = -1;

    private Button btnSave, btnIgnore, btnProblem;
    private ProgressDialog pDialog = null;
    /** Set once the signature was saved or ignored, so repeated listener calls finish only once. */
    private boolean done = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contactId = getIntent().getIntExtra(EXTRA_CONTACT_ID, -1);
        syncStagingId = getIntent().getStringExtra(EXTRA_SYNC_STAGING_ID);
        position = getIntent().getIntExtra(EXTRA_POSITION, -1);

        CBContactBean contactBean = contactId < 0 ? null : CBSigCapData.getContact(contactId);
        if (contactBean != null && CBUtil.isEmpty(syncStagingId)) {
            // The captured contact's id is its signature id.
            syncStagingId = contactBean.contactId;
        }
        // Saved, ignored or removed by a refresh since the list was drawn.
        if (contactBean == null || CBUtil.isEmpty(syncStagingId)
                || !CBSigCapData.getInstance().checkContactExists(syncStagingId)) {
            finish();
            return;
        }

        CBContactBean existingContact = CBUtil.isEmpty(contactBean.contactId) ? null : CBData.getContact(contactBean.contactId);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(CBFont.forActionBar(R.string.cs_list_activity_title));
            actionBar.setSubtitle(CBFont.forActionBarSubtitle(existingContact == null ? R.string.new_contact : R.string.updated_info));
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        setContentView(buildScreen(contactBean, existingContact));
    }

    // ----------------------------------------------------------------------------------------
    // UI

    private View buildScreen(CBContactBean contactBean, CBContactBean existingContact) {
        int padding = CBUtil.convertDpToPixels(16f, this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        content.addView(buildCard(contactBean, existingContact));
        scroll.addView(content, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        btnIgnore = addButton(buttons, "Ignore");
        btnProblem = addButton(buttons, "Problem");
        btnSave = addButton(buttons, "Save");
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackTap("save");
                saveSignature();
            }
        });
        btnIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackTap("ignore");
                ignoreSignature();
            }
        });
        btnProblem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackTap("incorrect contact");
                Intent intent = new Intent(SigCapDetailActivity.this, ESCProblemActivity.class);
                intent.putExtra(EXTRA_CONTACT_ID, contactId);
                startActivityForResult(intent, REQUEST_PROBLEM);
            }
        });
        return root;
    }

    private Button addButton(LinearLayout bar, String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setTypeface(CBFont.TYPEFACE.museoSans500());
        bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    /**
     * Fills card_esc like the ESC cards screen: name, primary job and first email on the face,
     * then the other jobs, emails, phones, web sites, addresses and notes below it.
     */
    private View buildCard(CBContactBean contact, CBContactBean existing) {
        View card = View.inflate(this, R.layout.card_esc, null);
        LinearLayout main = (LinearLayout) card.findViewById(R.id.main_card_content);
        LinearLayout jobContent = (LinearLayout) card.findViewById(R.id.esc_card_job_content);
        LinearLayout cardContent = (LinearLayout) card.findViewById(R.id.card_content);

        TextView updateCount = (TextView) card.findViewById(R.id.update_count);
        updateCount.setTypeface(CBFont.TYPEFACE.museoSans300());
        updateCount.setText(existing == null ? R.string.new_contact : R.string.updated_info);
        ImageView dogEar = (ImageView) card.findViewById(R.id.dog_ear);
        dogEar.setVisibility(existing == null ? View.VISIBLE : View.GONE);
        card.findViewById(R.id.esc_card_background_container).setBackgroundResource(
                existing == null ? R.drawable.card_background : R.drawable.card_background_nodogear);

        String firstName = trim(contact.firstName);
        String lastName = trim(contact.lastName);
        String firstEmail = (contact.emails == null || contact.emails.isEmpty() || contact.emails.get(0) == null)
                ? "" : trim(contact.emails.get(0).value);

        TextView name = (TextView) card.findViewById(R.id.name);
        name.setTypeface(CBFont.TYPEFACE.museoSans700());
        if (firstName.isEmpty() && lastName.isEmpty()) {
            name.setText(firstEmail);
        } else if (!firstName.isEmpty() && !lastName.isEmpty()) {
            name.setText(firstName + " " + lastName);
        } else {
            name.setText(firstName + lastName);
        }

        // Primary job on the card face.
        int primaryJobIndex = CBUtil.getPrimaryJobIndex(contact.jobs);
        CBContactJobBean primaryJob = (contact.jobs == null || primaryJobIndex < 0 || primaryJobIndex >= contact.jobs.size())
                ? null : contact.jobs.get(primaryJobIndex);
        String jobTitle = primaryJob == null ? "" : trim(primaryJob.title);
        String jobCompany = primaryJob == null ? "" : trim(primaryJob.organization);
        boolean jobIsNew = primaryJob != null && existing != null && !hasJob(existing.jobs, primaryJob);

        TextView jobLabel = (TextView) card.findViewById(R.id.job_label);
        jobLabel.setTypeface(CBFont.TYPEFACE.museoSans300());
        TextView jobTitleView = (TextView) card.findViewById(R.id.job_title);
        jobTitleView.setTypeface(CBFont.TYPEFACE.museoSans500());
        TextView jobCompanyView = (TextView) card.findViewById(R.id.job_company);
        jobCompanyView.setTypeface(CBFont.TYPEFACE.museoSans500());
        if (jobTitle.isEmpty()) {
            main.removeView(jobTitleView);
        } else {
            jobTitleView.setText(jobTitle);
            highlight(jobTitleView, jobIsNew);
        }
        if (jobCompany.isEmpty()) {
            main.removeView(jobCompanyView);
        } else {
            jobCompanyView.setText(jobCompany);
            highlight(jobCompanyView, jobIsNew);
        }
        if (jobTitle.isEmpty() && jobCompany.isEmpty()) {
            main.removeView(jobLabel);
        } else if (jobCompany.isEmpty()) {
            jobLabel.setText(R.string.title_only);
        } else if (jobTitle.isEmpty()) {
            jobLabel.setText(R.string.comp_only);
        }

        // First email on the card face.
        TextView emailLabel = (TextView) card.findViewById(R.id.email_label);
        emailLabel.setTypeface(CBFont.TYPEFACE.museoSans300());
        TextView emailValue = (TextView) card.findViewById(R.id.email_value);
        emailValue.setTypeface(CBFont.TYPEFACE.museoSans500());
        if (firstEmail.isEmpty()) {
            main.removeView(emailLabel);
            main.removeView(emailValue);
        } else {
            emailValue.setText(firstEmail);
            highlight(emailValue, existing != null && !hasEmail(existing.emails, firstEmail));
        }

        // Other jobs.
        if (contact.jobs != null) {
            for (int i = 0; i < contact.jobs.size(); i++) {
                CBContactJobBean job = contact.jobs.get(i);
                if (i == primaryJobIndex || job == null) {
                    continue;
                }
                String info = join(trim(job.title), trim(job.organization));
                if (!info.isEmpty()) {
                    addRow(jobContent, R.layout.row_esc_card, getString(R.string.comp_and_job), info,
                            existing != null && !hasJob(existing.jobs, job));
                }
            }
        }
        // Other emails.
        if (contact.emails != null) {
            for (int i = 1; i < contact.emails.size(); i++) {
                CBEmailBean email = contact.emails.get(i);
                if (email == null || trim(email.value).isEmpty() || trim(email.value).equalsIgnoreCase(firstEmail)) {
                    continue;
                }
                addRow(cardContent, R.layout.row_siq_card, lower(email.type), trim(email.value),
                        existing != null && !hasEmail(existing.emails, email.value));
            }
        }
        if (contact.phones != null) {
            for (CBPhoneBean phone : contact.phones) {
                if (phone == null || trim(phone.value).isEmpty()) {
                    continue;
                }
                addRow(cardContent, R.layout.row_siq_card, lower(phone.type), CBUtil.format(phone.value),
                        existing != null && !hasPhone(existing.phones, phone.value));
            }
        }
        if (contact.urls != null) {
            for (CBUrlBean url : contact.urls) {
                if (url == null || trim(url.value).isEmpty()) {
                    continue;
                }
                addRow(cardContent, R.layout.row_siq_card, lower(url.type), trim(url.value),
                        existing != null && !hasUrl(existing.urls, url.value));
            }
        }
        if (contact.addresses != null) {
            for (CBAddressBean address : contact.addresses) {
                if (address == null) {
                    continue;
                }
                String text = formatAddress(address);
                if (!text.isEmpty()) {
                    addRow(cardContent, R.layout.row_esc_card, lower(address.type), text,
                            existing != null && !hasAddress(existing.addresses, text));
                }
            }
        }
        if (contact.notes != null) {
            for (CBNoteBean note : contact.notes) {
                if (note != null && !trim(note.value).isEmpty()) {
                    addRow(cardContent, R.layout.row_siq_card, lower(note.type), trim(note.value), false);
                }
            }
        }
        return card;
    }

    private void addRow(LinearLayout parent, int layout, String label, String value, boolean isNew) {
        View row = View.inflate(this, layout, null);
        TextView labelView = (TextView) row.findViewById(R.id.label);
        labelView.setTypeface(CBFont.TYPEFACE.museoSans300());
        labelView.setText(label);
        TextView titleView = (TextView) row.findViewById(R.id.title);
        titleView.setTypeface(CBFont.TYPEFACE.museoSans500());
        titleView.setText(value);
        highlight(titleView, isNew);
        parent.addView(row);
    }

    /** Marks a captured value the existing contact does not have. */
    private void highlight(TextView view, boolean isNew) {
        if (isNew) {
            view.setBackgroundResource(R.drawable.esc_highlight);
        }
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    private static String join(String first, String second) {
        if (first.isEmpty()) return second;
        if (second.isEmpty()) return first;
        return first + "\n" + second;
    }

    private static String formatAddress(CBAddressBean a) {
        String cityLine = trim(a.city);
        String region = trim(a.stateOrProvince);
        String postal = trim(a.postalCode);
        String regionPostal = (region + " " + postal).trim();
        if (!cityLine.isEmpty() && !regionPostal.isEmpty()) {
            cityLine += ", " + regionPostal;
        } else if (cityLine.isEmpty()) {
            cityLine = regionPostal;
        }
        String text = join(trim(a.address1), trim(a.address2));
        text = join(text, cityLine);
        return join(text, trim(a.countryName));
    }

    private static boolean hasJob(List<CBContactJobBean> jobs, CBContactJobBean job) {
        if (jobs == null) return false;
        String key = trim(job.title) + "|" + trim(job.organization);
        for (CBContactJobBean j : jobs) {
            if (j != null && key.equalsIgnoreCase(trim(j.title) + "|" + trim(j.organization))) return true;
        }
        return false;
    }

    private static boolean hasEmail(List<CBEmailBean> emails, String value) {
        if (emails == null) return false;
        for (CBEmailBean e : emails) {
            if (e != null && trim(e.value).equalsIgnoreCase(trim(value))) return true;
        }
        return false;
    }

    private static boolean hasPhone(List<CBPhoneBean> phones, String value) {
        if (phones == null) return false;
        String digits = trim(value).replaceAll("[^0-9+]", "");
        for (CBPhoneBean p : phones) {
            if (p != null && trim(p.value).replaceAll("[^0-9+]", "").equals(digits)) return true;
        }
        return false;
    }

    private static boolean hasUrl(List<CBUrlBean> urls, String value) {
        if (urls == null) return false;
        for (CBUrlBean u : urls) {
            if (u != null && trim(u.value).equalsIgnoreCase(trim(value))) return true;
        }
        return false;
    }

    private static boolean hasAddress(List<CBAddressBean> addresses, String formatted) {
        if (addresses == null) return false;
        for (CBAddressBean a : addresses) {
            if (a != null && formatAddress(a).equalsIgnoreCase(formatted)) return true;
        }
        return false;
    }

    // ----------------------------------------------------------------------------------------
    // Actions

    private void trackTap(String type) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", type);
            jo.put("view", "detail");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CBAnalytics.getInstance().addMixpanelWithParam("sigcapture detail tap", jo);
    }

    private SignatureIdsBean thisSignature() {
        SignatureIdsBean ids = new SignatureIdsBean();
        ids.signatureIds.add(syncStagingId);
        return ids;
    }

    private void saveSignature() {
        setBusy(true);
        CBCrudManager.INSTANCE.saveSignature(thisSignature(), new OnNetworkActions() {
            @Override
            public void online(CBContactBean contact) {
                finishHandled(R.string.saved_contacts);
            }

            @Override
            public void offline() {
                finishHandled(R.string.saved_contacts);
            }

            @Override
            public void onError(String error) {
                failed();
            }
        });
    }

    private void ignoreSignature() {
        setBusy(true);
        CBCrudManager.INSTANCE.ignoreSignatures(thisSignature(), new OnNetworkActions() {
            @Override
            public void online(CBContactBean contact) {
                finishHandled(R.string.ignored_contacts);
            }

            @Override
            public void offline() {
                finishHandled(R.string.ignored_contacts);
            }

            @Override
            public void onError(String error) {
                failed();
            }
        });
    }

    /** Toast "1 contact saved/ignored" and go back to the list, once. */
    private void finishHandled(int captionRes) {
        if (done) {
            return;
        }
        done = true;
        setBusy(false);
        Toast.makeText(this, "1 " + CBFont.getMuseo300Font(String.format(getString(captionRes), "")), Toast.LENGTH_SHORT).show();
        finishWithResult();
    }

    private void failed() {
        if (done) {
            return;
        }
        setBusy(false);
        Toast.makeText(this, CBFont.getMuseo300Font(R.string.network_server_error), Toast.LENGTH_SHORT).show();
    }

    private void finishWithResult() {
        Intent data = new Intent();
        data.putExtra(RESULT_POSITION, position);
        data.putExtra(EXTRA_CONTACT_ID, contactId);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void setBusy(boolean busy) {
        if (btnSave != null) {
            btnSave.setEnabled(!busy);
            btnIgnore.setEnabled(!busy);
            btnProblem.setEnabled(!busy);
        }
        if (busy && pDialog == null) {
            pDialog = ProgressDialog.show(this, "", CBFont.getMuseo300Font(R.string.loading));
        } else if (!busy && pDialog != null) {
            if (pDialog.isShowing() && !isFinishing()) {
                pDialog.dismiss();
            }
            pDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PROBLEM && resultCode == Activity.RESULT_OK) {
            if (!CBSigCapData.getInstance().checkContactExists(syncStagingId)) {
                // Saved through the editor: the signature left the list.
                finishWithResult();
            } else {
                // Reported as not a contact: nothing changed in the list, so it stays as it is.
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        pDialog = null;
        super.onDestroy();
    }
}

/*
 * Lets the user mark a captured signature as not being a contact by choosing one of five reasons,
 * then tells the server to ignore that signature. The five rows act as a single-choice list:
 * tapping a row selects it, tapping it again clears it, and the submit button is enabled only
 * while a row is selected. Submitting shows a progress dialog and passes the signature id to
 * CBCrudManager.ignoreSignatures. Its online and offline callbacks both set RESULT_OK and then
 * either open the thank-you screen or finish, while onError keeps the user here with a toast. When
 * the thank-you screen returns OK, onActivityResult passes OK on to the caller and closes.
 */
package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.signatures.SignatureIdsBean;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.data.offlinehelper.CBCrudManager;
import com.fenratix.circleback.data.offlinehelper.OnNetworkActions;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;

import java.util.ArrayList;

public class ESCNotContactActivity extends CBActivity {

    /**
     * Each row's tag is its index in this list, because rows are added in tag order 0 to 4. The
     * click listener relies on that match when it calls items.get(tag).
     */
    ArrayList<TextView> items = new ArrayList<TextView>();
    /**
     * Holds -1 when no row is selected, otherwise the index of the selected row in items.
     */
    int selectedItem;
    Button submitButton;
    private final String reason = "";
    public static final int CODE = 1003;
    /**
     * Stays null while no progress dialog exists, so showDialog can tell whether one is already
     * open.
     */
    private ProgressDialog pDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esc_not_contact);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(CBFont.forActionBar(R.string.pref_esc_not_a_contact_title));
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // One listener serves all five rows and toggles the selection. Example: with row 2
        // selected, tapping row 2 clears it, sets -1 and disables submit. Tapping row 3 instead
        // resets row 2's colour and icon, marks row 3 teal with a check, and enables submit.
        View.OnClickListener oc = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the rows tagged below with an int get this listener, so the cast holds.
                int tag = (Integer)v.getTag();
                if (selectedItem == tag) {
                    TextView item = items.get(selectedItem);
                    item.setTextColor(getResources().getColor(R.color.colorBlackAlmost));
                    item.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    selectedItem = -1;
                    submitButton.setEnabled(false);
                } else {
                    // The -1 check avoids items.get(-1), which would throw when no row was
                    // selected before.
                    if (selectedItem != -1) {
                        TextView prevItem = items.get(selectedItem);
                        prevItem.setTextColor(getResources().getColor(R.color.colorBlackAlmost));
                        prevItem.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    TextView item = items.get(tag);
                    item.setTextColor(getResources().getColor(R.color.colorTeal));
                    item.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_check_teal_small, 0);
                    selectedItem = tag;
                    submitButton.setEnabled(true);
                }
            }
        };

        TextView title = findViewById(R.id.esc_not_contact_title);
        title.setTypeface(CBFont.TYPEFACE.museoSans500());

        TextView item;
        item = findViewById(R.id.esc_not_contact_item_0);
        item.setTypeface(CBFont.TYPEFACE.museoSans300());
        item.setOnClickListener(oc);
        item.setTag(0);
        items.add(item);

        item = findViewById(R.id.esc_not_contact_item_1);
        item.setTypeface(CBFont.TYPEFACE.museoSans300());
        item.setOnClickListener(oc);
        item.setTag(1);
        items.add(item);

        item = findViewById(R.id.esc_not_contact_item_2);
        item.setTypeface(CBFont.TYPEFACE.museoSans300());
        item.setOnClickListener(oc);
        item.setTag(2);
        items.add(item);

        item = findViewById(R.id.esc_not_contact_item_3);
        item.setTypeface(CBFont.TYPEFACE.museoSans300());
        item.setOnClickListener(oc);
        item.setTag(3);
        items.add(item);

        item = findViewById(R.id.esc_not_contact_item_4);
        item.setTypeface(CBFont.TYPEFACE.museoSans300());
        item.setOnClickListener(oc);
        item.setTag(4);
        items.add(item);

        TextView addtitiona_comments = findViewById(R.id.esc_not_contact_additional_comments);
        addtitiona_comments.setTypeface(CBFont.TYPEFACE.museoSans300Italic());

        submitButton = findViewById(R.id.esc_not_contact_submit);
        submitButton.setTypeface(CBFont.TYPEFACE.museoSans300());

        TextView footer = findViewById(R.id.esc_not_contact_footer);
        footer.setTypeface(CBFont.TYPEFACE.museoSans500());

        EditText comments = findViewById(R.id.esc_not_contact_comments);
        comments.setTypeface(CBFont.TYPEFACE.museoSans300());

        // Starts with no row selected, which the click listener and the submit guard both expect.
        selectedItem = -1;

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit does nothing unless a row is selected.
                if (selectedItem >= 0) {
                    ignoreCaptures(selectedItem);
                }
            }
        });
    }

    /**
     * Ignores the reported signature as the cards screen's Ignore does. The "CONTACT_ID" extra is
     * its row id in CBSigCapData, whose contactId holds the signature's syncStagingId.
     */
    private void ignoreCaptures(int selectedItem) {
        // Shows progress and makes submit unclickable, so the ignore request cannot be sent again
        // while it is pending.
        showDialog(true);
        SignatureIdsBean signatureIdsBean = new SignatureIdsBean();
        signatureIdsBean.signatureIds.add(CBSigCapData.getContact(getIntent().getIntExtra("CONTACT_ID", -1)).contactId);
        CBCrudManager.INSTANCE.ignoreSignatures(signatureIdsBean, new OnNetworkActions() {
            // The online and offline callbacks take the same path; only onError leaves the user on
            // this screen.
            @Override
            public void online(CBContactBean contactBean) {
                thankYouOrFinish();
            }

            @Override
            public void offline() {
                thankYouOrFinish();
            }

            @Override
            public void onError(String error) {
                // Dismissing the dialog also makes submit clickable again, so the user can retry
                // after the toast.
                showDialog(false);
                Toast.makeText(ESCNotContactActivity.this, CBFont.getMuseo300Font(R.string.network_server_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Every call flips submit's clickable state. A dialog is created only when none exists, and a
     * showing dialog is dismissed and cleared, so the next show call builds a new one.
     */
    private void showDialog(boolean show) {
        submitButton.setClickable(!show);
        if (show && pDialog == null) {
            pDialog = ProgressDialog.show(this, "", CBFont.getMuseo300Font(R.string.loading));
        } else if(!show && pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked. ESCProblemThankYouActivity sets RESULT_OK in its
        // onCreate, so leaving it either way closes this screen with OK.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * The result is set before branching, so the caller gets OK whether or not the thank-you
     * screen appears. When it does appear, this activity waits for onActivityResult to finish it.
     */
    private void thankYouOrFinish() {
        showDialog(false);
        setResult(Activity.RESULT_OK);
        if (CBPreferences.getEscShowThankYou()) {
            startActivityForResult(new Intent(ESCNotContactActivity.this, ESCProblemThankYouActivity.class), 1);
        } else {
            finish();
        }
    }

    /**
     * Maps a row index to its reason string; any value outside 0 to 4, such as -1, gets item 4's
     * string.
     */
    private int stringForPos(int selectedItem) {
        switch (selectedItem) {
            case 0:
                return R.string.esc_not_contact_item_0;
            case 1:
                return R.string.esc_not_contact_item_1;
            case 2:
                return R.string.esc_not_contact_item_2;
            case 3:
                return R.string.esc_not_contact_item_3;
            case 4:
                return R.string.esc_not_contact_item_4;
        }
        return R.string.esc_not_contact_item_4;
    }
}

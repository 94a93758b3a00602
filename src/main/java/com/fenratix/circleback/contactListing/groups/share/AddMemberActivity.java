/*
 * Lets the user build a set of email changes for one group and send them in a single request. Each
 * address typed into the add dialog is checked against the platform email pattern and shown as a
 * removable row in the container. It is also tracked in newEmails unless it is already in
 * savedEmails. Removing a row either moves a saved address into removedEmails or drops a new one
 * from newEmails. Submit packs both sets, with the groupId extra, into a PostGroupShare for
 * GroupManager, and a blocking progress dialog stays up until one of the three callbacks hides it.
 */
package com.fenratix.circleback.contactListing.groups.share;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.databinding.DataBindingUtil;

import com.fenratix.circleback.R;
import com.fenratix.circleback.bean.groups.PostGroupShare;
import com.fenratix.circleback.contactListing.groups.creation.GroupManager;
import com.fenratix.circleback.contactListing.groups.creation.OnGroupUpdated;
import com.fenratix.circleback.databinding.ActivityAddMemberBinding;
import com.fenratix.circleback.databinding.DialogAddMemberLayoutBinding;
import com.fenratix.circleback.databinding.ItemRecipientLayoutBinding;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMemberActivity extends AppCompatActivity {
    
    /**
     * Public request code for callers that start this activity for a result; the RESULT_OK set
     * after a successful submit is what such a caller receives.
     */
    public static final int REQUEST_CODE_ADD_MEMBERS = 123;
    private ActivityAddMemberBinding mBinding;
    private ProgressDialog progressDialog;
    /**
     * Addresses added here that were not in savedEmails. Being a set, an address entered twice is
     * still sent once.
     */
    Set<String> newEmails = new HashSet<>();
    /**
     * Saved addresses whose rows were removed; these go out as revokeAccess.
     */
    Set<String> removedEmails = new HashSet<>();
    /**
     * Addresses treated as already in the group: adding one does not mark it new, and removing one
     * marks it for revocation.
     */
    ArrayList<String> savedEmails = new ArrayList<>();
    /**
     * Changes only the title, prompt and info text; the submit path is the same either way.
     */
    private boolean fromMyGroupScreen = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_add_member);
        
        mBinding.recipient.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.title.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.cancel.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.submit.setTypeface(CBFont.TYPEFACE.museoSans500());
        // Read once and captured by the submit listener; it is copied into the request without any
        // check.
        String groupId = getIntent().getStringExtra("groupId");
        
        // Defaults are set first so that the fromGroup extra overrides them only when it is
        // present and true.
        mBinding.title.setText(getResources().getString(R.string.add_member));
        mBinding.tvOption.setText(getResources().getString(R.string.add_recipient));
        mBinding.tvInfo.setVisibility(View.GONE);
        if (getIntent().hasExtra("fromGroup")) {
            fromMyGroupScreen = getIntent().getBooleanExtra("fromGroup", false);
            if (fromMyGroupScreen) {
                mBinding.title.setText(getResources().getString(R.string.share_group_details_with));
                mBinding.tvOption.setText(getResources().getString(R.string.add_recipient_with_email));
                mBinding.tvInfo.setVisibility(View.VISIBLE);
            }
        }
        
        mBinding.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        mBinding.addRecipient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addMember();
            }
        });
        
        mBinding.submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (newEmails.isEmpty() && removedEmails.isEmpty()) {
                    Toast.makeText(AddMemberActivity.this, "nothing changed", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // The dialog is not cancelable, so the user cannot submit again until a
                    // callback hides it.
                    showProgress("Updating members...");
                    
                    final PostGroupShare groupShare = new PostGroupShare();
                    groupShare.groupId = groupId;
                    groupShare.invites.addAll(newEmails);
                    groupShare.revokeAccess.addAll(removedEmails);
                    
                    GroupManager.INSTANCE.pushMembersToGroup(groupShare, new OnGroupUpdated() {
                        @Override
                        public void onSuccess(String message) {
                            hideProgress();
                            // The result must be set before finish so that the caller receives
                            // RESULT_OK.
                            setResult(RESULT_OK);
                            finish();
                            JSONObject jObj = new JSONObject();
                            try {
                                // Only the count of new addresses is logged; revocations are not
                                // counted. The set is a field, so it is still readable after
                                // finish.
                                jObj.put("Members count", newEmails.size());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            CBAnalytics.getInstance().addMixpanelWithParam("Group share completed", jObj);
                            for (int i = 0; i < newEmails.size(); i++) {
                            }
                        }
                        
                        @Override
                        public void onFailed(String message) {
                            // The sets are kept on failure, so pressing submit again resends the
                            // same changes.
                            hideProgress();
                            Toast.makeText(AddMemberActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                        
                        @Override
                        public void onOffline(String message) {
                            hideProgress();
                            Toast.makeText(AddMemberActivity.this, "You are offline", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Inflates one recipient row without attaching it, then adds it explicitly. The remove
     * listener captures this email and this row, so each row undoes only its own entry.
     */
    private void addEmail(final String email) {
        final ItemRecipientLayoutBinding layoutBinding =
                DataBindingUtil.inflate(LayoutInflater.from(AddMemberActivity.this), R.layout.item_recipient_layout, mBinding.container, false);
        layoutBinding.email.setText(email);
        layoutBinding.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing a saved address records a revocation; removing an unsaved one just
                // withdraws the pending invite, so adding and then removing a fresh address nets
                // to no change.
                if (savedEmails.contains(email)) {
                    removedEmails.add(email);
                } else {
                    newEmails.remove(email);
                }
                mBinding.container.removeView(layoutBinding.getRoot());
                mBinding.container.invalidate();
            }
        });
        mBinding.container.addView(layoutBinding.getRoot());
    }
    
    /**
     * Builds a new dialog on each tap. The window is widened after setContentView so that the
     * layout spans the screen width.
     */
    private void addMember() {
        final AppCompatDialog dialog = new AppCompatDialog(AddMemberActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final DialogAddMemberLayoutBinding layout =
                DataBindingUtil.inflate(LayoutInflater.from(AddMemberActivity.this), R.layout.dialog_add_member_layout, null, false);
        dialog.setContentView(layout.getRoot());
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.title.setTypeface(CBFont.TYPEFACE.museoSans500());
        layout.edit.setTypeface(CBFont.TYPEFACE.museoSans500());
        layout.cancel.setTypeface(CBFont.TYPEFACE.museoSans500());
        layout.addEmail.setTypeface(CBFont.TYPEFACE.museoSans500());
        
        layout.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        
        layout.addEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String email = layout.edit.getText().toString().trim();
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(AddMemberActivity.this, CBFont.getMuseo300Font(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                } else {
                    // A saved address still gets a row but is not queued as new. A new address
                    // entered twice gets two rows but one set entry, and removing either row
                    // clears it from the set.
                    if (!savedEmails.contains(email)) {
                        newEmails.add(email);
                    }
                    addEmail(email);
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }
    
    /**
     * Indeterminate and not cancelable; the field always holds the latest dialog so that
     * hideProgress can close it.
     */
    private void showProgress(String title) {
        progressDialog = ProgressDialog.show(AddMemberActivity.this, "", CBFont.getMuseo300Font(title), true, false);
    }
    
    /**
     * Does nothing when no dialog is showing, and clearing the field makes a repeated call a
     * no-op.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}

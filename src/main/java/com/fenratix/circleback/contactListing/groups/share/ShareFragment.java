/*
 * Lists the members, or the pending invitees, of one group from the local CBData cache and lets
 * the user revoke an address. newInstance puts the three options in the arguments, onCreate copies
 * them to fields, and onCreateView picks the matching list and hands it to a ShareItemAdapter.
 * Tapping an item opens a confirm dialog that reuses the add-member layout. Confirming sends a
 * PostGroupShare with only that address in revokeAccess, and the item is removed from the adapter
 * only after GroupManager reports success.
 */
package com.fenratix.circleback.contactListing.groups.share;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.fenratix.circleback.R;
import com.fenratix.circleback.bean.groups.GroupShareBean;
import com.fenratix.circleback.bean.groups.PostGroupShare;
import com.fenratix.circleback.contactListing.drawer.OnItemClicked;
import com.fenratix.circleback.contactListing.groups.creation.GroupManager;
import com.fenratix.circleback.contactListing.groups.creation.OnGroupUpdated;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.databinding.DialogAddMemberLayoutBinding;
import com.fenratix.circleback.databinding.FragmentShareBinding;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;

import java.util.ArrayList;

public class ShareFragment extends Fragment {
    private ProgressDialog progressDialog;
    /**
     * Argument keys shared by newInstance and onCreate; both must use the same keys for the
     * options to arrive.
     */
    private static final String IS_PENDING = "isPending";
    private static final String IS_SHARED = "isShared";
    private static final String GROUP_ID = "groupId";
    
    private boolean isPending;
    private boolean isShared;
    private String groupId;
    private ShareItemAdapter adapter;
    private FragmentShareBinding mBinding;
    
    public static ShareFragment newInstance(boolean isPending, String groupId, boolean isShared) {
        ShareFragment fragment = new ShareFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_PENDING, isPending);
        args.putBoolean(IS_SHARED, isShared);
        args.putString(GROUP_ID, groupId);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields stay false, false and null, so the member list is looked up
        // with a null group id.
        if (getArguments() != null) {
            isPending = getArguments().getBoolean(IS_PENDING);
            isShared = getArguments().getBoolean(IS_SHARED);
            groupId = getArguments().getString(GROUP_ID);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_share, container, false);
        mBinding.empty.setTypeface(CBFont.TYPEFACE.museoSans500());
        // A fresh list filled from the cache at view creation; later cache changes are not picked
        // up until the view is rebuilt.
        ArrayList<GroupShareBean> shares = new ArrayList<>();
        // isPending chooses pending invitees over current members.
        if (isPending) {
            shares.addAll(CBData.getInstance().getGroupPendingMembers(groupId));
        } else {
            shares.addAll(CBData.getInstance().getGroupMembers(groupId));
        }
        
        // Decided once from the initial list.
        mBinding.empty.setVisibility(shares.isEmpty() ? View.VISIBLE : View.GONE);
        
        adapter = new ShareItemAdapter(shares, isShared);
        
        mBinding.contacts.setAdapter(adapter);
        adapter.setListener(new OnItemClicked<GroupShareBean>() {
            @Override
            public void onItemClicked(GroupShareBean item) {
                revokeEmail(item);
            }
        });
        
        return mBinding.getRoot();
    }
    
    /**
     * Reuses the add-member dialog as a confirmation: the text field is hidden and the title and
     * button are relabelled, so addEmail acts as Revoke.
     */
    private void revokeEmail(GroupShareBean item) {
        final AppCompatDialog dialog = new AppCompatDialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final DialogAddMemberLayoutBinding layout =
                DataBindingUtil.inflate(LayoutInflater.from(getContext()), R.layout.dialog_add_member_layout, null, false);
        dialog.setContentView(layout.getRoot());
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.title.setTypeface(CBFont.TYPEFACE.museoSans500());
        layout.edit.setVisibility(View.GONE);
        layout.cancel.setTypeface(CBFont.TYPEFACE.museoSans500());
        layout.addEmail.setTypeface(CBFont.TYPEFACE.museoSans500());
        layout.title.setText("Do you want to revoke access for this email ?");
        layout.addEmail.setText("Revoke");
        
        layout.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        
        layout.addEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm dialog closes before the progress dialog opens, so only one dialog
                // is showing.
                dialog.dismiss();
                showProgress("Updating members...");
                
                final PostGroupShare groupShare = new PostGroupShare();
                groupShare.groupId = groupId;
                // Only this address is sent; the invites list is left as PostGroupShare creates
                // it.
                groupShare.revokeAccess.add(item.email);
                
                GroupManager.INSTANCE.pushMembersToGroup(groupShare, new OnGroupUpdated() {
                    @Override
                    public void onSuccess(String message) {
                        CBAnalytics.getInstance().addMixpanelEvent("group share access revoked");
                        // The row disappears only after the server accepts the change; on failure
                        // or offline the list stays as it was and no message is shown.
                        adapter.removeItem(item);
                        hideProgress();
                    }
                    
                    @Override
                    public void onFailed(String message) {
                        hideProgress();
                    }
                    
                    @Override
                    public void onOffline(String message) {
                        hideProgress();
                    }
                });
            }
        });
        dialog.show();
    }
    
    /**
     * Not cancelable, so the list cannot be used while the revoke is in flight.
     */
    private void showProgress(String title) {
        progressDialog = ProgressDialog.show(getContext(), "", CBFont.getMuseo300Font(title), true, false);
    }
    
    /**
     * Every callback path calls this; the null check and reset make a repeated call a no-op.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
    
}

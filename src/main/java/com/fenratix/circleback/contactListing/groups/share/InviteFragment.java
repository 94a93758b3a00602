/*
 * Shows one group invitation, passed in as a serialized GroupInviteBean, and lets the user accept
 * or reject it. getInstance stores the bean in the arguments, and onCreateView reads it back,
 * fills in the message, initial and name, and wires the buttons. Accept sends acceptGroupInvite,
 * then chains refreshDataAndExit, fetchGroups and fetchContacts before popping itself. Reject
 * sends rejectGroupInvite and pops straight after. Both paths ask a GroupInvitationsActivity host
 * to reload its list before the pop, and both share one progress dialog field.
 */
package com.fenratix.circleback.contactListing.groups.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.R;
import com.fenratix.circleback.bean.groups.GroupInviteBean;
import com.fenratix.circleback.contactListing.groups.creation.GroupManager;
import com.fenratix.circleback.contactListing.groups.creation.OnContactsFetched;
import com.fenratix.circleback.contactListing.groups.creation.OnGroupUpdated;
import com.fenratix.circleback.databinding.FragmentInviteBinding;
import com.fenratix.circleback.request.CBGroupRequests;
import com.fenratix.circleback.util.CBFont;

import org.json.JSONObject;

public class InviteFragment extends Fragment {
    
    private FragmentInviteBinding mBinding;
    private ProgressDialog progressDialog;
    
    /**
     * The bean travels in the arguments rather than in a field, so it is restored when the
     * framework recreates the fragment; the bean must therefore be Serializable.
     */
    public static InviteFragment getInstance(GroupInviteBean bean) {
        InviteFragment mFragment = new InviteFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("bean", bean);
        mFragment.setArguments(bundle);
        return mFragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_invite, container, false);
        String message = "";
        
        // May be null; the view setup and both buttons check for this.
        final GroupInviteBean bean = (GroupInviteBean) getArguments().getSerializable("bean");
        
        mBinding.cancel.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.title.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.message.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.initial.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.name.setTypeface(CBFont.TYPEFACE.museoSans700());
        
        mBinding.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the invitation list without changing anything.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        
        if (bean != null) {
            // The owner email fills the first placeholder and the group name the second, in that
            // order.
            message = String.format(getString(R.string.inviteMessage), bean.ownerEmail, bean.groupName);
            mBinding.message.setText(message);
            // Assumes a non-empty group name, as the list row does.
            mBinding.initial.setText(String.valueOf(bean.groupName.charAt(0)).toUpperCase());
            mBinding.name.setText(bean.groupName);
        }
        
        mBinding.accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean == null) {
                    return;
                }
                // The accept path leaves this dialog open on success for refreshDataAndExit to
                // close; only the error callback hides it here.
                showProgress("Updating groups...");
                
                CBGroupRequests.acceptGroupInvite(bean.inviteId, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        refreshDataAndExit();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgress();
                    }
                });
            }
        });
        
        mBinding.reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean == null) {
                    return;
                }
                showProgress("Updating groups...");
                
                CBGroupRequests.rejectGroupInvite(bean.inviteId, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Rejecting refreshes only the invitation list; unlike accept, it does not
                        // refetch groups or contacts.
                        hideProgress();
                        if (requireActivity() instanceof GroupInvitationsActivity) {
                            ((GroupInvitationsActivity) requireActivity()).fetchInvites();
                        }
                        // The list reload was started on the host before this pop, so it continues
                        // after the fragment is gone.
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgress();
                    }
                });
            }
        });
        
        return mBinding.getRoot();
    }
    
    /**
     * The progress dialog stays up across both fetches. A failure at either step hides it and
     * keeps the fragment open. Once the groups are in, the host reports RESULT_OK, so the screen
     * that opened it (the contact list, request code 12) rebuilds its drawer.
     */
    private void refreshDataAndExit() {
        GroupManager.INSTANCE.fetchGroups(new OnGroupUpdated() {
            @Override
            public void onSuccess(String message) {
                // The result is set before contacts are fetched, so the host already reports
                // RESULT_OK even if the next step fails.
                requireActivity().setResult(Activity.RESULT_OK);
                fetchContacts();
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
    
    /**
     * Final step of accept. Only on success does it close the dialog, reload the host's
     * invitations and pop back; on failure the fragment stays open.
     */
    private void fetchContacts() {
        GroupManager.INSTANCE.fetchSharedContacts(new OnContactsFetched() {
            @Override
            public void onSuccess() {
                hideProgress();
                if (requireActivity() instanceof GroupInvitationsActivity) {
                    ((GroupInvitationsActivity) requireActivity()).fetchInvites();
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
            
            @Override
            public void onFailed() {
                hideProgress();
            }
        });
        
    }
    
    /**
     * Not cancelable, so accept and reject cannot be pressed again while a request is pending.
     */
    private void showProgress(String title) {
        progressDialog = ProgressDialog.show(getContext(), "", CBFont.getMuseo300Font(title), true, false);
    }
    
    /**
     * Called from every callback path; the null check and reset make repeated calls harmless.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}

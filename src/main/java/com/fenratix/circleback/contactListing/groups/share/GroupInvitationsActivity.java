/*
 * Lists the current user's pending group invitations and opens an InviteFragment for the one
 * tapped. fetchInvites clears the rows, shows the spinner and asks CBGroupRequests for invites. On
 * response, addItem turns each invite into a row, or the empty message appears when there are
 * none. InviteFragment calls fetchInvites again after an accept or reject, so the list is rebuilt
 * from the server each time.
 */
package com.fenratix.circleback.contactListing.groups.share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.R;
import com.fenratix.circleback.bean.groups.GroupInviteBean;
import com.fenratix.circleback.bean.groups.GroupInviteResponse;
import com.fenratix.circleback.databinding.ActivityGroupInvitationsBinding;
import com.fenratix.circleback.databinding.ItemInvitationLayoutBinding;
import com.fenratix.circleback.request.CBGroupRequests;
import com.fenratix.circleback.util.CBFont;

public class GroupInvitationsActivity extends AppCompatActivity {
    
    private ActivityGroupInvitationsBinding mBinding;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_group_invitations);
        
        mBinding.title.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.cancel.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.emptyMessage.setTypeface(CBFont.TYPEFACE.museoSans500());
        
        mBinding.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupInvitationsActivity.this.finish();
            }
        });
        fetchInvites();
        
    }
    
    /**
     * Public so that InviteFragment can refresh the list. Clearing the rows first keeps a repeated
     * call from duplicating them.
     */
    public void fetchInvites() {
        mBinding.items.removeAllViews();
        mBinding.progress.setVisibility(View.VISIBLE);
        CBGroupRequests.getGroupInvites(new Response.Listener<GroupInviteResponse>() {
            @Override
            public void onResponse(GroupInviteResponse response) {
                mBinding.progress.setVisibility(View.GONE);
                // An empty list shows the message; otherwise one row is added per invite, in
                // response order.
                if (response.invites.isEmpty()) {
                    mBinding.emptyMessage.setVisibility(View.VISIBLE);
                } else {
                    for (int i = 0; i < response.invites.size(); i++) {
                        addItem(response.invites.get(i));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mBinding.progress.setVisibility(View.GONE);
                // Concatenating "" turns a null error message into the text "null" instead of
                // passing null to the toast.
                Toast.makeText(GroupInvitationsActivity.this, error.getMessage() + "", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Inflates an unattached row, fills it from the bean, and appends it to the items container.
     */
    private void addItem(final GroupInviteBean bean) {
        ItemInvitationLayoutBinding binding = DataBindingUtil.inflate(LayoutInflater.from(this), R.layout.item_invitation_layout, mBinding.items, false);
        binding.from.setTypeface(CBFont.TYPEFACE.museoSans500());
        binding.email.setTypeface(CBFont.TYPEFACE.museoSans500());
        binding.name.setTypeface(CBFont.TYPEFACE.museoSans500());
        binding.initial.setTypeface(CBFont.TYPEFACE.museoSans500());
        binding.name.setText(bean.groupName);
        // Expects a non-empty group name; for example, "team" gives the initial "T".
        binding.initial.setText(String.valueOf(bean.groupName.charAt(0)).toUpperCase());
        binding.email.setText(bean.ownerEmail);
        binding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces whatever is in R.id.container and records the transaction on the back
                // stack, so the fragment's popBackStack returns to this list.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, InviteFragment.getInstance(bean)).addToBackStack(InviteFragment.class.getName()).commit();
            }
        });
        
        mBinding.items.addView(binding.getRoot());
    }
    
}

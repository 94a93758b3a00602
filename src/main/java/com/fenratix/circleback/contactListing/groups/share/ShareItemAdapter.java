/*
 * Shows the members of a shared group as RecyclerView rows, each with the email, its first letter
 * as an avatar initial, an "Admin" tag and a remove button. The adapter keeps its own copy of the
 * member list; removeItem drops one entry from it and redraws every row. Taps on remove go to the
 * listener given through setListener, which has to be set before any row is tapped.
 */
package com.fenratix.circleback.contactListing.groups.share;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.fenratix.circleback.R;
import com.fenratix.circleback.bean.groups.GroupShareBean;
import com.fenratix.circleback.contactListing.drawer.OnItemClicked;
import com.fenratix.circleback.databinding.ItemShareLayoutBinding;
import com.fenratix.circleback.util.CBFont;

import java.util.ArrayList;

public class ShareItemAdapter extends RecyclerView.Adapter<ShareItemAdapter.ShareViewHolder> {

    /**
     * Filled in the constructor, so changes the caller makes to its own list afterwards do not
     * reach the adapter.
     */
    private final ArrayList<GroupShareBean> users = new ArrayList<>();

    private OnItemClicked<GroupShareBean> listener;

    /**
     * When true, the remove button is hidden on every row.
     */
    private boolean isSharedGroup = false;

    public ShareItemAdapter(ArrayList<GroupShareBean> users, boolean isShared) {
        this.users.addAll(users);
        this.isSharedGroup = isShared;
    }

    public void setListener(OnItemClicked<GroupShareBean> listener) {
        this.listener = listener;
    }

    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        ItemShareLayoutBinding binding = DataBindingUtil.inflate(LayoutInflater.from(viewGroup.getContext()), R.layout.item_share_layout, viewGroup, false);
        return new ShareViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(ShareViewHolder shareViewHolder, int i) {
        final GroupShareBean item = users.get(i);

        shareViewHolder.mBinding.name.setText(item.email);

        if (item.email != null && !item.email.isEmpty()) {
            shareViewHolder.mBinding.initial.setText(String.valueOf(item.email.charAt(0)));
        }

        // The admin flag is a string; only "1" shows the "Admin" label, and null or any other
        // value hides it.
        if (item.admin != null && item.admin.equalsIgnoreCase("1")) {
            shareViewHolder.mBinding.email.setVisibility(View.VISIBLE);
            shareViewHolder.mBinding.email.setText("Admin");
        } else {
            shareViewHolder.mBinding.email.setVisibility(View.GONE);
        }

        if(isSharedGroup) {
            shareViewHolder.mBinding.remove.setVisibility(View.GONE);
        } else {
            shareViewHolder.mBinding.remove.setVisibility(View.VISIBLE);
        }

        // The handler captures this row's item, so the listener receives the bean that was shown,
        // not a position.
        shareViewHolder.mBinding.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClicked(item);
            }
        });
    }

    /**
     * Finds the entry with equals and removes only the first match; nothing changes if there is
     * none. notifyDataSetChanged then rebinds all rows.
     */
    public void removeItem(GroupShareBean item) {
        users.remove(item);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.users.size();
    }

    class ShareViewHolder extends RecyclerView.ViewHolder {
        private final ItemShareLayoutBinding mBinding;

        public ShareViewHolder(ItemShareLayoutBinding binding) {
            super(binding.getRoot());
            mBinding = binding;

            // Fonts are set once per holder, not on every bind, because holders are reused.
            mBinding.name.setTypeface(CBFont.TYPEFACE.museoSans500());
            mBinding.initial.setTypeface(CBFont.TYPEFACE.museoSans500());
        }
    }
}

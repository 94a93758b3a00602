/*
 * Shows the drawer's group rows with ListAdapter, which uses DrawerItemViewModel.DIFF_CALLBACK to
 * decide which rows to rebind when a new list is submitted. setClicker stores the two listeners,
 * and each view holder copies them when it is created. A holder made before setClicker keeps null
 * listeners, which is why the fragment calls setClicker before attaching the adapter.
 */
package com.fenratix.circleback.contactListing.drawer;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.fenratix.circleback.R;
import com.fenratix.circleback.databinding.ItemDrawerLayoutBinding;

public class DrawerListAdapter extends ListAdapter<DrawerItemViewModel, DrawerListAdapter.DrawerViewHolder> {
    private OnItemClicked<DrawerItemViewModel> itemClick;
    private SettingsClicker settingClicker;

    public DrawerListAdapter() {
        super(DrawerItemViewModel.DIFF_CALLBACK);
    }

    public void setClicker(OnItemClicked<DrawerItemViewModel> itemClickListener, SettingsClicker settingsClicker) {
        itemClick = itemClickListener;
        settingClicker = settingsClicker;
    }

    @NonNull
    @Override
    public DrawerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemDrawerLayoutBinding b = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_drawer_layout, parent, false);
        // The listeners are captured per holder here, so changing them later with setClicker does
        // not reach holders that already exist.
        return new DrawerViewHolder(b, itemClick, settingClicker);
    }

    @Override
    public void onBindViewHolder(@NonNull DrawerViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    static class DrawerViewHolder extends RecyclerView.ViewHolder {
        private final ItemDrawerLayoutBinding mBinding;
        private final OnItemClicked<DrawerItemViewModel> itemClick;
        private SettingsClicker settingClicker;

        public DrawerViewHolder(ItemDrawerLayoutBinding binding, OnItemClicked<DrawerItemViewModel> clicker, SettingsClicker clicker1) {
            super(binding.getRoot());
            mBinding = binding;
            itemClick = clicker;
            settingClicker = clicker1;
        }

        public void bind(DrawerItemViewModel model) {
            // Generated BR ids for the layout's model, clicker and settings variables
            mBinding.setVariable(6, model);

            // The settings listener is bound only when an item listener exists. A row without an
            // item listener gets neither.
            if (itemClick != null) {
                mBinding.setVariable(1, itemClick);
                mBinding.setVariable(7, settingClicker);
            }
            // Applies the bindings now instead of on the next frame, so a recycled row never shows
            // the previous item's data.
            mBinding.executePendingBindings();
        }
    }
}

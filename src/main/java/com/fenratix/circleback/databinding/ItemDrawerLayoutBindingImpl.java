package com.fenratix.circleback.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel;
import com.fenratix.circleback.contactListing.drawer.OnItemClicked;
import com.fenratix.circleback.contactListing.drawer.SettingsClicker;
import com.fenratix.circleback.generated.callback.OnClickListener;

/**
 * Implements OnClickListener.Listener so the row click (source 1) and the settings click (source
 * 2) both route back into _internalCallbackOnClick.
 */
public class ItemDrawerLayoutBindingImpl extends ItemDrawerLayoutBinding implements OnClickListener.Listener {

    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // No id-only views. The root, the title, the count and settings carry tags and land at
        // slots 0 to 3.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final androidx.appcompat.widget.AppCompatTextView mboundView1;
    @NonNull
    private final androidx.appcompat.widget.AppCompatTextView mboundView2;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;

    public ItemDrawerLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ItemDrawerLayoutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observed local field: the model, registered at index 0 in setModel.
        super(bindingComponent, root, 1
            , (androidx.appcompat.widget.AppCompatImageView) bindings[3]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (androidx.appcompat.widget.AppCompatTextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (androidx.appcompat.widget.AppCompatTextView) bindings[2];
        this.mboundView2.setTag(null);
        this.settings.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new OnClickListener(this, 1);
        mCallback2 = new OnClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is the initial-pass bit. It attaches the click listeners and, through the
                // 0x9 mask, also fills every model-derived view.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 6 model, 1 clicker and 7 settingClicker, the ids DrawerListAdapter passes. Any other id
        // stores nothing and returns false.
        if (6 == variableId) {
            setModel((com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel) variable);
        }
        else if (1 == variableId) {
            setClicker((com.fenratix.circleback.contactListing.drawer.OnItemClicked<com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel>) variable);
        }
        else if (7 == variableId) {
            setSettingClicker((com.fenratix.circleback.contactListing.drawer.SettingsClicker) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setModel(@Nullable com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel Model) {
        // Observes the new model at field 0, so its change notifications reach onFieldChange.
        updateRegistration(0, Model);
        this.mModel = Model;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }
    public void setClicker(@Nullable com.fenratix.circleback.contactListing.drawer.OnItemClicked<com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel> Clicker) {
        this.mClicker = Clicker;
        synchronized(this) {
            // Bits 0x2 and 0x4 are never tested in executeBindings. Both listeners are read only
            // when a click happens, so no view changes here.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    public void setSettingClicker(@Nullable com.fenratix.circleback.contactListing.drawer.SettingsClicker SettingClicker) {
        this.mSettingClicker = SettingClicker;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeModel((com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeModel(com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel Model, int fieldId) {
        // Only field id 0, a change to the whole object, marks the model dirty.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel model = mModel;
        java.lang.String modelTitle = null;
        java.lang.String modelCount = null;

        // 0x9 means the model changed (0x1) or this is the initial pass (0x8).
        if ((dirtyFlags & 0x9L) != 0) {
                if (model != null) {
                    // read model.title
                    modelTitle = model.title;
                    // read model.count
                    modelCount = model.count;
                }
        }
        if ((dirtyFlags & 0x8L) != 0) {
            // Set once only. The callbacks read mModel and the listeners at click time.
            this.mboundView0.setOnClickListener(mCallback1);
            this.settings.setOnClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x9L) != 0) {
            // The adapters receive the model even when it is null, as the layout passes it as is.
            TextViewBindingAdapter.setText(this.mboundView1, modelTitle);
            DrawerItemViewModel.addFaceType(this.mboundView1, model);
            TextViewBindingAdapter.setText(this.mboundView2, modelCount);
            DrawerItemViewModel.addFaceType(this.mboundView2, model);
            DrawerItemViewModel.setupSettings(this.settings, model);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // clicker
                OnItemClicked<DrawerItemViewModel> clicker = mClicker;
                // model
                DrawerItemViewModel model = mModel;
                // clicker != null
                boolean clickerJavaLangObjectNull = false;

                clickerJavaLangObjectNull = (clicker) != (null);
                // Without a clicker the tap is ignored. The model may still be null here.
                if (clickerJavaLangObjectNull) {
                    clicker.onItemClicked(model);
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // settingClicker
                SettingsClicker settingClicker = mSettingClicker;
                // model
                DrawerItemViewModel model = mModel;
                // model.groupId
                java.lang.String modelGroupId = null;
                // model != null
                boolean modelJavaLangObjectNull = false;
                // settingClicker != null
                boolean settingClickerJavaLangObjectNull = false;

                settingClickerJavaLangObjectNull = (settingClicker) != (null);
                if (settingClickerJavaLangObjectNull) {
                    modelJavaLangObjectNull = (model) != (null);
                    // model.groupId is only read, and the listener only called, with a model.
                    if (modelJavaLangObjectNull) {
                        modelGroupId = model.groupId;
                        settingClicker.onSettingsClicked(modelGroupId);
                    }
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): model
        flag 1 (0x2L): clicker
        flag 2 (0x4L): settingClicker
        flag 3 (0x8L): null
    flag mapping end*/
}

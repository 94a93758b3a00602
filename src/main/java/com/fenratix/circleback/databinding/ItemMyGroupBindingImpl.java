/*
 * Drives the my-group row: it maps the inflated views into fields, records which inputs changed as
 * bits in mDirtyFlags, and applies them in executeBindings. Setters and item change notifications
 * only set bits and request a rebind. executeBindings takes and clears the bits under the object
 * lock, then reads the item's fields to set texts, icon, typeface and share-button visibility.
 * Clicks on the row and on the share button go through two OnClickListener objects tagged 1 and 2,
 * which call back into _internalCallbackOnClick, where the current item, index and listener are
 * read at click time.
 */
package com.fenratix.circleback.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.fenratix.circleback.R;
import com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel;
import com.fenratix.circleback.generated.callback.OnClickListener;

public class ItemMyGroupBindingImpl extends ItemMyGroupBinding implements OnClickListener.Listener {

    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // R.id.count is found by id and put in slot 6; slots 0 to 5 are filled from the views'
        // binding tags.
        sViewsWithIds.put(R.id.count, 6);
    }
    // views
    @NonNull
    private final androidx.appcompat.widget.AppCompatTextView countText;
    /**
     * Created once in the constructor with source ids 1 and 2; executeBindings attaches them only
     * when flag 0x8 is set.
     */
    @Nullable
    private final android.view.View.OnClickListener outerLayoutClickListener;
    @Nullable
    private final android.view.View.OnClickListener shareGroupClickListener;

    public ItemMyGroupBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Seven slots: root layout 0, icon 1, title 2, subtitle 3, count text 4, share button 5,
        // count container 6, matching the casts in the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ItemMyGroupBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 means only the item is observed, registered as slot 0 in
        // setItem.
        super(bindingComponent, root, 1
            , (android.widget.LinearLayout) bindings[6]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.ImageView) bindings[5]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            );
        // Clears the tags mapBindings used to locate each bound view; the count container, found
        // by id, is left alone.
        this.icon.setTag(null);
        this.countText = (androidx.appcompat.widget.AppCompatTextView) bindings[4];
        this.countText.setTag(null);
        this.outerLayout.setTag(null);
        this.shareGroup.setTag(null);
        this.subTitle.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        // listeners
        outerLayoutClickListener = new OnClickListener(this, 1);
        shareGroupClickListener = new OnClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only 0x8, the full-invalidate bit, which passes both the 0x9 item mask and
                // the 0x8 listener mask in executeBindings, so every view is bound once.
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Ids 4, 3 and 5 route to setItem, setIndex and setItemClickListener; any other id returns
        // false so the caller learns the layout has no such variable.
        boolean variableSet = true;
        if (4 == variableId) {
            setItem((com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel) variable);
        }
        else if (3 == variableId) {
            setIndex((java.lang.Integer) variable);
        }
        else if (5 == variableId) {
            setItemClickListener((com.fenratix.circleback.viewholder.MyGroupViewHolder.OnItemClickListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setItem(@Nullable com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel Item) {
        // Registers the new item as observable slot 0 and drops the previous registration, so
        // changes on an old item no longer mark this row dirty.
        updateRegistration(0, Item);
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    public void setIndex(@Nullable java.lang.Integer Index) {
        // Index and listener set their own bits (0x2, 0x4) but no view reads them in
        // executeBindings; they are read in _internalCallbackOnClick, so a new value takes effect
        // on the next click.
        this.mIndex = Index;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    public void setItemClickListener(@Nullable com.fenratix.circleback.viewholder.MyGroupViewHolder.OnItemClickListener ItemClickListener) {
        this.mItemClickListener = ItemClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeItem((com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeItem(com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel Item, int fieldId) {
        // Only fieldId 0 marks the item dirty and returns true; a notification for any other field
        // id is ignored and triggers no rebind.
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
        boolean itemIsShared = false;
        boolean itemIsDefaultGroup = false;
        // Copying and clearing the flags under the lock means a setter that runs during binding
        // sets fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel item = mItem;
        java.lang.String itemSharedBy = null;
        java.lang.String itemTitle = null;
        java.lang.String itemCount = null;
        boolean itemIsDefaultGroupBooleanTrueItemIsShared = false;
        int itemIsDefaultGroupBooleanTrueItemIsSharedViewGONEViewVISIBLE = 0;

        // Mask 0x9 is item (0x1) or full invalidate (0x8). With a null item the four locals keep
        // their defaults: false and null texts.
        if ((dirtyFlags & 0x9L) != 0) {
                if (item != null) {
                    // read item.isDefaultGroup
                    itemIsDefaultGroup = item.isDefaultGroup;
                    // read item.sharedBy
                    itemSharedBy = item.sharedBy;
                    // read item.title
                    itemTitle = item.title;
                    // read item.count
                    itemCount = item.count;
                }
                // Bit 0x20 or 0x10 records which branch of isDefaultGroup ? true : isShared is
                // live; only 0x10 causes isShared to be read below.
                if ((dirtyFlags & 0x9L) != 0) {
                    if(itemIsDefaultGroup) {
                            dirtyFlags |= 0x20L;
                    }
                    else {
                            dirtyFlags |= 0x10L;
                    }
                }
        }
        // item.isShared is only read for groups that are not default groups
        if ((dirtyFlags & 0x10L) != 0) {
                if (item != null) {
                    // read item.isShared
                    itemIsShared = item.isShared;
                }
        }

        if ((dirtyFlags & 0x9L) != 0) {
                // Example: a default group gives true and the share button is GONE; a non-default
                // shared group also gives GONE; a non-default unshared group, or a null item,
                // gives false and VISIBLE.
                itemIsDefaultGroupBooleanTrueItemIsShared = ((itemIsDefaultGroup) ? (true) : (itemIsShared));
                if ((dirtyFlags & 0x9L) != 0) {
                    if(itemIsDefaultGroupBooleanTrueItemIsShared) {
                            dirtyFlags |= 0x80L;
                    }
                    else {
                            dirtyFlags |= 0x40L;
                    }
                }
                itemIsDefaultGroupBooleanTrueItemIsSharedViewGONEViewVISIBLE = ((itemIsDefaultGroupBooleanTrueItemIsShared) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
        }

        if ((dirtyFlags & 0x9L) != 0) {
                    // setupIcon and addFaceType receive the item itself, which may be null, rather
                    // than one of its fields.
                    DrawerItemViewModel.setupIcon(this.icon, item);
                    TextViewBindingAdapter.setText(this.countText, itemCount);
                    DrawerItemViewModel.addFaceType(this.countText, item);
                    this.shareGroup.setVisibility(itemIsDefaultGroupBooleanTrueItemIsSharedViewGONEViewVISIBLE);
                    TextViewBindingAdapter.setText(this.subTitle, itemSharedBy);
                    TextViewBindingAdapter.setText(this.title, itemTitle);
                    DrawerItemViewModel.addFaceType(this.title, item);
        }
        // Click listeners are attached only on a full invalidate, since they never change after
        // construction.
        if ((dirtyFlags & 0x8L) != 0) {
            this.outerLayout.setOnClickListener(this.outerLayoutClickListener);
            this.shareGroup.setOnClickListener(this.shareGroupClickListener);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // item
        com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel item = mItem;
        // index
        java.lang.Integer index = mIndex;
        // itemClickListener != null
        boolean itemClickListenerJavaLangObjectNull = false;
        // itemClickListener
        com.fenratix.circleback.viewholder.MyGroupViewHolder.OnItemClickListener itemClickListener = mItemClickListener;

        // Both sources call the same onItemClick; the listener can tell row taps from share-button
        // taps only by the view passed as the second argument.
        switch(sourceId) {
            case 1: {
                    // itemClickListener != null
                    itemClickListenerJavaLangObjectNull = (itemClickListener) != (null);
                    if (itemClickListenerJavaLangObjectNull) {
                        itemClickListener.onItemClick(item, callbackArg_0, index);
                    }
                break;
            }
            case 2: {
                    // itemClickListener != null
                    itemClickListenerJavaLangObjectNull = (itemClickListener) != (null);
                    if (itemClickListenerJavaLangObjectNull) {
                        itemClickListener.onItemClick(item, callbackArg_0, index);
                    }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): index
        flag 2 (0x4L): itemClickListener
        flag 3 (0x8L): null
        flag 4 (0x10L): item.isDefaultGroup ? true : item.isShared
        flag 5 (0x20L): item.isDefaultGroup ? true : item.isShared
        flag 6 (0x40L): item.isDefaultGroup ? true : item.isShared ? View.GONE : View.VISIBLE
        flag 7 (0x80L): item.isDefaultGroup ? true : item.isShared ? View.GONE : View.VISIBLE
    flag mapping end*/
}

/*
 * Concrete binding for fragment_drawer that owns four nested ItemDrawerLayoutBinding children from
 * included layouts. The constructor has mapBindings fill a 13-slot array: slot 0 is the
 * NestedScrollView root, slot 1 is the more LinearLayout that hosts the includes in slots 2 to 5,
 * and slots 6 to 12 hold the views in sViewsWithIds. It then registers each child with
 * setContainedBinding. After that, invalidateAll, hasPendingBindings, setLifecycleOwner and
 * executeBindings act on this binding and then on all four children, and onFieldChange maps a
 * child's change to one bit of mDirtyFlags.
 */
package com.fenratix.circleback.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.fenratix.circleback.BR;
import com.fenratix.circleback.R;

public class FragmentDrawerBindingImpl extends FragmentDrawerBinding {

    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // 13 slots are the root plus 12 tracked views. setIncludes ties slot 1, the more
        // container, to four uses of item_drawer_layout whose bindings land in slots 2 to 5.
        sIncludes = new IncludedLayouts(13);
        sIncludes.setIncludes(1, 
            new String[] {"item_drawer_layout", "item_drawer_layout", "item_drawer_layout", "item_drawer_layout"},
            new int[] {2, 3, 4, 5},
            new int[] {R.layout.item_drawer_layout, R.layout.item_drawer_layout,
                R.layout.item_drawer_layout, R.layout.item_drawer_layout});
        sViewsWithIds = new SparseIntArray();
        // Views outside the includes take slots 6 to 12, after the include slots, matching the
        // indices cast in the private constructor.
        sViewsWithIds.put(R.id.groups, 6);
        sViewsWithIds.put(R.id.showMore, 7);
        sViewsWithIds.put(R.id.createGroup, 8);
        sViewsWithIds.put(R.id.txtGroup, 9);
        sViewsWithIds.put(R.id.inviteGroup, 10);
        sViewsWithIds.put(R.id.txtInvite, 11);
        sViewsWithIds.put(R.id.txtMore, 12);
    }
    // views
    @NonNull
    private final androidx.core.widget.NestedScrollView mboundView0;

    public FragmentDrawerBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private FragmentDrawerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 4 is the local field count: one observable slot per included binding, numbered 0 to 3 in
        // onFieldChange and separate from the array slots.
        super(bindingComponent, root, 4
            , (android.widget.RelativeLayout) bindings[8]
            , (androidx.recyclerview.widget.RecyclerView) bindings[6]
            , (android.widget.RelativeLayout) bindings[10]
            , (com.fenratix.circleback.databinding.ItemDrawerLayoutBinding) bindings[4]
            , (com.fenratix.circleback.databinding.ItemDrawerLayoutBinding) bindings[5]
            , (com.fenratix.circleback.databinding.ItemDrawerLayoutBinding) bindings[3]
            , (com.fenratix.circleback.databinding.ItemDrawerLayoutBinding) bindings[2]
            , (android.widget.LinearLayout) bindings[1]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[9]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[11]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[12]
            );
        // Makes this binding the container of each child, so a child's rebind request defers to
        // this parent, which runs the child through executeBindingsOn.
        setContainedBinding(this.itemAllContacts);
        setContainedBinding(this.itemArchive);
        setContainedBinding(this.itemEmailCaptures);
        setContainedBinding(this.itemScannedCards);
        this.mboundView0 = (androidx.core.widget.NestedScrollView) bindings[0];
        // Clears the tags mapBindings used to find the root and the include host, then setRootTag
        // stores this binding on the root.
        this.mboundView0.setTag(null);
        this.more.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is bit 4, this layout's own flag; the children are invalidated directly
                // rather than through bits 0 to 3.
                mDirtyFlags = 0x10L;
        }
        itemScannedCards.invalidateAll();
        itemEmailCaptures.invalidateAll();
        itemAllContacts.invalidateAll();
        itemArchive.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Checked after the own flags, so a parent with clean flags still reports pending work
        // when any child has some.
        if (itemScannedCards.hasPendingBindings()) {
            return true;
        }
        if (itemEmailCaptures.hasPendingBindings()) {
            return true;
        }
        if (itemAllContacts.hasPendingBindings()) {
            return true;
        }
        if (itemArchive.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Forwarded so each child binding observes the same lifecycle as this one.
        itemScannedCards.setLifecycleOwner(lifecycleOwner);
        itemEmailCaptures.setLifecycleOwner(lifecycleOwner);
        itemAllContacts.setLifecycleOwner(lifecycleOwner);
        itemArchive.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Field ids 0 to 3 follow the order all contacts, scanned cards, email captures, archive,
        // which differs from the slot order. Any other id reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeItemAllContacts((com.fenratix.circleback.databinding.ItemDrawerLayoutBinding) object, fieldId);
            case 1 :
                return onChangeItemScannedCards((com.fenratix.circleback.databinding.ItemDrawerLayoutBinding) object, fieldId);
            case 2 :
                return onChangeItemEmailCaptures((com.fenratix.circleback.databinding.ItemDrawerLayoutBinding) object, fieldId);
            case 3 :
                return onChangeItemArchive((com.fenratix.circleback.databinding.ItemDrawerLayoutBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeItemAllContacts(com.fenratix.circleback.databinding.ItemDrawerLayoutBinding ItemAllContacts, int fieldId) {
        // Only a whole-object change (BR._all) sets the bit, and returning true asks the base
        // class for a rebind; with 0x10 already set, this gives 0x11.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeItemScannedCards(com.fenratix.circleback.databinding.ItemDrawerLayoutBinding ItemScannedCards, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeItemEmailCaptures(com.fenratix.circleback.databinding.ItemDrawerLayoutBinding ItemEmailCaptures, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeItemArchive(com.fenratix.circleback.databinding.ItemDrawerLayoutBinding ItemArchive, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    // Bit 3: starting from 0x10, a BR._all change here gives 0x18.
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Flags are reset before the children run, so a change reported during the pass sets a
        // fresh bit instead of being wiped.
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // Runs each child's pending bindings now, in the same pass, rather than waiting for the
        // child's own scheduled rebind.
        executeBindingsOn(itemScannedCards);
        executeBindingsOn(itemEmailCaptures);
        executeBindingsOn(itemAllContacts);
        executeBindingsOn(itemArchive);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): itemAllContacts
        flag 1 (0x2L): itemScannedCards
        flag 2 (0x4L): itemEmailCaptures
        flag 3 (0x8L): itemArchive
        flag 4 (0x10L): null
    flag mapping end*/
}

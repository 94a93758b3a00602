/*
 * Concrete binding for the contacts layout. A static table places twenty view IDs in slots 1–20,
 * mapBindings fills an array of 21 entries from the root, and the private constructor casts each
 * entry into the parent's field. The root DrawerLayout is itself the public drawerLayout field, so
 * no private root field exists. A dirty flag synchronized on the instance records pending work,
 * and executeBindings clears it without touching any view.
 */
package com.fenratix.circleback.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.fenratix.circleback.R;

public class ActivityMyContactsBindingImpl extends ActivityMyContactsBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Menu rows and their labels take adjacent slots, for example selectContacts 7 and
        // txtSelectContacts 8. Slot 0 stays reserved for the root drawer.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 1);
        sViewsWithIds.put(R.id.titleBar, 2);
        sViewsWithIds.put(R.id.title, 3);
        sViewsWithIds.put(R.id.count, 4);
        sViewsWithIds.put(R.id.container, 5);
        sViewsWithIds.put(R.id.fabBGLayout, 6);
        sViewsWithIds.put(R.id.selectContacts, 7);
        sViewsWithIds.put(R.id.txtSelectContacts, 8);
        sViewsWithIds.put(R.id.scanContact, 9);
        sViewsWithIds.put(R.id.txtScanContact, 10);
        sViewsWithIds.put(R.id.createContact, 11);
        sViewsWithIds.put(R.id.txtCreateContact, 12);
        sViewsWithIds.put(R.id.addToGroup, 13);
        sViewsWithIds.put(R.id.txtAddToGroup, 14);
        sViewsWithIds.put(R.id.sortToLastName, 15);
        sViewsWithIds.put(R.id.txtSortToLastName, 16);
        sViewsWithIds.put(R.id.groupSettings, 17);
        sViewsWithIds.put(R.id.txtGroupSettings, 18);
        sViewsWithIds.put(R.id.fab, 19);
        sViewsWithIds.put(R.id.navigationView, 20);
    }

    public ActivityMyContactsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 21 is the twenty ID slots plus slot 0 for the root; adding an ID to the table needs a
        // matching increase here.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 21, sIncludes, sViewsWithIds));
    }
    private ActivityMyContactsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // drawerLayout reads slot 0, the root, while navigationView reads slot 20 and fabBGLayout
        // reads slot 6 as a plain View. Each cast must agree with the view the table assigns to
        // that slot.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.FrameLayout) bindings[5]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
            , (android.widget.LinearLayout) bindings[11]
            , (androidx.drawerlayout.widget.DrawerLayout) bindings[0]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[19]
            , (android.view.View) bindings[6]
            , (android.widget.LinearLayout) bindings[17]
            , (com.google.android.material.navigation.NavigationView) bindings[20]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.LinearLayout) bindings[15]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (android.widget.LinearLayout) bindings[2]
            , (androidx.appcompat.widget.Toolbar) bindings[1]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[14]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[12]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[18]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[10]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[16]
            );
        // The root's tag is cleared through drawerLayout, which holds slot 0, and setRootTag then
        // attaches this binding to the root.
        this.drawerLayout.setTag(null);
        setRootTag(root);
        // Runs after all fields and tags are set, so the rebind it schedules sees a complete
        // binding.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites the all-ones initial value with bit 0, the single flag this layout
                // uses.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero value counts as pending, so both the initial all-ones value and the
            // value 1 set by invalidateAll report true.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false for every field ID because the parent was told there are 0 local fields to
        // observe.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // The reset is the whole rebind for this layout, since no view reads an expression; it
            // also ends the pending state reported by hasPendingBindings.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}

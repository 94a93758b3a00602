// Stand-in for the DialogPlus library's dialog API (a list dialog with a header): the app's own small working dialog, written from its callers.

package com.orhanobut.dialogplus;

import android.view.View;

/**
 * Called when a row of a DialogPlus list is clicked; item is the adapter's getItem(position).
 */
public interface OnItemClickListener {
    void onItemClick(DialogPlus dialog, Object item, View view, int position);
}

package com.fenratix.circleback.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenratix.circleback.util.CBFont;

/**
 * Spinner adapter over a string-array resource that shows both the selected item and the drop-down
 * rows in the app font (Museo Sans 300), instead of the system font of the platform layouts.
 */
public class CBSpinnerAdapter extends ArrayAdapter<CharSequence> {

    public CBSpinnerAdapter(Context context, int textViewResId, CharSequence[] objects) {
        super(context, textViewResId, objects);
    }

    /**
     * Same as {@link ArrayAdapter#createFromResource(Context, int, int)}: the entries of the array
     * resource, each shown in a row of the given layout, whose root must be a TextView.
     */
    public static CBSpinnerAdapter createFromResource(Context context, int textArrayResId, int textViewResId) {
        // Plain array entries come back as String objects, so callers may cast an item to String.
        CharSequence[] strings = context.getResources().getTextArray(textArrayResId);
        return new CBSpinnerAdapter(context, textViewResId, strings);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return applyFont(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return applyFont(super.getDropDownView(position, convertView, parent));
    }

    private View applyFont(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(CBFont.TYPEFACE.museoSans300());
        }
        return view;
    }
}

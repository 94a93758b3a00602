/*
 * Holds the data for one drawer row, either in the adapter list or in an included fixed row.
 * Callers set its public fields directly. The layouts call the bindIcon, bindSettings and
 * bindFaceType adapters with the row's model to pick its icon, show or hide its settings button,
 * and set its typeface. equals and hashCode use only title and count, and DIFF_CALLBACK builds on
 * them to decide when a list row must rebind.
 */
package com.fenratix.circleback.contactListing.drawer;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.BaseObservable;
import androidx.databinding.BindingAdapter;
import androidx.recyclerview.widget.DiffUtil;

import com.fenratix.circleback.R;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBLog;

import java.io.Serializable;
import java.util.Objects;

public class DrawerItemViewModel extends BaseObservable implements Serializable {

    public String title = "";
    public String count = "";
    public String groupId = "";
    public String color = "";
    public boolean isDefaultGroup;
    public ItemType itemType = ItemType.MY_CONTACTS;
    public boolean isShared;
    /**
     * When true, setupSettings hides the settings icon whatever the item type.
     */
    public boolean notOnDrawer;
    public String sharedBy = "";

    /**
     * Rows are identified by title, so two groups with the same title count as the same item.
     * Contents compare title, count, color and isShared, so a change to any of them rebinds the row.
     */
    static DiffUtil.ItemCallback<DrawerItemViewModel> DIFF_CALLBACK = new DiffUtil.ItemCallback<DrawerItemViewModel>() {
        @Override
        public boolean areItemsTheSame(@NonNull DrawerItemViewModel oldItem, @NonNull DrawerItemViewModel newItem) {
            return oldItem.title.equals(newItem.title);
        }

        @Override
        public boolean areContentsTheSame(@NonNull DrawerItemViewModel oldItem, @NonNull DrawerItemViewModel newItem) {
            return oldItem.equals(newItem) && Objects.equals(oldItem.color, newItem.color) && oldItem.isShared == newItem.isShared;
        }
    };

    @BindingAdapter("bindIcon")
    public static void setupIcon(AppCompatImageView imgIcon, DrawerItemViewModel model) {
        switch (model.itemType) {
            case MY_CONTACTS:
                imgIcon.setImageResource(R.drawable.ic_my_contacts);
                break;
            case GROUP:
                // Favorites and archive are recognized by comparing the title with the localized
                // strings, not by groupId.
                if (model.title.equalsIgnoreCase(imgIcon.getResources().getString(R.string.favorites))) {
                    imgIcon.setImageResource(R.drawable.ic_star);
                } else if (model.title.equalsIgnoreCase(imgIcon.getResources().getString(R.string.archive))) {
                    imgIcon.setImageResource(R.drawable.ic_archive);
                } else {
                    try {
                        imgIcon.setPadding(10, 10, 10, 10);
                        // mutate gives this row its own drawable state, so tinting it does not
                        // recolor other rows that share the same resource.
                        imgIcon.setImageDrawable(imgIcon.getResources().getDrawable(R.drawable.bg_group_color).mutate());
                        ((GradientDrawable) imgIcon.getDrawable()).setColor(Color.parseColor(model.color));
                    } catch (Exception e) {
                        CBLog.log(e.getMessage());
                    }
                }
                break;
            case SCANNED_CARDS:
                imgIcon.setImageResource(R.drawable.ic_scan_cards);
                break;
            case EMAIL_CAPTURES:
                imgIcon.setImageResource(R.drawable.ic_email_capture);
                break;
            case ALL_CONTACTS:
                imgIcon.setImageResource(R.drawable.ic_all_contacts);
                break;
        }
    }

    @BindingAdapter("bindSettings")
    public static void setupSettings(AppCompatImageView imgSettings, DrawerItemViewModel model) {
        // Only GROUP rows can show settings. The next check then hides it for favorites, archive,
        // shared groups and rows flagged notOnDrawer.
        imgSettings.setVisibility(model.itemType == ItemType.GROUP ? View.VISIBLE : View.GONE);
        if (model.title.equalsIgnoreCase(imgSettings.getResources().getString(R.string.favorites)) || model.title.equalsIgnoreCase(imgSettings.getResources().getString(R.string.archive)) || model.notOnDrawer || model.isShared) {
            imgSettings.setVisibility(View.GONE);
        }
    }

    @BindingAdapter("bindFaceType")
    public static void addFaceType(AppCompatTextView txtTitle, DrawerItemViewModel model) {
        // The model is ignored, so every title gets the same typeface.
        Typeface typeface = CBFont.TYPEFACE.museoSans500();
        txtTitle.setTypeface(typeface);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DrawerItemViewModel that = (DrawerItemViewModel) o;
        // color and isShared are left out, so areContentsTheSame checks them on top of this.
        return Objects.equals(title, that.title) && Objects.equals(count, that.count);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, count);
    }
}

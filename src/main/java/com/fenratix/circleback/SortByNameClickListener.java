package com.fenratix.circleback;

import android.view.View;
import android.widget.TextView;

import com.fenratix.circleback.util.CBPreferences;

/** The sort menu's "by name" row (sort order 0): saves the order, marks the row and re-sorts the pages. */
class SortByNameClickListener implements View.OnClickListener {

    private final SIQUpdatesCarouselActivity activity;

    SortByNameClickListener(SIQUpdatesCarouselActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CBPreferences.saveSIQUpdateSortOrder(0);
        activity.sortByName = true;
        activity.findViewById(R.id.sortByNameCheckImage).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.sortByRecencyCheckImage).setVisibility(View.GONE);
        ((TextView) activity.findViewById(R.id.sortByNameText)).setTextColor(activity.getResources().getColor(R.color.colorPrimary));
        ((TextView) activity.findViewById(R.id.sortByRecencyText)).setTextColor(activity.getResources().getColor(R.color.color666666));
        activity.hideSortMenu();
        activity.reloadPages();
    }
}

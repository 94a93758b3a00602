package com.fenratix.circleback;

import android.view.View;
import android.widget.TextView;

import com.fenratix.circleback.util.CBPreferences;

/** The sort menu's "by recency" row (sort order 1): saves the order, marks the row and re-sorts the pages. */
class SortByRecencyClickListener implements View.OnClickListener {

    private final SIQUpdatesCarouselActivity activity;

    SortByRecencyClickListener(SIQUpdatesCarouselActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CBPreferences.saveSIQUpdateSortOrder(1);
        activity.sortByName = false;
        activity.findViewById(R.id.sortByRecencyCheckImage).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.sortByNameCheckImage).setVisibility(View.GONE);
        ((TextView) activity.findViewById(R.id.sortByRecencyText)).setTextColor(activity.getResources().getColor(R.color.colorPrimary));
        ((TextView) activity.findViewById(R.id.sortByNameText)).setTextColor(activity.getResources().getColor(R.color.color666666));
        activity.hideSortMenu();
        activity.reloadPages();
    }
}

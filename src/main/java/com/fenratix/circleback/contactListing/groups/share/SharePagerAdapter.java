/*
 * Supplies the fragments for the group sharing pager: a ShareFragment listing members and, at
 * position 1, one listing pending members, both built for the same group id and shared flag. With
 * NUM_ITEMS at 1, getCount makes the pager request position 0 only.
 */
package com.fenratix.circleback.contactListing.groups.share;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class SharePagerAdapter extends FragmentPagerAdapter {
    public static int NUM_ITEMS = 1;
    private String groupId;
    private  boolean isShared;

    public SharePagerAdapter(FragmentManager fragmentManager, String groupId, boolean isShared) {
        super(fragmentManager);
        this.groupId = groupId;
        this.isShared = isShared;
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    @Override
    public Fragment getItem(int position) {
        // The first argument to newInstance selects the list: false at position 0, true at
        // position 1. Any other position gets null.
        switch (position) {
            case 0:
                return ShareFragment.newInstance(false, groupId, isShared);
            case 1:
                return ShareFragment.newInstance(true, groupId, isShared);

            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
            // Every position other than 0 is titled "Pending Members".
            return position == 0 ? "Members" : "Pending Members";
    }

}

/*
 * Shows a paged help guide chosen by the KEY_HELP extra: HELP_SIQ gives five pages and HELP_DUPES
 * gives two. Opening a guide records it as seen in CBPreferences at once. Each page is a
 * HelpFragment built from a layout and a reference to the pager. Back steps one page at a time
 * until the first page, then behaves as usual.
 */
package com.fenratix.circleback;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenratix.circleback.fragment.HelpFragment;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

public class HelpOverlayActivity extends CBActivity {
    private ViewPager pager;

    /**
     * Name of the int extra onCreate reads to pick a guide; its value is compared with HELP_SIQ or
     * HELP_DUPES.
     */
    public static final String KEY_HELP = "key_help";
    public static final int HELP_SIQ = 1;
    public static final int HELP_DUPES = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_overlay);
        pager = (ViewPager) findViewById(R.id.pager);

        pager = (ViewPager) findViewById(R.id.pager);
        // Leaves an 8dp gap between pages, converted to pixels for this screen, and fills it
        // black.
        pager.setPageMargin(CBUtil.convertDpToPixels(8f, this));
        pager.setPageMarginDrawable(new ColorDrawable(getResources().getColor(R.color.colorBlack)));

        // A missing extra gives -1, which matches neither constant, so no adapter is set and no
        // seen flag is saved.
        if (getIntent().getIntExtra(KEY_HELP, -1) == HELP_SIQ) {
            SIQPagerAdapter adapter = new SIQPagerAdapter(getFragmentManager());
            pager.setAdapter(adapter);
            // Recorded as soon as the guide opens, not when the user reaches its last page.
            CBPreferences.saveSiqHelpSeen(true);
        } else if (getIntent().getIntExtra(KEY_HELP, -1) == HELP_DUPES) {
            DupPagerAdapter adapter = new DupPagerAdapter(getFragmentManager());
            pager.setAdapter(adapter);
            CBPreferences.saveDupeHelpSeen(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on page n > 0 moves to page n - 1 with animation and consumes the key, for example
        // from page 3 to page 2. On page 0, and for other keys, the default handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1, true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * FragmentStatePagerAdapter asks getItem for pages as needed, and each call builds a new
     * HelpFragment from the page's layout.
     */
    private class SIQPagerAdapter extends FragmentStatePagerAdapter {
        public SIQPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return HelpFragment.newInstance(R.layout.fragment_help_siq1, pager);
                case 1:
                    return HelpFragment.newInstance(R.layout.fragment_help_siq2, pager);
                case 2:
                    return HelpFragment.newInstance(R.layout.fragment_help_siq3, pager);
                case 3:
                    return HelpFragment.newInstance(R.layout.fragment_help_siq4, pager);
                case 4:
                // Position 4 and any higher value share the last page; getCount limits positions
                // to 0 through 4.
                default:
                    return HelpFragment.newInstance(R.layout.fragment_help_siq5, pager);
            }
        }

        @Override
        public int getCount() {
            return 5;
        }
    }

    private class DupPagerAdapter extends FragmentStatePagerAdapter {
        public DupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Duplicates pages also pass a drawable to HelpFragment.newInstance, which the
                    // guide pages here do not.
                    return HelpFragment.newInstance(R.layout.fragment_help_dup1, pager, R.drawable.edudup1);
                case 1:
                    return HelpFragment.newInstance(R.layout.fragment_help_dup2, pager, R.drawable.edudup2);
                default:
                    return HelpFragment.newInstance(R.layout.fragment_help_dup2, pager);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}

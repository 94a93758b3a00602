// Stand-in for the obfuscated support-library pager adapter android.support.a.a.e (a FragmentStatePagerAdapter over android.app.FragmentManager), written from its one subclass (SIQUpdatesCarouselActivity); AndroidX's legacy FragmentStatePagerAdapter does the work.

package android.support.a.a;

import android.app.Fragment;
import android.app.FragmentManager;

import androidx.legacy.app.FragmentStatePagerAdapter;

public abstract class e extends FragmentStatePagerAdapter {

    public e(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /** The page's fragment (getItem). */
    public abstract Fragment a(int position);

    /** The page count (getCount). */
    public abstract int b();

    /** A page's position after a data change (getItemPosition). */
    public int a(Object object) {
        return POSITION_UNCHANGED;
    }

    /** notifyDataSetChanged. */
    public void c() {
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return a(position);
    }

    @Override
    public int getCount() {
        return b();
    }

    @Override
    public int getItemPosition(Object object) {
        return a(object);
    }
}

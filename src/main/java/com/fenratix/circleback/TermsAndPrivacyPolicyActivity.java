/*
 * Shows a two-page legal screen, privacy policy at index 0 and terms of use at index 1, as
 * swipeable pages tied to action-bar tabs. onCreate builds a pager adapter that makes one fragment
 * per position. It adds one custom-styled tab per page and links the two both ways: a swipe
 * selects the matching tab, and a tab selection moves the pager. A string extra, keyed by a string
 * resource, picks the starting page.
 */
package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenratix.circleback.fragment.TermsAndPrivacyPolicyFragment;
import com.fenratix.circleback.util.CBFont;

import java.util.Locale;

public class TermsAndPrivacyPolicyActivity extends Activity implements ActionBar.TabListener {
	
	private SectionsPagerAdapter mSectionsPagerAdapter;

	private ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_and_privacypolicy);

		final ActionBar actionBar = getActionBar();

		if (actionBar != null) {

			actionBar.setTitle(CBFont
					.forActionBar(R.string.legal_normal));

			actionBar.setHomeButtonEnabled(false);

			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}

		mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		// Swipes update the tab here, and onTabSelected does the reverse, so the pager and the tab
		// bar always show the same index.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		// Tabs are added in adapter order, so tab i and page i share an index, which both
		// listeners depend on.
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			ActionBar.Tab tab = actionBar.newTab();
			if (tab != null) {
				View tabView = LayoutInflater.from(this).inflate(
						R.layout.tab_view, null);

				TextView title = ((TextView) tabView.findViewById(R.id.title));
				title.setText(CBFont
						.getMuseo700Font(mSectionsPagerAdapter.getPageTitle(i)
								.toString()));

				tab.setCustomView(tabView);
				tab.setTabListener(this);
				actionBar.addTab(tab);
			}
		}

		// The target tab extra may be missing, in which case the first tab is shown
		String sTarget = getIntent()
				.getStringExtra(getString(R.string.action));
		if (sTarget == null) {
			sTarget = "";
		}
		// Only an exact match with the terms string opens page 1. Any other value, including a
		// missing extra turned into "", opens page 0; the tab and the pager are both set so they
		// agree.
		if (sTarget.equals(getString(R.string.terms))) {
			actionBar.setSelectedNavigationItem(1);
			mViewPager.setCurrentItem(1);
		} else {
			actionBar.setSelectedNavigationItem(0);
			mViewPager.setCurrentItem(0);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu.
		getMenuInflater().inflate(R.menu.menu_privacy_and_terms, menu);
		// Returning false means the inflated menu is not displayed.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.

		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page's fragment is built from its position. FragmentPagerAdapter calls this
			// only when it holds no fragment for that position yet.
			return TermsAndPrivacyPolicyFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			// The count of 2 matches the two title cases below and the index 1 that onCreate uses
			// for terms.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale.getDefault();
			switch (position) {
			case 0:
				return CBFont
						.forActionBar(R.string.privacy_policy);
			case 1:
				return CBFont
						.forActionBar(R.string.terms_of_use);
			}
			// Positions outside 0 and 1 have no title.
			return null;
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// The tab's position is used directly as the page index.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}
}

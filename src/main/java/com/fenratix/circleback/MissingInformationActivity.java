/*
 * Shows contacts that lack some information, with a drop-down filter bar that switches the list in
 * R.id.container between three fragments: all missing information, missing name and company, and
 * missing email and phone. Each filter title is a contact count from CBDataManager plus a label,
 * stored in filterTitles at the index given by MISSING_SELECTION_ORDER, and selectedFilter holds
 * the current index. Tapping the bar slides the menu down from above and fades in the dimming
 * sunscreen over 200 ms; hideFilterMenu plays the same animation in reverse. The select methods
 * change the fragment only when the selection changes, close the menu if it is open, and move the
 * check mark and highlight colour. The public setFilterTitles and setSorterVisibility methods let
 * other code refresh the counts or hide the bar.
 */
package com.fenratix.circleback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.fragment.MissingAllInformationFragment;
import com.fenratix.circleback.fragment.MissingNameCompanyFragment;
import com.fenratix.circleback.fragment.MissingPhoneEmailFragment;
import com.fenratix.circleback.util.CBFont;

import java.util.ArrayList;

public class MissingInformationActivity extends CBActivity {

    /**
     * Every replace uses this one tag, so the fragment in the container always carries the same
     * tag whichever filter is shown.
     */
    private static final String TAG_CURRENT_FRAGMENT = "current_name";

    private TextView filterBar;
    private View filterBarBackground, filterBarLine;
    /**
     * Filled in onCreate in the order 0, 1, 2, so each title's index matches a
     * MISSING_SELECTION_ORDER constant; for example, 12 contacts missing name and company give "12
     * " plus that label at index 1.
     */
    private final ArrayList<String> filterTitles = new ArrayList<>(3);
    /**
     * Holds -1 until onCreate sets it to ALL_INFORMATION. Code that calls
     * filterTitles.get(selectedFilter) depends on that step having run first.
     */
    private int selectedFilter = -1;
    /**
     * Set to true when the bar is tapped and back to false in hideFilterMenu. The select methods
     * read it to decide whether the menu needs closing.
     */
    private boolean isFilterOpen = false;
    private ValueAnimator animator;

    /**
     * These values are list indices as well as selection ids, so their order must match the order
     * in which onCreate adds the titles.
     */
    public static class MISSING_SELECTION_ORDER {
        public static final int ALL_INFORMATION = 0;
        public static final int NAME_COMPANY = 1;
        public static final int EMAIL_PHONE = 2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_missing_info);
        if (getActionBar() != null)
            getActionBar().setTitle(CBFont.forActionBar(R.string.missing));

        // Setup filter bar
        filterBar = (TextView)findViewById(R.id.filterBar);
        filterBar.setTypeface(CBFont.TYPEFACE.museoSans500());
        filterBar.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View _view) {
                        // If the container is already visible, this flag is set back to false
                        // almost at once by hideFilterMenu below.
                        isFilterOpen = true;

                        // Set filter bar text and arrow
                        filterBar.setText(R.string.select_filter);
                        filterBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_arrow_up, 0);

                        final View filterContainer = findViewById(R.id.fragmentFilter);
                        // A second tap while the menu is showing closes it. The bar text reverts
                        // to the current filter's title and the arrow points down again.
                        if (filterContainer.getVisibility() == View.VISIBLE) {
                            filterBar.setText(filterTitles.get(selectedFilter));
                            filterBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_arrow_down, 0);
                            hideFilterMenu();
                            return;
                        }

                        // Reset the view state to hidden
                        final View sunscreen = filterContainer.findViewById(R.id.sunscreen);
                        final View menu = filterContainer.findViewById(R.id.filterMenu);
                        sunscreen.setAlpha(0.0f);
                        menu.setTranslationY(-1 * menu.getMeasuredHeight());
                        filterContainer.setVisibility(View.VISIBLE);

                        // Animate to the 1.0 value to fade in
                        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator _valueAnimator) {
                                sunscreen.setAlpha((float) _valueAnimator.getAnimatedValue());
                                // With a measured height h, the translation is h*v - h. For h =
                                // 300 it moves from -300 at v = 0 through -150 at v = 0.5 to 0 at
                                // v = 1, its laid-out position.
                                menu.setTranslationY(menu.getMeasuredHeight() * (float) _valueAnimator.getAnimatedValue() - menu.getMeasuredHeight());
                            }
                        });
                        // Uses the same 200 ms as hideFilterMenu, so opening and closing take
                        // equal time.
                        animator.setDuration(200);
                        animator.start();
                    }
                }
        );

        filterBarBackground = findViewById(R.id.filterBarBackground);

        filterBarLine = findViewById(R.id.line);

        // Setup filter sunscreen
        findViewById(R.id.sunscreen).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View _view) {
                        hideFilterMenu();
                    }
                }
        );

        // The counts are read once here. They stay as they are until setFilterTitles stores fresh
        // ones.
        filterTitles.add(CBDataManager.INSTANCE.getMissingInfoContacts(CBDataManager.MissingInfo.ALL).size() + " " + getString(R.string.missing_all_contacts_info));
        filterTitles.add(CBDataManager.INSTANCE.getMissingInfoContacts(CBDataManager.MissingInfo.NAME_AND_COMPANY).size() + " " + getString(R.string.missing_nameandcompany));
        filterTitles.add(CBDataManager.INSTANCE.getMissingInfoContacts(CBDataManager.MissingInfo.EMAIL_AND_PHONE).size() + " " + getString(R.string.missing_phoneandemail));


        ((TextView) findViewById(R.id.optionOneText)).setTypeface(CBFont.TYPEFACE.museoSans500());
        ((TextView) findViewById(R.id.optionOneText)).setText(filterTitles.get(0));
        // Each option row calls a select method, and that method also closes the menu.
        findViewById(R.id.optionOneClickable).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View _view) {
                        selectFilterAllInformation();
                    }
                }
        );

        ((TextView) findViewById(R.id.optionTwoText)).setTypeface(CBFont.TYPEFACE.museoSans500());
        ((TextView) findViewById(R.id.optionTwoText)).setText(filterTitles.get(1));
        findViewById(R.id.optionTwoClickable).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View _view) {
                        selectFilterNameCompany();
                    }
                }
        );

        ((TextView) findViewById(R.id.optionThreeText)).setTypeface(CBFont.TYPEFACE.museoSans500());
        ((TextView) findViewById(R.id.optionThreeText)).setText(filterTitles.get(2));
        findViewById(R.id.optionThreeClickable).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View _view) {
                        selectFilterEmailPhone();
                    }
                }
        );





        // Select the first option
        selectedFilter = MISSING_SELECTION_ORDER.ALL_INFORMATION;
        filterBar.setText(filterTitles.get(MISSING_SELECTION_ORDER.ALL_INFORMATION));
        findViewById(R.id.optionOneCheckImage).setVisibility(View.VISIBLE);
        findViewById(R.id.optionTwoCheckImage).setVisibility(View.INVISIBLE);
        findViewById(R.id.optionThreeCheckImage).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.optionOneText)).setTextColor(
                getResources().getColor(R.color.colorPrimary));
        ((TextView) findViewById(R.id.optionTwoText)).setTextColor(
                getResources().getColor(R.color.color666666));
        ((TextView) findViewById(R.id.optionThreeText)).setTextColor(
                getResources().getColor(R.color.color666666));
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new MissingAllInformationFragment(), TAG_CURRENT_FRAGMENT)
                .commit();


    }

    /**
     * Runs the open animation backwards, from 1 to 0, so the menu slides up from 0 to -h while the
     * sunscreen fades out. The bar text is taken from selectedFilter, so callers must update it
     * before calling this method.
     */
    private void hideFilterMenu() {
        isFilterOpen = false;
        // Set filter bar text and arrow
        filterBar.setText(filterTitles.get(selectedFilter));
        filterBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_arrow_down, 0);

        // Animate to 0.0 value to fade out
        final View filterContainer = findViewById(R.id.fragmentFilter);
        final View sunscreen = filterContainer.findViewById(R.id.sunscreen);
        final View menu = filterContainer.findViewById(R.id.filterMenu);
        animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator _valueAnimator) {
                sunscreen.setAlpha((float) _valueAnimator.getAnimatedValue());
                // Same formula as when opening. Here v falls from 1 to 0, so the translation runs
                // from 0 back to minus the menu height.
                menu.setTranslationY(menu.getMeasuredHeight() * (float) _valueAnimator.getAnimatedValue() - menu.getMeasuredHeight());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Hide the container only once the fade-out has finished
                filterContainer.setVisibility(View.INVISIBLE);
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    /**
     * Reads the three counts again and writes them to the option rows and to filterTitles. The bar
     * text changes only when the menu is closed and _selection is the shown filter, because an
     * open menu shows the select-filter prompt instead.
     */
    public void setFilterTitles(int _selection) {

        if (!(isFilterOpen) && selectedFilter == _selection) {
            // Stays empty only for a _selection outside 0 to 2. The outer check makes that
            // reachable only while selectedFilter is itself out of range.
            String title = "";
            if (_selection == 0) {
                title = CBDataManager.INSTANCE.getMissingInfoContacts(CBDataManager.MissingInfo.ALL).size() + " " + getString(R.string.missing_all_contacts_info);
            } else if (_selection == 2) {
                title = CBDataManager.INSTANCE.getMissingInfoContacts(CBDataManager.MissingInfo.EMAIL_AND_PHONE).size() + " " + getString(R.string.missing_phoneandemail);
            } else if (_selection == 1) {
                title = CBDataManager.INSTANCE.getMissingInfoContacts(CBDataManager.MissingInfo.NAME_AND_COMPANY).size() + " " + getString(R.string.missing_nameandcompany);
            }

            filterBar.setText(title);
        }

        ((TextView) findViewById(R.id.optionOneText))
                .setText(CBDataManager.INSTANCE.getMissingInfoContacts(CBDataManager.MissingInfo.ALL).size() + " " + getString(R.string.missing_all_contacts_info));
        ((TextView) findViewById(R.id.optionTwoText))
                .setText(CBDataManager.INSTANCE.getMissingInfoContacts(CBDataManager.MissingInfo.NAME_AND_COMPANY).size() + " " + getString(R.string.missing_nameandcompany));
        ((TextView) findViewById(R.id.optionThreeText))
                .setText(CBDataManager.INSTANCE.getMissingInfoContacts(CBDataManager.MissingInfo.EMAIL_AND_PHONE).size() + " " + getString(R.string.missing_phoneandemail));
        // Storing the new titles means that a later hideFilterMenu puts the refreshed count on the
        // bar and not the count from onCreate.
        filterTitles.set(MISSING_SELECTION_ORDER.ALL_INFORMATION, CBDataManager.INSTANCE.getMissingInfoContacts(CBDataManager.MissingInfo.ALL).size() + " " + getString(R.string.missing_all_contacts_info));
        filterTitles.set(MISSING_SELECTION_ORDER.NAME_COMPANY, CBDataManager.INSTANCE.getMissingInfoContacts(CBDataManager.MissingInfo.NAME_AND_COMPANY).size() + " " + getString(R.string.missing_nameandcompany));
        filterTitles.set(MISSING_SELECTION_ORDER.EMAIL_PHONE, CBDataManager.INSTANCE.getMissingInfoContacts(CBDataManager.MissingInfo.EMAIL_AND_PHONE).size() + " " + getString(R.string.missing_phoneandemail));
    }

    /**
     * GONE removes the bar, its background and its line from the layout. The menu container is
     * left as it is.
     */
    public void setSorterVisibility(boolean shouldShow) {
        filterBar.setVisibility(
                shouldShow ? View.VISIBLE : View.GONE);
        filterBarBackground.setVisibility(
                shouldShow ? View.VISIBLE : View.GONE);
        filterBarLine.setVisibility(
                shouldShow ? View.VISIBLE : View.GONE);
    }

    /**
     * The fragment is replaced only when the selection actually changes. Tapping the current
     * option just closes the menu and applies the highlight again. The check marks and colours are
     * set in every case.
     */
    public void selectFilterAllInformation() {
        if (selectedFilter != MISSING_SELECTION_ORDER.ALL_INFORMATION) {
            selectedFilter = MISSING_SELECTION_ORDER.ALL_INFORMATION;

            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                    .replace(R.id.container, new MissingAllInformationFragment(), TAG_CURRENT_FRAGMENT)
                    .commit();
        }

        // The menu is closed after selectedFilter is updated, because hideFilterMenu writes the
        // title at selectedFilter onto the bar.
        if (isFilterOpen) hideFilterMenu();

        ((TextView) findViewById(R.id.optionOneText)).setTextColor(
                getResources().getColor(R.color.colorPrimary));
        ((TextView) findViewById(R.id.optionTwoText)).setTextColor(
                getResources().getColor(R.color.color666666));
        ((TextView) findViewById(R.id.optionThreeText)).setTextColor(
                getResources().getColor(R.color.color666666));
        findViewById(R.id.optionOneCheckImage).setVisibility(View.VISIBLE);
        findViewById(R.id.optionTwoCheckImage).setVisibility(View.INVISIBLE);
        findViewById(R.id.optionThreeCheckImage).setVisibility(View.INVISIBLE);
    }

    /**
     * Follows the same steps as selectFilterAllInformation, with index 1 and
     * MissingNameCompanyFragment.
     */
    public void selectFilterNameCompany() {
        if (selectedFilter != MISSING_SELECTION_ORDER.NAME_COMPANY) {
            selectedFilter = MISSING_SELECTION_ORDER.NAME_COMPANY;

            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                    .replace(R.id.container, new MissingNameCompanyFragment(), TAG_CURRENT_FRAGMENT)
                    .commit();
        }

        if (isFilterOpen) hideFilterMenu();

        ((TextView) findViewById(R.id.optionOneText)).setTextColor(
                getResources().getColor(R.color.color666666));
        ((TextView) findViewById(R.id.optionTwoText)).setTextColor(
                getResources().getColor(R.color.colorPrimary));
        ((TextView) findViewById(R.id.optionThreeText)).setTextColor(
                getResources().getColor(R.color.color666666));
        findViewById(R.id.optionOneCheckImage).setVisibility(View.INVISIBLE);
        findViewById(R.id.optionTwoCheckImage).setVisibility(View.VISIBLE);
        findViewById(R.id.optionThreeCheckImage).setVisibility(View.INVISIBLE);
    }

    /**
     * Follows the same steps as selectFilterAllInformation, with index 2 and
     * MissingPhoneEmailFragment.
     */
    public void selectFilterEmailPhone() {
        if (selectedFilter != MISSING_SELECTION_ORDER.EMAIL_PHONE) {
            selectedFilter = MISSING_SELECTION_ORDER.EMAIL_PHONE;
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                    .replace(R.id.container, new MissingPhoneEmailFragment(), TAG_CURRENT_FRAGMENT)
                    .commit();
        }

        if (isFilterOpen) hideFilterMenu();

        ((TextView) findViewById(R.id.optionOneText)).setTextColor(
                getResources().getColor(R.color.color666666));
        ((TextView) findViewById(R.id.optionTwoText)).setTextColor(
                getResources().getColor(R.color.color666666));
        ((TextView) findViewById(R.id.optionThreeText)).setTextColor(
                getResources().getColor(R.color.colorPrimary));
        findViewById(R.id.optionOneCheckImage).setVisibility(View.INVISIBLE);
        findViewById(R.id.optionTwoCheckImage).setVisibility(View.INVISIBLE);
        findViewById(R.id.optionThreeCheckImage).setVisibility(View.VISIBLE);
    }

    /**
     * Only passes the call on to the default behaviour. It does not close an open filter menu
     * first.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}

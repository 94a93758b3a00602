/*
 * First screen for users who are not logged in: a five-page swipe tour with a page indicator,
 * links to the terms and the privacy policy, and buttons that start the login or account-creation
 * screens for a result. A RESULT_OK from either screen finishes onboarding. Each resume records
 * the current time in the static startTime.
 */
package com.fenratix.circleback;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.fragment.OnBoardingFragment;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.widgets.CBDefaultPageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class OnboardingActivity extends Activity {

    public static final int REQUEST_CODE_LOGIN = 2;
    public static final int REQUEST_CODE_CREATE_ACCOUNT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() does not end onCreate, so the layout and listeners below are still set up
        // before the activity closes.
        if (CBAccountManager.isLogin()) {
            Toast.makeText(this, "Already logged in.", Toast.LENGTH_SHORT).show();
            finish();
        }

        setContentView(R.layout.activity_onboarding);

        // setStatusBarColor exists only from Lollipop on, so older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        ((ViewPager)findViewById(R.id.pager)).setAdapter(new ImagePagerAdapter(getFragmentManager()));
        ((CBDefaultPageIndicator)findViewById(R.id.pager_indicator_id)).setViewPager((ViewPager)findViewById(R.id.pager));

        ((TextView)findViewById(R.id.onboarding_login)).setTypeface(CBFont.TYPEFACE.museoSans700());
        findViewById(R.id.onboarding_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is sent even if put fails; the exception is printed and
                // params may then be empty.
                JSONObject params = new JSONObject();
                try {
                    params.put("type", "sso sign in");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
               CBAnalytics.getInstance().addMixpanelWithParam("onboarding action", params);

                // Calling overridePendingTransition straight after startActivityForResult applies
                // the slide-in-from-bottom animation to this launch.
                startActivityForResult(new Intent(OnboardingActivity.this, LoginActivity.class), REQUEST_CODE_LOGIN);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            }
        });

        ((TextView)findViewById(R.id.separator)).setTypeface(CBFont.TYPEFACE.museoSans700());

        ((TextView)findViewById(R.id.onboarding_terms)).setTypeface(CBFont.TYPEFACE.museoSans700());
        findViewById(R.id.onboarding_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OnboardingActivity.this, TermsAndPrivacyPolicyActivity.class);
                // The extra's key is the action string resource, and its value, terms here or
                // policy below, tells the opened screen which document to show.
                intent.putExtra(getString(R.string.action), getString(R.string.terms));
                startActivity(intent);
            }
        });

        ((TextView)findViewById(R.id.onboarding_and)).setTypeface(CBFont.TYPEFACE.museoSans300());

        ((TextView)findViewById(R.id.onboarding_policy)).setTypeface(CBFont.TYPEFACE.museoSans700());
        findViewById(R.id.onboarding_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OnboardingActivity.this, TermsAndPrivacyPolicyActivity.class);
                intent.putExtra(getString(R.string.action), getString(R.string.policy));
                startActivity(intent);
            }
        });

        ((Button)findViewById(R.id.onboarding_button_analyze)).setTypeface(CBFont.TYPEFACE.museoSans500());
        findViewById(R.id.onboarding_button_analyze).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike login, this path sends no analytics event and uses the default
                // transition.
                startActivityForResult(new Intent(OnboardingActivity.this, SingleSignOnActivity.class), REQUEST_CODE_CREATE_ACCOUNT);
            }
        });

        
    }

    @Override
    protected void onActivityResult(int _requestCode, int _responseCode, Intent _data) {
        super.onActivityResult(_requestCode, _responseCode, _data);
        // Any other result, such as a cancel, leaves the user on onboarding so they can try again.
        if (_requestCode == REQUEST_CODE_LOGIN && _responseCode == RESULT_OK)
            finish();

        if (_requestCode == REQUEST_CODE_CREATE_ACCOUNT && _responseCode == RESULT_OK)
            finish();
    }

    /**
     * A non-static inner class tied to this activity. It builds each page from its position alone.
     */
    public class ImagePagerAdapter extends FragmentPagerAdapter {

        public ImagePagerAdapter(FragmentManager _fragmentManager) {
            super(_fragmentManager);
        }

        @Override
        public Fragment getItem(int _position) {
            return OnBoardingFragment.newInstance(_position);
        }

        @Override
        public int getCount() {
            // Fixed at five pages, so OnBoardingFragment.newInstance is only ever called with
            // positions 0 to 4.
            return 5;
        }
    }

    /**
     * A public static value, overwritten with the wall-clock time in milliseconds each time this
     * activity resumes.
     */
    public static long startTime;

    @Override
    protected void onResume() {
        super.onResume();
        startTime = System.currentTimeMillis();
    }
}

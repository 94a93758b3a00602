package com.fenratix.circleback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.dorderia.DorderiaActivity;
import com.fenratix.circleback.bean.CBSuggestionsBean;
import com.fenratix.circleback.bean.CBTokenBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBSuggestionData;
import com.google.gson.Gson;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The analytics set-up at start, and the screens nothing in the app starts (legacy, marketing SDK). */
@RunWith(RobolectricTestRunner.class)
public class LeftoversTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    /** AppEventsLogger throws unless the Facebook SDK was initialized at the app's start. */
    @Test
    public void skipOnBenefitsLogsTheAppEventAndOpensTheDashboard() {
        CBTokenBean token = new CBTokenBean();
        token.value = "t";
        CBAccountManager.loginSuccess(token, "jane@example.com", "secret1");

        ESCBenefitsActivity benefits = TestApp.start(ESCBenefitsActivity.class);
        TestApp.click(benefits, R.id.skip);

        assertTrue(benefits.isFinishing());
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(benefits).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void legacyScreensOpenWithTheirExtras() {
        Robolectric.setupContentProvider(PicassoProvider.class); // a device creates it at start
        Gson gson = new Gson();
        CBData.getInstance().upsertContacts(Arrays.asList(gson.fromJson(
                "[{contactId:'c1',firstName:'Ann',lastName:'Lee'},{contactId:'c2',firstName:'Bob',lastName:'Stone'}]",
                CBContactBean[].class)));
        CBSuggestionData.putSuggestions(gson.fromJson(
                "{suggestions:[{contactId:'c1',suggestionId:'s1',rank:1,phones:[{suggestedValue:'555-0100',suggestionOperation:'Add'}]}]}",
                CBSuggestionsBean.class));

        ContactListActivity list = TestApp.start(ContactListActivity.class);
        assertEquals(2, list.getListView().getAdapter().getCount());
        assertTrue(StartApp.describe(list), StartApp.describe(list).contains("1 CircleBack Updates"));

        Intent toCarousel = new Intent(RuntimeEnvironment.getApplication(), SIQUpdatesCarouselActivity.class).putExtra("count", 10);
        SIQUpdatesCarouselActivity carousel = TestApp.start(SIQUpdatesCarouselActivity.class, toCarousel);
        assertEquals(1, carousel.contacts.size());
        assertEquals("AL", carousel.contacts.get(0).initials);
        assertEquals(1, carousel.pager.getAdapter().getCount());
        assertEquals(View.GONE, carousel.findViewById(R.id.noUpdates).getVisibility());

        Intent toDetail = new Intent(RuntimeEnvironment.getApplication(), SIQUpdateDetailActivity.class).putExtra("index", "c1");
        SIQUpdateDetailActivity detail = TestApp.start(SIQUpdateDetailActivity.class, toDetail);
        assertTrue(StartApp.describe(detail), StartApp.describe(detail).contains("Ann Lee"));

        // the marketing SDK's test-device link reaches its screen; this app never set the SDK's secret
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mkto://add_test_device?secret=s&token=t"));
        link.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(DorderiaActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        DorderiaActivity sdk = TestApp.start(DorderiaActivity.class, link);
        AlertDialog dialog = sdk.getLastDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The URL does not match this application.", shadowOf(dialog).getMessage().toString());
    }
}

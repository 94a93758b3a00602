package com.fenratix.circleback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.fenratix.circleback.bean.CBDupeSuggestionBean;
import com.fenratix.circleback.bean.CBMissingAllInformationBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBContactJobBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.data.CBDataManager.MissingInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CBDataManager's duplicate and missing-information queries over CBData's local store, as the
 * dashboard and review screens read them after CBDataMergeManager.diagnoseContacts. Offline, so
 * the auto-merge's delete is queued rather than sent.
 */
@RunWith(RobolectricTestRunner.class)
public class CBDataManagerTest {

    private final CBDataManager data = CBDataManager.INSTANCE;

    @Before
    public void setUp() {
        TestApp.reset();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void diagnoseMergesSameEmailOnlyContactsAndSuggestsTheRest() {
        data.loadContactsToDB(Arrays.asList(
                contact("a1", "John", "Smith", "john@a.com", "111", null),
                contact("a2", "john", "SMITH", "js@b.com", "222", null),
                contact("b1", "Mary", "", "mary@x.com", null, null),
                contact("b2", "", "Jones", "MARY@x.com", null, null),
                contact("e1", "", "", "dup@x.com", null, null),
                contact("e2", "", "", "dup@x.com", null, null),
                contact("z1", "Zed", "Ray", "zed@x.com", "999", null)));
        data.diagnoseContacts();

        // The email-only pair was merged: one stays, the other is gone and queued for deletion.
        boolean e1Left = CBData.getContact("e1") != null;
        assertTrue(e1Left ^ CBData.getContact("e2") != null);
        assertEquals(List.of(e1Left ? "e2" : "e1"), data.getDeletedIds());
        assertEquals(List.of("a1a2", "b1b2"), groupIds(data.getDuplicates()));

        // An ignored set stays hidden, also after the next diagnosis.
        data.ignoreDuplicates(new ArrayList<>(List.of("A1A2")));
        data.diagnoseContacts();
        assertEquals(List.of("b1b2"), groupIds(data.getDuplicates()));
        assertEquals(List.of("a1a2"), groupIds(data.getIgnoredDuplicates()));

        // A set with fewer than two stored contacts is no longer offered.
        CBData.getInstance().deleteContact("b2");
        assertEquals(List.of(), groupIds(data.getDuplicates()));
    }

    @Test
    public void missingInfoListsOwnContactsByWhatTheyLackUntilIgnored() {
        CBContactBean me = contact("me", "", "", null, null, null);
        me.iAmMe = true;
        CBContactBean shared = contact("sh", "", "", null, null, null);
        shared.isSharedContact = true;
        data.loadContactsToDB(Arrays.asList(me, shared,
                contact("m1", "", "", null, "555-0100", null),
                contact("m2", "Pat", "Lee", null, null, null),
                contact("m3", "", "", "info@acme.com", null, "Acme"),
                contact("m4", "", "", null, null, null)));

        assertEquals(List.of("m1", "m4"), ids(data.getMissingInfoContacts(MissingInfo.NAME_AND_COMPANY)));
        assertEquals(List.of("m2", "m4"), ids(data.getMissingInfoContacts(MissingInfo.EMAIL_AND_PHONE)));
        assertEquals(List.of("m1", "m2", "m4"), ids(data.getMissingInfoContacts(MissingInfo.ALL)));
        assertEquals(List.of("m2"), ids(data.getMissingInfoContacts(MissingInfo.ALL, "pat l")));
        assertEquals(List.of("m1"), ids(data.getMissingInfoContacts(MissingInfo.ALL, "5550100")));

        data.ignoredMissingContact("m4");
        assertEquals(List.of("m1", "m2"), ids(data.getMissingInfoContacts(MissingInfo.ALL)));
        assertEquals(List.of("m2"), ids(data.getMissingInfoContacts(MissingInfo.EMAIL_AND_PHONE)));
    }

    private static CBContactBean contact(String id, String first, String last, String email, String phone,
                                         String company) {
        CBContactBean c = new CBContactBean();
        c.contactId = id;
        c.firstName = first;
        c.lastName = last;
        if (email != null) {
            CBEmailBean e = new CBEmailBean();
            e.type = "work";
            e.value = email;
            c.emails.add(e);
        }
        if (phone != null) {
            CBPhoneBean p = new CBPhoneBean();
            p.type = "mobile";
            p.value = phone;
            c.phones.add(p);
        }
        if (company != null) {
            CBContactJobBean j = new CBContactJobBean();
            j.organization = company;
            c.jobs.add(j);
        }
        return c;
    }

    private static List<String> groupIds(List<CBDupeSuggestionBean> groups) {
        List<String> ids = new ArrayList<>();
        for (CBDupeSuggestionBean g : groups) {
            ids.add(g.dupeSuggestionGroupId);
        }
        ids.sort(null);
        return ids;
    }

    private static List<String> ids(List<CBMissingAllInformationBean> rows) {
        List<String> ids = new ArrayList<>();
        for (CBMissingAllInformationBean row : rows) {
            ids.add(row.contactId);
        }
        ids.sort(null);
        return ids;
    }
}

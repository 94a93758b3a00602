package com.fenratix.circleback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.fenratix.circleback.bean.CBTokenBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.contactListing.MyContactsActivity;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.fragment.DashboardAllContactsFragment;
import com.fenratix.circleback.util.CBPreferences;
import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.ContactsApi;
import backend.Store;

/**
 * A business card scanned from the contact list fills the add screen; saved offline it is kept
 * locally as a scanned contact, saved online it reaches the server with its card image (the
 * contact added with isScanned, the image uploaded as BusinessCard under the new contact id, then
 * the contact images fetched). The camera hands over a card drawn here (real pixels in native
 * graphics mode), which the app's OCR reads through tesseract.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CardScanTest.CardCamera.class)
public class CardScanTest {

    /** The camera: its picture is the card. */
    @Implements(Camera.class)
    public static class CardCamera extends ShadowCamera {
        static byte[] picture;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(picture, null);
        }
    }

    private static int run;
    private String email;

    @Before
    public void setUp() {
        email = "scan" + ++run + "@example.com"; // one server for the test class: an account per test
        TestApp.reset();
        Store store = TestApp.backend().store();
        CBTokenBean token = new CBTokenBean();
        token.value = store.issueToken(TestApp.backend().createUser(email, "secret12")).value;
        CBAccountManager.loginSuccess(token, email, "secret12");
        CBPreferences.saveWelcomeComplete(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Android creates the manifest's providers at start; Robolectric leaves it to the test
        Robolectric.buildContentProvider(PicassoProvider.class).create();
        CardCamera.picture = card("#Jane Doe", "Sales Director", "#Acme Widgets Inc.",
                "jane.doe@acmewidgets.com", "Tel: (555) 010-4477", "123 Main Street", "Springfield, IL 62704");
    }

    @Test
    public void scannedCardFillsTheAddScreenAndIsSavedOffline() {
        Activity add = scanFromContactList();
        ConnectivityManager cm = (ConnectivityManager) add.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        TestApp.click(add, R.id.custom_done_button);
        Activity next = TestApp.next(add);
        assertTrue(next instanceof ContactNextStepsActivity);
        TestApp.click(next, R.id.scan_contact); // "scan another"
        assertEquals(CBCardScanActivity.class.getName(),
                shadowOf(next).getNextStartedActivity().getComponent().getClassName());

        Cursor scanned = CBData.getInstance().getScannedContacts("", 0);
        assertEquals(1, scanned.getCount());
        scanned.moveToFirst();
        CBContactBean saved = CBData.getContact(scanned.getInt(scanned.getColumnIndex("_id")));
        scanned.close();
        assertEquals("Jane Doe", saved.firstName + " " + saved.lastName);
        assertEquals("Acme Widgets Inc.", saved.jobs.get(0).organization);
        assertEquals("jane.doe@acmewidgets.com", saved.emails.get(0).value);
        assertTrue(!saved.isUploaded);
    }

    @Test
    public void scannedCardSavedOnlineReachesTheBackendWithItsImage() {
        Activity add = scanFromContactList();
        TestApp.click(add, R.id.custom_done_button);
        Store store = TestApp.backend().store();
        TestApp.waitFor("the contact and its card", () -> ContactsApi.contacts(store, email).size() == 1
                && images(store, email).size() == 1);
        assertTrue(TestApp.next(add) instanceof ContactNextStepsActivity);

        JsonObject sent = ContactsApi.contacts(store, email).get(0);
        assertTrue(sent.get("isScanned").getAsBoolean());
        assertEquals("Jane", sent.get("firstName").getAsString());
        assertEquals("Acme Widgets Inc.", sent.getAsJsonArray("jobs").get(0).getAsJsonObject().get("organization").getAsString());
        assertEquals("jane.doe@acmewidgets.com", sent.getAsJsonArray("emails").get(0).getAsJsonObject().get("value").getAsString());
        ContactsApi.Image card = images(store, email).get(0);
        assertEquals("BusinessCard", card.type);
        assertEquals(sent.get("contactId").getAsString(), card.contactId);
        assertTrue(BitmapFactory.decodeByteArray(card.bytes, 0, card.bytes.length).getWidth() > 0);
        int local = CBData.getInstance().getContactLocalID(card.contactId);
        TestApp.waitFor("the card's address from the fetched contact images, a second after the upload", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return String.valueOf(CBData.getInstance().getContactPhotoUrl(local)).contains(card.id);
        });
    }

    private static List<ContactsApi.Image> images(Store store, String email) {
        synchronized (store) {
            return new ArrayList<>(store.area(store.user(email), ContactsApi.State.class,
                    ContactsApi.State::new).images.values());
        }
    }

    /** From the app's start through the contact list's scan button and the camera to the filled add screen. */
    private static Activity scanFromContactList() {
        Activity dashboard = StartApp.launch();
        assertTrue(StartApp.describe(dashboard), dashboard instanceof DashboardActivity);
        for (Fragment page : dashboard.getFragmentManager().getFragments()) {
            if (page instanceof DashboardAllContactsFragment) {
                page.getView().findViewById(R.id.dashboard_button).performClick(); // scrolls to the page
                page.getView().findViewById(R.id.dashboard_button).performClick(); // opens the list
            }
        }
        Activity contacts = TestApp.next(dashboard);
        assertTrue(contacts instanceof MyContactsActivity);
        TestApp.click(contacts, R.id.fab);
        TestApp.click(contacts, R.id.scanContact);

        Activity camera = TestApp.next(contacts);
        assertTrue(camera instanceof CBCardScanActivity);
        TestApp.click(camera, R.id.capture);
        Activity capture = TestApp.next(camera);
        assertTrue(capture instanceof CBCardCaptureActivity);
        TestApp.waitFor("the card to be read", capture::isFinishing);

        Activity add = TestApp.next(capture);
        assertTrue(add instanceof CardAddActivity);
        String screen = StartApp.describe(add);
        for (String field : new String[] {"Jane", "Doe", "Sales Director", "Acme Widgets Inc.",
                "jane.doe@acmewidgets.com", "(555) 010-4477", "123 Main Street", "Springfield", "IL", "62704"}) {
            assertTrue(field + " missing in\n" + screen, screen.contains("\n" + field + "\n"));
        }
        return add;
    }

    /** A card picture as a camera hands it over (JPEG); lines starting with "#" are large. */
    static byte[] card(String... lines) {
        Bitmap card = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(card);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        int y = 90;
        for (String line : lines) {
            boolean large = line.startsWith("#");
            paint.setTextSize(large ? 48 : 30);
            canvas.drawText(large ? line.substring(1) : line, 60, y, paint);
            y += 66;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        card.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        return jpeg.toByteArray();
    }
}

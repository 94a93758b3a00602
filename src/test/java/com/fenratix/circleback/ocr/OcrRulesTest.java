package com.fenratix.circleback.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.fenratix.circleback.ocr.results.AddressResult;
import com.fenratix.circleback.ocr.results.NumberType;
import com.fenratix.circleback.ocr.results.OCRResultData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The field processors on lines tesseract read from drawn cards (through ImageProcessor and the
 * recogniser stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrRulesTest {

    @Test
    public void everyFieldKindAndALineThatFitsNone() {
        OCRResultData d = scan("#ROBERT J. MILLER", "Chief Financial Officer", "#Miller & Sons Construction LLC",
                "Office: 312.555.0142|Fax: 312.555.0199", "Mobile 312-555-7788", "rmiller@millersons.com",
                "www.millersons.com", "Quality work, honest prices", "4500 Lake Park Loop, Suite 1200", "Chicago, IL 60640");
        assertEquals("Robert J. Miller", d.getFirstAndLastName());
        assertEquals("[Chief Financial Officer]", d.getJobTitles().toString());
        assertEquals("[Miller & Sons Construction LLC]", d.getCompanies().toString());
        assertEquals("[rmiller@millersons.com]", d.getEmails().toString());
        assertEquals("[www.millersons.com]", d.getWebSites().toString());
        assertEquals("[312.555.0142 OCR_PHONE_WORK, 312.555.0199 OCR_FAX, 312-555-7788 OCR_PHONE_MOBILE]", numbers(d));
        assertEquals("[4500 Lake Park Loop, Suite 1200|Chicago|IL|60640|United States]", addresses(d));
        assertTrue(d.getIgnores().toString(), d.getIgnores().contains("quality work, honest prices"));
    }

    @Test
    public void cardWithNoEmail() {
        OCRResultData d = scan("#Blue Harbor Coffee", "Roasted with care since 1998", "#Tom Baker", "Owner",
                "Cell: (206) 555-0147", "15 Cypress Creek Road", "Seattle, WA 98101");
        assertEquals("Tom Baker", d.getFirstAndLastName());
        assertEquals("[Owner]", d.getJobTitles().toString());
        assertEquals("[Blue Harbor Coffee]", d.getCompanies().toString());
        assertTrue(d.getEmails().isEmpty());
        assertEquals("[(206) 555-0147 OCR_PHONE_CELL]", numbers(d));
        assertEquals("[15 Cypress Creek Road|Seattle|WA|98101|United States]", addresses(d));
    }

    @Test
    public void europeanCardWithTheCountryOnItsOwnLine() {
        OCRResultData d = scan("#Marie Dupont", "Directrice Commerciale", "#Maison Dupont SARL",
                "Tel. +33 1 42 68 53 00", "Portable +33 6 12 34 56 78", "marie.dupont@maisondupont.fr",
                "10 rue de la Paix", "75002 Paris", "France");
        assertEquals("Marie Dupont", d.getFirstAndLastName());
        assertEquals("[Directrice Commerciale]", d.getJobTitles().toString());
        assertEquals("[Maison Dupont SARL]", d.getCompanies().toString());
        assertEquals("[+33 1 42 68 53 00 OCR_PHONE_WORK, +33 6 12 34 56 78 OCR_PHONE_MOBILE]", numbers(d));
        assertEquals("[10 rue de la Paix|Paris||75002|France]", addresses(d));
    }

    /** Draws the lines on a white card (a "#" line large, "|" starts a second column) and reads it. */
    private static OCRResultData scan(String... lines) {
        Bitmap card = Bitmap.createBitmap(1000, 60 + 40 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(card);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        int y = 60;
        for (String line : lines) {
            boolean large = line.startsWith("#");
            paint.setTextSize(large ? 48 : 30);
            int x = 60;
            for (String column : (large ? line.substring(1) : line).split("\\|")) {
                canvas.drawText(column, x, y, paint);
                x += 480;
            }
            y += 40;
        }
        return new ImageProcessor(RuntimeEnvironment.getApplication(), card).getResultData();
    }

    private static String numbers(OCRResultData d) {
        List<String> out = new ArrayList<>();
        for (NumberType n : d.getNumbers()) {
            out.add(n.getNumber() + " " + n.getType());
        }
        return out.toString();
    }

    private static String addresses(OCRResultData d) {
        List<String> out = new ArrayList<>();
        for (AddressResult a : d.getAddresses()) {
            out.add(a.getAddressLine() + "|" + a.getCity() + "|" + a.getState() + "|" + a.getZipCode() + "|" + a.getCountry());
        }
        return out.toString();
    }
}

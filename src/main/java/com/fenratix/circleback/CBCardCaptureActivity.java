/*
 * Shows a captured business-card image and turns its OCR result into a contact. onCreate loads the
 * file named by the "path" extra, displays it and passes the bitmap to the card scanner. The
 * scanner's onStart and onComplete callbacks show and hide the progress dialog. type copies names,
 * phones, addresses, jobs, emails, sites and ignored text into the contact. A non-empty contact
 * goes on to CardAddActivity with the same path; otherwise a dialog offers to scan again or to
 * close.
 */
package com.fenratix.circleback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.fenratix.circleback.bean.CBIgnoredFieldBean;
import com.fenratix.circleback.bean.contact.CBAddressBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBContactJobBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.bean.contact.CBUrlBean;
import com.fenratix.circleback.bean.contact.ContactUploadBean;
import com.fenratix.circleback.ocr.CardScanner;
import com.fenratix.circleback.ocr.Scanner;
import com.fenratix.circleback.ocr.results.AddressResult;
import com.fenratix.circleback.ocr.results.NumberType;
import com.fenratix.circleback.ocr.results.OCRResultData;
import com.fenratix.circleback.util.CBFont;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class CBCardCaptureActivity extends CBActivity {

	/**
	 * This path is kept so it can be forwarded to CardAddActivity along with the parsed contact.
	 */
	private String scannedCardPath;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_card_capture);
		
		// The screen is held on while the OCR runs, so a slow scan is not cut off by the display
		// sleeping.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Intent intent = getIntent();
		
		try {
			scannedCardPath = intent.getStringExtra("path");
			// The image is decoded at full size with no sampling. If the file is missing, the
			// catch below only logs the error, and no scan starts.
			FileInputStream is = new FileInputStream(new File(scannedCardPath));
			Bitmap card = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainLayout);
			layout.setBackgroundColor(ContextCompat.getColor(this, R.color.color666666));
			
			ImageView cardCaptured = (ImageView) findViewById(R.id.scanResultImage);
			cardCaptured.setImageBitmap(card);
			
			CardScanner.INSTANCE.scan(this, card, new Scanner() {

				@Override
				public void onStart() {
					showDialog(true);
				}

				@Override
				public void onComplete(OCRResultData results) {

					ContactUploadBean contact = new ContactUploadBean();

					type(results, contact.contact);
					
					// A contact counts as usable only when isEmptyContact reports that the OCR
					// filled something in. Otherwise the user is asked to retry instead of opening
					// an empty form.
					if (!contact.contact.isEmptyContact()) {
						showDialog(false);
						Intent intent = new Intent(CBCardCaptureActivity.this, CardAddActivity.class);
						intent.putExtra("contact", contact);
						intent.putExtra("path", scannedCardPath);
						startActivity(intent);
						finish();
					} else {
						showDialog(false);
						showBadScanAlert();
					}

				}
			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Fills the given contact from the OCR result, appending to its existing lists rather than
	 * clearing them.
	 */
	public void type(OCRResultData results, CBContactBean contact) {
		List<AddressResult> addresses = results.getAddresses();

		String name = results.getFirstAndLastName();
		// The first word becomes the first name and the last word the last name, and any middle
		// words are appended to the first name. For example, "Mary Jo Smith" gives "Mary Jo" /
		// "Smith", and a single word such as "Cher" sets only the first name.
		String[] fields = name.split(" ");

		if (fields.length > 0) {
			contact.firstName = fields[0];
		}

		if (fields.length > 1) {
			contact.lastName = fields[fields.length - 1];
		}

		if (fields.length > 2) {
			for (int i = 1; i < fields.length-1; i++) {
				contact.firstName = contact.firstName + " " + fields[i];
			}
		}

		List<NumberType> numbers = results.getNumbers();

		for (NumberType number: numbers) {

			CBPhoneBean phone;

			// Each of the five recognised phone kinds maps to a label. Any other number type is
			// dropped.
			switch (number.getType()) {

			case OCR_PHONE_WORK:
				phone = new CBPhoneBean();
				phone.type = "Work";
				phone.value = number.getNumber();
				contact.phones.add(phone);
				break;
			case OCR_PHONE_MOBILE:
				phone = new CBPhoneBean();
				phone.type = "Mobile";
				phone.value = number.getNumber();
				contact.phones.add(phone);
				break;
			case OCR_FAX:
				phone = new CBPhoneBean();
				phone.type = "Fax";
				phone.value = number.getNumber();
				contact.phones.add(phone);
				break;
			case OCR_PHONE_CELL:
				phone = new CBPhoneBean();
				phone.type = "Cell";
				phone.value = number.getNumber();
				contact.phones.add(phone);
				break;
			case OCR_PHONE_OTHER:
				phone = new CBPhoneBean();
				phone.type = "Other";
				phone.value = number.getNumber();
				contact.phones.add(phone);
				break;
			default:
				break;
			}
		}

		for (AddressResult addr : addresses) {

			CBAddressBean address = new CBAddressBean();
			// The first address gets the "Work" label, and every later one gets "Other".
			if (contact.addresses == null || contact.addresses.size() == 0) {
				address.type = "Work";
			} else {
				address.type = "Other";
			}

			address.address1 = addr.getAddressLine();
			address.city = addr.getCity();
			address.stateOrProvince = addr.getState();
			address.postalCode = addr.getZipCode();
			address.countryName = addr.getCountry();
			contact.addresses.add(address);
		}

		List<String> organizations = results.getCompanies();

		// At most one job is kept. Each company replaces the job at index 0 with a reused or new
		// bean holding that company, so with several companies the last one wins.
		for (String organization : organizations) {
			CBContactJobBean job = null;

			if (contact.jobs == null || contact.jobs.size() == 0) {
				job = new CBContactJobBean();
			} else {
				job = contact.jobs.get(0);
			}
			
			if (contact.jobs.size() > 0) {
				contact.jobs.remove(0);
			}
			
			job.organization = organization;
			job.isPrimary = true;
			contact.jobs.add(job);
		}

		List<String> jobTitles = results.getJobTitles();

		// Titles reuse the same index-0 job, so the title and company end up on one primary job,
		// and with several titles the last title wins. The job is put back at index 0, which keeps
		// it first.
		for (String jobTitle : jobTitles) {
			CBContactJobBean job = null;

			if (contact.jobs == null || contact.jobs.size() == 0) {
				job = new CBContactJobBean();
			} else {
				job = contact.jobs.get(0);
			}

			if (contact.jobs.size() > 0) {
				contact.jobs.remove(0);
			}
			
			job.title = jobTitle;
			job.isPrimary = true;

			contact.jobs.add(0, job);
		}
		List<String> emails = results.getEmails();

		for (String email : emails) {
			CBEmailBean cbEmail = new CBEmailBean();

			// The first email is labelled "Work" and the rest "Other", following the same rule as
			// addresses.
			if (contact.emails == null || contact.emails.size() == 0) {
				cbEmail.type = "Work";
			} else {
				cbEmail.type = "Other";
			}

			cbEmail.value = email;
			contact.emails.add(cbEmail);
		}

		List<String> webSites = results.getWebSites();

		for (String webSite : webSites) {
			CBUrlBean url = new CBUrlBean();
			url.type = "Work";
			url.value = webSite;
			contact.urls.add(url);
		}

		List<String> ignores = results.getIgnores();

		// Text the OCR could not classify is kept as ignored fields instead of being discarded.
		for (String ignore : ignores) {
			CBIgnoredFieldBean ignoreBean = new CBIgnoredFieldBean();
			ignoreBean.type = "Ignored";
			ignoreBean.value = ignore;
			contact.ignoredFields.add(ignoreBean);
		}
	}

	/**
	 * Passing true creates a dialog only if none is held, so repeated calls do not stack dialogs.
	 * Passing false dismisses and forgets it only while it is showing and the activity is not
	 * finishing. An IllegalArgumentException from either step is logged and swallowed.
	 */
	private void showDialog(boolean show) {
		try {
			if (show) {
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(this, "", "Processing...", false, false);
				}
			} else if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	private void showBadScanAlert() {
		// No dialog is shown once the activity is finishing, since its window is on the way out.
		if (!isFinishing()) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Try again starts a fresh camera screen and closes this one. The close button
					// simply finishes, and setCancelable(false) forces one of the two choices.
					startActivity(new Intent(CBCardCaptureActivity.this, CBCardScanActivity.class));
					finish();
				}
			};

			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};

			AlertDialog alert = new AlertDialog.Builder(CBCardCaptureActivity.this)
			.setPositiveButton(CBFont.getMuseo300Font(R.string.try_again), listener)
			.setNegativeButton(CBFont.getMuseo300Font(R.string.whatsnew_close), cancelListener)
			.setTitle(CBFont.getMuseo700Font(R.string.scan_failed))
			.setMessage(CBFont.getMuseo300Font(R.string.scan_failed_msg)).setCancelable(false)
			.create();
			alert.show();
		}
	}
}

/*
 * Runs a camera preview for photographing a business card and saves the shot as card.jpg under the
 * app's business_cards directory. The preview is rebuilt in onResume and torn down in onPause, and
 * its ready callback shows the flash button and applies the saved flash mode. Tapping capture
 * takes one picture and decodes it with down-sampling based on its size. Portrait images are
 * turned to landscape, written as JPEG, and the path is passed to CBCardCaptureActivity. The flash
 * mode is saved to preferences on each change and reset to auto when the activity is destroyed.
 */
package com.fenratix.circleback;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.widgets.CBCameraPreview;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CBCardScanActivity extends CBActivity implements CBCameraPreview.PreviewReadyCallback {

	/**
	 * These values are both what CBPreferences stores and what is passed to the preview's
	 * setFlashMode.
	 */
	private static final int FLASH_AUTO = 0;
	private static final int FLASH_ON = 1;
	private static final int FLASH_OFF = 2;

	private CBCameraPreview mPreview;
	private RelativeLayout mPreviewView;
	private ImageButton flash;
	private ImageButton capture;
	
	private ProgressDialog progressDialog = null;
	
	private File cardFile;
	private Toast toast;

	/**
	 * Picks a sample size from the pixel count, relative to a budget of 393,216 pixels. For
	 * example, 4000x3000 is 12,000,000 pixels, and integer division gives 30. Its square root,
	 * about 5.48, becomes inSampleSize 5; the decoder may lower that to a power of two. Images
	 * under the budget give ratio 1 and decode at full size. The stream is closed before
	 * returning.
	 */
	public static Bitmap decodeAndScaleInputStream(InputStream in, int originalWidth, int originalHeight) {
		final int MAX_IMAGE_SIZE = (int) (1024 * 384);
		// Dynamic scaling based on source image size
		Bitmap image = null;
		int size = originalWidth * originalHeight;
		double ratio = size / MAX_IMAGE_SIZE;
		if (ratio < 1.0) {
			ratio = 1.0;
		}

		double scale = Math.sqrt(ratio);
		BitmapFactory.Options sizeOption = new BitmapFactory.Options();
		// This option decodes the real pixels, unlike the bounds-only pass in getBitmap.
		sizeOption.inJustDecodeBounds = false;
		sizeOption.inSampleSize = (int) scale;

		image = BitmapFactory.decodeStream(in, null, sizeOption);

		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return image;
	}

	public static Bitmap rotateBitmap(Bitmap original, float degrees)
	{
		Matrix matrix = new Matrix();

		matrix.postRotate(degrees);

		return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(),
				matrix, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_card_scan);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mPreviewView = (RelativeLayout)findViewById(R.id.cameraView);

		ImageButton close = (ImageButton) findViewById(R.id.close);

		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		flash = (ImageButton) findViewById(R.id.flash);

		flash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap cycles the mode from auto to on, then to off, then back to auto.
				switch (CBPreferences.getManualFlashMode()) {
				case FLASH_AUTO:
					handleFlash(FLASH_ON);
					break;

				case FLASH_OFF:
					handleFlash(FLASH_AUTO);
					break;

				case FLASH_ON:
					handleFlash(FLASH_OFF);
				default:
					break;
				}
			}
		});

		capture = (ImageButton) findViewById(R.id.capture);

		capture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Camera camera = mPreview.getCamera();
				if (camera != null) {
					// The button is disabled so a second tap cannot start another takePicture
					// while one is pending. It is re-enabled only if takePicture throws.
					capture.setEnabled(false);
					try {
						camera.takePicture(null, null, new Camera.PictureCallback() {

							@Override
							public void onPictureTaken(byte[] bytes, Camera camera) {
								Bitmap bmp = getBitmap(bytes);
								// A picture that cannot be decoded, because of bad bounds or
								// running out of memory, closes the screen instead of saving
								// anything.
								if (bmp == null) {
									finish();
									return;
								}

								showDialog(true);

								saveToStorage(bmp);
							}

						});
					} catch (Exception e) {
						e.printStackTrace();
						capture.setEnabled(true);
					}
				}
			}
		});

		File cardDir = new File(CBApplication.context().getFilesDir(), "business_cards");
		
		if (!cardDir.exists()) {
			cardDir.mkdirs();
		}

		// A single fixed file is reused for every capture. It is deleted here so a leftover image
		// from an earlier session is never passed on.
		cardFile = new File(cardDir, "card.jpg");

		if (cardFile.exists()) {
			cardFile.delete();
		}
	}

	/**
	 * This runs only after the preview reports ready, because flash availability and setFlashMode
	 * both need the camera that the preview has opened.
	 */
	private void setupUI() {
		if (mPreview.isCameraFlashAvailable()) {
			flash.setVisibility(View.VISIBLE);
		} else {
			flash.setVisibility(View.GONE);
		}
		
		toast = Toast.makeText(CBCardScanActivity.this, CBFont.getMuseo300Font(R.string.scan_manual),
				Toast.LENGTH_LONG);
		
		// Centres the toast text when the toast view has the standard message TextView. If it does
		// not, the text is left as is.
		TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
		if (textView != null) {
			textView.setGravity(Gravity.CENTER);
		}
		
		toast.show();

		handleFlash(CBPreferences.getManualFlashMode());
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The preview is created on each resume and released in onPause, so the camera is held
		// only while the screen is visible.
		mPreview = new CBCameraPreview(this, CBCameraPreview.LayoutMode.FitToParent);

		RelativeLayout.LayoutParams previewLayoutParams =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mPreviewView.addView(mPreview, 0, previewLayoutParams);
	}

	@Override
	protected void onPause() {
		super.onPause();

		mPreview.stop();
		mPreviewView.removeView(mPreview);
		mPreview = null;
		
		if (toast != null) {
			toast.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Resetting the mode here means the next scan session starts in auto whatever was last
		// chosen.
		CBPreferences.saveManualFlashMode(FLASH_AUTO);
	}

	@Override
	public void onPreviewReady() {
		setupUI();
	}
	
	private Bitmap getBitmap(byte[] imageData) {
		Bitmap bmp = null;
		try {

			BitmapFactory.Options dimensions = new BitmapFactory.Options();
			// A bounds-only pass reads the dimensions without allocating pixels, and the scaling
			// step needs those dimensions. Zero or negative sizes mean the data is not a decodable
			// image.
			dimensions.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(imageData, 0, imageData.length, dimensions);
			int outWidth = dimensions.outWidth;
			int outHeight = dimensions.outHeight;
			if (outWidth <= 0 || outHeight <= 0) {
				finish();
				return null;
			}

			InputStream inputStream = new ByteArrayInputStream(imageData);
			bmp = decodeAndScaleInputStream(inputStream, outWidth, outHeight);

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		
		return bmp;
	}
	
	private void saveToStorage(Bitmap bmp) {
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(cardFile);
			
			// Taller-than-wide shots are rotated 270 degrees so the card is saved in landscape.
			if (bmp.getHeight() > bmp.getWidth()) {
				bmp = rotateBitmap(bmp, 270f);
			}

			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// The finally block always moves on to CBCardCaptureActivity with the file path, even
			// when opening the file failed and nothing was written.
			showDialog(false);

			final Intent intent = new Intent(CBCardScanActivity.this, CBCardCaptureActivity.class);
			intent.putExtra("path", cardFile.getAbsolutePath());
			startActivity(intent);
			finish();
		}
	}

	private void handleFlash(int flash) {
		// The mode is saved before it is applied, so the flash button and onDestroy both work from
		// the stored value.
		CBPreferences.saveManualFlashMode(flash);
		mPreview.setFlashMode(flash);

		switch (flash) {
		case FLASH_AUTO:
			this.flash.setBackgroundResource(R.drawable.graphic_flash_auto);
			break;

		case FLASH_ON:
			this.flash.setBackgroundResource(R.drawable.graphic_flash_on);
			break;

		case FLASH_OFF:
			this.flash.setBackgroundResource(R.drawable.graphic_flash_off);
			break;
		}
	}

	private void showDialog(boolean show) {
		if (show) {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(this, "", "Processing...", false, false);
			}
		} else if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}

/*
 * Gets an image from the camera or from an image picker, lets the user crop it to a 5:3 frame, and
 * saves the result. onCreate checks the intent's key and transfer extras, then starts the camera
 * (request 2) or the picker (request 3). onActivityResult passes the returned data to
 * ImageSourceReader, whose resolve result either ends the activity or supplies the sample size for
 * setupCropView. setupCropView decodes the bytes into sourceBitmap, fixes the output size and save
 * URI, and wires the discard and save buttons. saveCrop then copies the crop rectangle, scales it
 * with scaleImage and hands it to CropSaveTask on a new thread.
 */
package com.baidu.input_spec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.MessageThread;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.theme.crop.CropImageView;
import com.baidu.util.ImageSourceReader;

import java.io.File;

public final class ImeCropImageActivity extends Activity {

	/**
	 * Set while the camera or picker is launched over this activity; onStop uses it up once
	 * instead of finishing.
	 */
	public boolean transferPending;

	Uri saveUri = null;

	final Handler handler = new Handler();

	/**
	 * Decode down-sampling factor; 1 or less decodes at full size because no Options object is
	 * built.
	 */
	private int sampleSize;

	Bitmap.CompressFormat saveFormat;

	/**
	 * outputWidth and outputHeight are the target size of the saved image; saveCrop scales only
	 * when both are non-zero.
	 */
	private int outputWidth;

	private int outputHeight;

	/**
	 * Set by the first saveCrop call and never cleared in this class, so later save presses return
	 * at once.
	 */
	public boolean saving;

	private Bitmap sourceBitmap;

	ContentResolver mContentResolver;

	CropImageView cropView;

	private int cropAspectX;

	private int cropAspectY;

	/**
	 * Inflates its own layout and shows a progress dialog for the whole setup. A null or
	 * undecodable rawData dismisses the dialog and finishes the activity.
	 */
	private final void setupCropView(final byte[] rawData, final byte mode) {
		mContentResolver = this.getContentResolver();
		setContentView(R.layout.cropimage);
		ProgressDialog cropDialog = ProgressDialog.show(
				ImeCropImageActivity.this, null,
				getString(R.string.theme_crop_preparing), true, false);
		cropView = (CropImageView) findViewById(R.id.image);

		// 5:3 crop, output sized from the larger screen side
		int maxdim = ImeState.displayHeight > ImeState.screenWidth ? ImeState.displayHeight : ImeState.screenWidth;
		// Example: with 1280 as the larger side, outputX is 1024 and outputY is 614 (0.6 × 1024 =
		// 614.4, truncated).
		int outputX = (int) (0.8f * maxdim);
		int outputY = (int) (0.6f * outputX);

		// This is the same file path that onActivityResult gives to ImageSourceReader, written
		// here as a file URI.
		String path = "file://" + ResourceStrings.strings[8] + ResourceStrings.strings[29];
		Uri imageURI = Uri.parse(path);

		final int mAspectX = 5;
		final int mAspectY = 3;

		cropAspectX = mAspectX;
		cropAspectY = mAspectY;
		outputWidth = outputX;
		outputHeight = outputY;
		// mode is resolve's result minus one, passed from onActivityResult.
		sampleSize = mode;
		saveUri = imageURI;
		if (saveUri != null) {
			saveFormat = Bitmap.CompressFormat.PNG;
		}
		BitmapFactory.Options options = null;
		if (sampleSize > 1) {
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
		}
		// Decode exceptions are swallowed; the null check below then closes the activity.
		try {
			if (rawData != null) {
				sourceBitmap = BitmapFactory.decodeByteArray(rawData, 0,
						rawData.length, options);
			}
		} catch (Exception e) {
		}
		if (sourceBitmap == null) {
			cropDialog.dismiss();
			finish();
		} else {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			cropView.setImageBitmapResetBase(sourceBitmap);
			if (cropView.getScale() == 1F) cropView.center(true, true);
			cropView.toCrop(
							mAspectX,
							mAspectY,
							this.getResources().getDrawable(
									R.drawable.theme_camera_crop_width),
							this.getResources().getDrawable(
									R.drawable.theme_camera_crop_height));
			cropView.invalidate();

			findViewById(R.id.discard)
					.setOnClickListener(new CropCancelListener(this));
			findViewById(R.id.save)
					.setOnClickListener(new CropConfirmListener(this));
			cropDialog.dismiss();
		}
	}

	/**
	 * Returns at once if the view is missing or a save is already running. The crop rectangle is
	 * copied at source-pixel size into a new RGB_565 bitmap. After the copy, sourceBitmap is
	 * recycled and cannot be drawn again.
	 */
	final void saveCrop() {
		if (cropView == null || saving) {
			return;
		}
		saving = true;
		ProgressDialog cropDialog = ProgressDialog.show(
				ImeCropImageActivity.this, null, "正在保存。。。", true, false);
		Bitmap croppedImage = null;
		Rect r = cropView.getCropRect();
		int width = r.width();
		int height = r.height();
		croppedImage = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(croppedImage);
		Rect dstRect = new Rect(0, 0, width, height);
		canvas.drawBitmap(sourceBitmap, r, dstRect, null);
		cropView.clear();
		sourceBitmap.recycle();
		if (outputWidth != 0 && outputHeight != 0) {
			croppedImage = scaleImage(croppedImage, outputWidth,
					outputHeight);
		}
		cropView.setImageBitmapResetBase(croppedImage);
		cropView.center(true, true);
		// The bitmap and the progress dialog are handed to CropSaveTask on a separate thread.
		new Thread(new CropSaveTask(this, croppedImage, cropDialog)).start();
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any result other than OK closes the activity.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 2:
			case 3:
				String path = ResourceStrings.strings[8]
						+ ResourceStrings.strings[29];
				final ImageSourceReader imageSourceReader = new ImageSourceReader(
						data, path);
				int mode = 0;
				mode = imageSourceReader.resolve(ResourceStrings.strings[29],
						this);
				// -2 cancels with an intent whose action is "false"; -1 starts a MessageThread
				// with themeLabels[24]; both then finish. Any other value becomes the sample size:
				// for example, resolve 3 gives sampleSize 2.
				switch (mode) {
				case -2:
				case -1:
					if (mode == -2) {
						Intent returnIntent = new Intent();
						returnIntent.setAction("false");
						this.setResult(RESULT_CANCELED, returnIntent);
					} else new MessageThread(this, ImeThemeActivity.themeLabels[24]).start();
					finish();
					break;
				default:
					setupCropView(imageSourceReader.data, (byte) (mode - 1));
					break;
				}
				// Closed only after setupCropView has already decoded the reader's data.
				imageSourceReader.close();
				break;
			default:
				break;
			}
		} else finish();

	}

	/**
	 * Continues only when the key extra equals 48424 and transfer is true. Type 0 launches the
	 * camera, which writes to the file named by the output extra; any other type opens the image
	 * picker.
	 */
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final int key = this.getIntent().getIntExtra("key", 0);
		if (key != 48424) {
			finish();
		} else {
			transferPending = false;
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);

			if (getIntent().getBooleanExtra("transfer", false)) {
				transferPending = true;
				if (getIntent().getIntExtra("type", 0) == 0) {
					String path = getIntent().getStringExtra("output");
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					intent.putExtra("output", Uri.fromFile(new File(path)));
					startActivityForResult(intent, 2);
				} else {
					try {
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						startActivityForResult(intent, 3);
					} catch (Exception e) {
						finish();
					}
				}
			} else {
				finish();
			}
		}
	}

	/**
	 * The first stop after the camera or picker opens only clears transferPending; any later stop
	 * that is not already finishing closes the activity.
	 */
	protected void onStop() {
		super.onStop();

		if (!isFinishing()) {
			if (transferPending) {
				transferPending = false;
			} else {
				finish();
			}
		}
	}

	/**
	 * Scales the bitmap so it covers outputX × outputY on the tighter side, then center-crops it
	 * to exactly that size. Example: a 1000x500 bitmap for 1024x614 has ratio 2.0 > 1.67, so scale
	 * = 614/500 = 1.228, giving 1228x614, and the crop starts at x = 204/2 = 102.
	 */
	public Bitmap scaleImage(Bitmap bitmap, int outputX, int outputY) {
		Matrix matrix = null;
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		Matrix m = new Matrix();
		float scale = 1f;

		// scale only when the factor is outside [0.9, 1]
		if ((width / height) > ((float) outputX / outputY)) {
			scale = (float) outputY / height;
			if (scale < 0.9f || scale > 1f) {
				m.setScale(scale, scale);
				matrix = m;
			}
		} else {
			scale = (float) outputX / width;
			if (scale < 0.9f || scale > 1f) {
				m.setScale(scale, scale);
				matrix = m;
			}
		}
		Bitmap scaledBitmap = bitmap;
		if (matrix != null) {
			scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap
					.getWidth(), bitmap.getHeight(), matrix, true);
		}
		// The input bitmap is recycled once a scaled copy exists, so callers must not reuse the
		// bitmap they pass in.
		if (scaledBitmap != bitmap) bitmap.recycle();
		int deltaX = Math.max(0, scaledBitmap.getWidth() - outputX);
		int deltaY = Math.max(0, scaledBitmap.getHeight() - outputY);
		Bitmap finalBitmap = Bitmap.createBitmap(scaledBitmap, deltaX / 2,
				deltaY / 2, outputX, outputY);
		// createBitmap may return the same object when the region is the whole bitmap, so the
		// source is recycled only when a new bitmap was made.
		if (finalBitmap != scaledBitmap) {
			scaledBitmap.recycle();
		}
		return finalBitmap;
	}

}

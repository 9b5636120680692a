/*
 * Robolectric tests for MainActivity that open it with generated pictures and work through its
 * button rows by child index. open() and click() wait for the SketchThread and ImageLoadThread
 * workers, then idle the main looper so their results reach the ImageView. Pixel checks compare
 * colour channels with tolerances because JPEG input shifts exact values. External storage is
 * mounted before each test, and the save, share and back tests count files in the sketchmepro
 * folder.
 */
package com.elvavel.sketchmet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvavel.sketchmetai.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

/** MainActivity's jobs, run from its buttons, with the workers it starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Grey has equal channels, and RED and BLUE each lead on one channel, so pixel checks can
	 * compare red against blue.
	 */
	static final int GREY = Color.rgb(128, 128, 128);
	static final int RED = Color.rgb(230, 20, 20);
	static final int BLUE = Color.rgb(20, 20, 230);

	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Writes a w x h JPEG whose left half is left and right half is right. */
	static Uri picture(int w, int h, int left, int right, String orientation) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(left);
		Paint paint = new Paint();
		paint.setColor(right);
		// The rectangle runs from w / 2 to w, so at w = 40 columns 20 to 39 take the right colour.
		new Canvas(bitmap).drawRect(w / 2, 0, w, h, paint);
		// Every call writes to the same in.jpg, so each test's latest picture replaces the
		// previous one.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "in.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		if (orientation != null) {
			// The orientation tag is written into the finished JPEG after compression.
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
			exif.saveAttributes();
		}
		return Uri.fromFile(file);
	}

	static MainActivity open(Uri uri) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		if (uri != null) {
			// Without a picture the extra is left out entirely, which is how the no-picture case
			// is opened.
			intent.putExtra("uri", uri);
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// setup() only starts the worker; the sketch shows once finishWork has joined it and idled
		// the looper.
		finishWork();
		return activity;
	}

	/** Waits for the sketch and oil workers, then delivers their messages on the main thread. */
	static void finishWork() throws InterruptedException {
		// getAllStackTraces lists only live threads, so workers that already ended are skipped.
		// join on them would return at once anyway.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof SketchThread || thread instanceof ImageLoadThread) {
				thread.join(60000);
			}
		}
		// The workers hand their results to the main thread, which only runs them when the paused
		// looper idles.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(MainActivity activity, int container, int index) throws InterruptedException {
		((ViewGroup) activity.findViewById(container)).getChildAt(index).performClick();
		// Waits after every click, whether or not it starts a worker.
		finishWork();
	}

	static Bitmap shown(MainActivity activity) {
		// Fails with a cast or null error when no image is shown, so only call it once a picture
		// is loaded.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.show_img)).getDrawable()).getBitmap();
	}

	static File[] savedFiles() {
		File[] files = new File(Environment.getExternalStorageDirectory(), "sketchmepro").listFiles();
		// A missing folder makes listFiles return null, counted here as zero saved files.
		return files == null ? new File[0] : files;
	}

	@Test
	public void openTurnsThePictureIntoAPencilSketch() throws Exception {
		MainActivity activity = open(picture(40, 30, GREY, GREY, null));
		Bitmap sketch = shown(activity);
		assertEquals(40, sketch.getWidth());
		assertEquals(30, sketch.getHeight());
		// A flat mid-grey area has no lines, so the dodge washes it out to paper white.
		int pixel = sketch.getPixel(20, 15);
		assertTrue(Color.red(pixel) > 240);
		// Equal red and blue channels show the pencil sketch stays grey, unlike the colour mode.
		assertEquals(Color.red(pixel), Color.blue(pixel));
		// The progress dialog shown during the work must be gone once the sketch is displayed.
		assertFalse(activity.progressDialog.isShowing());
	}

	@Test
	public void openWithoutPictureRunsNothing() throws Exception {
		MainActivity activity = open(null);
		assertNull(((ImageView) activity.findViewById(R.id.show_img)).getDrawable());
		assertFalse(activity.progressDialog.isShowing());
		// No worker runs, so no dialog shows and no toast appears.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void exifOrientationSixIsTurnedUpright() throws Exception {
		// EXIF orientation 6 marks an image stored turned a quarter turn, so the 40 x 20 picture
		// must come out 20 x 40.
		Bitmap sketch = shown(open(picture(40, 20, GREY, GREY, "6")));
		assertEquals(20, sketch.getWidth());
		assertEquals(40, sketch.getHeight());
	}

	@Test
	public void colorSketchKeepsTheHues() throws Exception {
		MainActivity activity = open(picture(40, 20, RED, BLUE, null));
		// Child 1 of handle_linear selects the colour sketch.
		click(activity, R.id.handle_linear, 1);
		Bitmap sketch = shown(activity);
		int left = sketch.getPixel(5, 10);
		int right = sketch.getPixel(35, 10);
		// A margin of 30 keeps the check from passing on a near-grey pixel.
		assertTrue(Color.red(left) > Color.blue(left) + 30);
		assertTrue(Color.blue(right) > Color.red(right) + 30);
	}

	@Test
	public void oilPaintingUsesThePictureColours() throws Exception {
		MainActivity activity = open(picture(40, 20, RED, BLUE, null));
		// Child 2 selects the oil painting. Pixels 3 and 36 sit far from the colour edge at column
		// 20, so brush windows there see one colour.
		click(activity, R.id.handle_linear, 2);
		Bitmap painting = shown(activity);
		assertEquals(40, painting.getWidth());
		assertEquals(20, painting.getHeight());
		assertClose(RED, painting.getPixel(3, 10));
		assertClose(BLUE, painting.getPixel(36, 10));
		// Oil strength runs 0-10 on the slider.
		click(activity, R.id.handle_linear, 3);
		assertEquals(10, activity.seekBar.getMax());
	}

	@Test
	public void oilPaintingReachesTheLastRowAndColumn() throws Exception {
		// A white frame 3 px wide fills 3 of the 5 columns (or rows) in an outer edge pixel's
		// window at the default oil strength 4, so the outer edge stays white. PNG keeps the
		// edges exact.
		Bitmap framed = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		framed.eraseColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(BLUE);
		// The right and bottom bounds are exclusive, so columns 37 to 39 and rows 17 to 19 stay
		// white.
		new Canvas(framed).drawRect(0, 0, 37, 17, paint);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "framed.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			framed.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MainActivity activity = open(Uri.fromFile(file));
		click(activity, R.id.handle_linear, 2);
		// Column 39 and row 19 are the last ones, where the brush window would run past the image.
		assertEquals(Color.WHITE, shown(activity).getPixel(39, 8));
		assertEquals(Color.WHITE, shown(activity).getPixel(20, 19));
	}

	static void assertClose(int expected, int actual) {
		// Green is not compared, and a difference under 12 absorbs JPEG rounding.
		assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) < 12);
		assertTrue(Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
	}

	@Test
	public void processedModeComesBackFromTheCache() throws Exception {
		MainActivity activity = open(picture(40, 20, RED, BLUE, null));
		// bitmaps[0] holds the pencil sketch made when the screen opened.
		Bitmap sketch = activity.bitmaps[0];
		click(activity, R.id.handle_linear, 1);
		((ViewGroup) activity.findViewById(R.id.handle_linear)).getChildAt(0).performClick();
		// Only idles, without joining workers: going back to child 0 must reuse the cache rather
		// than start new work.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.progressDialog.isShowing());
		// The very same object is shown, so the sketch was not computed again.
		assertSame(sketch, shown(activity));
	}

	@Test
	public void strengthIsStoredOnlyAfterATouch() throws Exception {
		MainActivity activity = open(picture(40, 20, RED, BLUE, null));
		Bitmap before = shown(activity);
		Bitmap cached = activity.bitmaps[0];
		click(activity, R.id.handle_linear, 3);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.seekbar_relative).getVisibility());
		// In pencil mode the slider runs 0 to 60 and starts at 10, while oil mode caps it at 10.
		assertEquals(60, activity.seekBar.getMax());
		assertEquals(10, activity.seekBar.getProgress());
		// Child 0 of bottom_back_linear closes the slider.
		click(activity, R.id.bottom_back_linear, 0);
		// Without a tracking touch, closing stores no strength and keeps the shown bitmap.
		assertFalse(activity.getPreferences(0).contains("SP_NORMAL_SKETCH"));
		assertSame(before, shown(activity));

		click(activity, R.id.handle_linear, 3);
		// Only a touch started through the listener counts as a change; setProgress alone would be
		// ignored like the first pass.
		shadowOf(activity.seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(activity.seekBar);
		activity.seekBar.setProgress(20);
		click(activity, R.id.bottom_back_linear, 0);
		assertEquals(View.GONE, activity.findViewById(R.id.seekbar_relative).getVisibility());
		// Slider position 20 is stored as 21, one above the position.
		assertEquals(21, activity.getPreferences(0).getInt("SP_NORMAL_SKETCH", 0));
		assertNotSame(before, shown(activity));
		// The new strength rebuilds the sketch and replaces the cached one too.
		assertNotSame(cached, activity.bitmaps[0]);
	}

	@Test
	public void rotateTurnsTheResultAndClearsTheSavedPath() throws Exception {
		MainActivity activity = open(picture(40, 20, RED, BLUE, null));
		// Saving first sets filePath, so the test can see the rotation clear it.
		click(activity, R.id.bt_save_linear, 0);
		assertNotNull(activity.filePath);
		// Child 0 of topbar_center_linear rotates both the shown image and the cached one.
		click(activity, R.id.topbar_center_linear, 0);
		assertEquals(20, shown(activity).getWidth());
		assertEquals(40, shown(activity).getHeight());
		assertEquals(20, activity.bitmaps[0].getWidth());
		// A cleared path makes the next save write a new file for the turned image.
		assertNull(activity.filePath);
	}

	@Test
	public void saveWritesAJpegAndAsksTheScanner() throws Exception {
		MainActivity activity = open(picture(40, 20, RED, BLUE, null));
		click(activity, R.id.bt_save_linear, 0);
		File[] files = savedFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".jpg"));
		try (FileInputStream in = new FileInputStream(files[0])) {
			assertNotNull(BitmapFactory.decodeStream(in));
		}
		// The save broadcasts a media scan of the new file's uri so the gallery can list it.
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(files[0]), scan.getData());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.saved_in)));

		// With filePath already set, a second save shows file_saved and writes no second file.
		click(activity, R.id.bt_save_linear, 0);
		assertEquals(activity.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(1, savedFiles().length);
	}

	@Test
	public void saveErrorsAreToasted() throws Exception {
		MainActivity empty = open(null);
		click(empty, R.id.bt_save_linear, 0);
		// With no image, saving only shows the no_file toast.
		assertEquals(empty.getString(R.string.no_file), ShadowToast.getTextOfLatestToast());

		MainActivity activity = open(picture(40, 20, RED, BLUE, null));
		// Storage is unmounted after opening, so only the save sees it missing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		click(activity, R.id.bt_save_linear, 0);
		assertEquals(activity.getString(R.string.insert_sdcard), ShadowToast.getTextOfLatestToast());
		// A failed save leaves filePath unset.
		assertNull(activity.filePath);
	}

	@Test
	public void shareSavesThenOffersTheJpeg() throws Exception {
		MainActivity activity = open(picture(40, 20, RED, BLUE, null));
		// Child 1 of topbar_center_linear shares the image.
		click(activity, R.id.topbar_center_linear, 1);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// The attached stream is the file the share saved first, so one JPEG exists afterwards.
		assertEquals(Uri.fromFile(savedFiles()[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void homeClosesWithoutSaving() throws Exception {
		MainActivity activity = open(picture(40, 20, RED, BLUE, null));
		click(activity, R.id.bt_home_linear, 0);
		assertTrue(activity.isFinishing());
		// Home finishes the screen at once without writing a file.
		assertEquals(0, savedFiles().length);
	}

	@Test
	public void backAsksWhetherToSave() throws Exception {
		MainActivity activity = open(picture(40, 20, RED, BLUE, null));
		back(activity, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertEquals(0, savedFiles().length);

		activity = open(picture(40, 20, RED, BLUE, null));
		back(activity, AlertDialog.BUTTON_POSITIVE);
		// Choosing to save does not finish at once; the screen closes only after up to 120 ms of
		// main looper time.
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
		assertTrue(activity.isFinishing());
		assertEquals(1, savedFiles().length);
	}

	static void back(MainActivity activity, int button) {
		// Back opens a save question instead of finishing, which the next assert checks before a
		// button is pressed.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs the work the dialog button posted, such as finishing the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Robolectric tests that drive EntryActivity and More through their buttons. The helpers build the
 * launcher's own intent, start the screen through its whole setup, and click buttons while
 * collecting the intent started for a result. Camera and gallery results are fed back with
 * receiveResult to check that MainActivity gets the uri. Several starts within one test share the
 * start counter, which is what the rating test relies on.
 */
package com.elvavel.sketchmet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.elvavel.sketchmetai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/** The launcher's entry screen and the More screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

	/** The intent the launcher starts the app with, as the manifest declares it. */
	static Intent launchIntent() {
		// The component must resolve to EntryActivity, as the first test asserts, or every helper
		// starts the wrong screen.
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	static EntryActivity start() {
		// setup() runs the create, start and resume steps, so onCreate's counter update and dialog
		// happen inside this call.
		return Robolectric.buildActivity(EntryActivity.class, launchIntent()).setup().get();
	}

	static ShadowActivity.IntentForResult click(EntryActivity activity, int button) {
		activity.findViewById(button).performClick();
		// The start is listed twice; the plain list is emptied so later checks see only new starts.
		shadowOf(activity).getNextStartedActivity();
		// Returns null when the click started nothing for a result, as when the camera finds no
		// storage.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void launcherOpensTheEntryScreen() {
		assertEquals(EntryActivity.class.getName(), launchIntent().getComponent().getClassName());
		EntryActivity activity = start();
		assertEquals("Camera", ((Button) activity.findViewById(R.id.bt_camera)).getText().toString());
		assertEquals("Gallery", ((Button) activity.findViewById(R.id.bt_gallery)).getText().toString());
		assertEquals("More", ((Button) activity.findViewById(R.id.bt_more)).getText().toString());
	}

	/**
	 * The device's media provider, reduced to the scan call through which Android turns a camera
	 * intent's file output (arg) into a media uri; it keeps the file uri.
	 */
	public static class MediaScan extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// arg is the output file's path. The uri it returns equals Uri.fromFile of that path,
			// which the equality checks on the camera output depend on.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void cameraPhotoOpensTheMainScreen() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registering under MediaStore.AUTHORITY sends the media scan call to MediaScan instead of
		// an absent provider.
		Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
		EntryActivity activity = start();
		ShadowActivity.IntentForResult camera = click(activity, R.id.bt_camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(0, camera.requestCode);
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The capture output is camera.jpg at the root of external storage, which is why the
		// storage state is mounted first.
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "camera.jpg")), output);

		// Request code 0 selects the camera branch, so null data is enough.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(output, main.getParcelableExtra("uri"));
	}

	@Test
	public void cameraWithoutStorageOnlyToasts() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		EntryActivity activity = start();
		// With storage removed, the camera click starts nothing for a result and only shows the
		// insert_sdcard toast.
		assertNull(click(activity, R.id.bt_camera));
		assertEquals(activity.getString(R.string.insert_sdcard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void galleryPickOpensTheMainScreen() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EntryActivity activity = start();
		ShadowActivity.IntentForResult gallery = click(activity, R.id.bt_gallery);
		assertEquals(1, gallery.requestCode);
		Intent pick = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		// A cancelled result must start nothing before the successful result is checked.
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Any content uri works here; it is only passed through to MainActivity unchanged.
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(picked, main.getParcelableExtra("uri"));
	}

	@Test
	public void thirdStartAsksForARating() {
		start();
		start();
		// The first two starts store the counter without a dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		EntryActivity activity = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets work the positive button posts run before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(activity.getString(R.string.dearuser_appurl), rate.getDataString());

		start();
		// A fourth start shows no new dialog, so the latest dialog is still the third start's.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void moreShowsThePageInsideItsWebView() {
		EntryActivity entry = start();
		entry.findViewById(R.id.bt_more).performClick();
		Intent intent = shadowOf(entry).getNextStartedActivity();
		assertEquals(More.class.getName(), intent.getComponent().getClassName());

		More more = Robolectric.buildActivity(More.class, intent).setup().get();
		WebView webView = (WebView) more.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(webView);
		assertEquals(more.getString(R.string.more_url), shadow.getLastLoadedUrl());

		WebChromeClient chrome = shadow.getWebChromeClient();
		// At 60 the loading view stays visible; only 100 hides it.
		chrome.onProgressChanged(webView, 60);
		assertEquals(View.VISIBLE, more.loadingView.getVisibility());
		chrome.onProgressChanged(webView, 100);
		assertEquals(View.GONE, more.loadingView.getVisibility());

		String link = "https://play.google.com/store/apps/details?id=other";
		// Returning true means the WebView loads the link itself, which getLastLoadedUrl confirms.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, link));
		assertEquals(link, shadow.getLastLoadedUrl());
	}
}

/*
 * Launcher screen that routes a captured or picked photo to MainActivity. The camera and gallery
 * listeners start activities for a result with request codes 0 and 1. onActivityResult turns
 * either result into one uri and passes it on as the "uri" extra. Each onCreate also updates a
 * start counter held through CountStore and DatabaseHelper, which decides whether the rating
 * dialog appears.
 */
package com.elvavel.sketchmet;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.elvavel.sketchmetai.R;

/**
 * Launcher screen: takes a picture from the camera (request code 0) or the gallery (request code
 * 1) and opens MainActivity with it as extra "uri". Counts its starts and asks for a rating on the
 * third.
 */
public class EntryActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entry);
		findViewById(R.id.bt_camera).setOnClickListener(new CameraClickListener(this));
		findViewById(R.id.bt_gallery).setOnClickListener(new GalleryClickListener(this));
		findViewById(R.id.bt_more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(EntryActivity.this, More.class));
			}
		});

		CountStore countStore = new CountStore(new DatabaseHelper(this));
		int count = countStore.getCount();
		// A -1 from getCount() leads to resetCount(), and any other value goes to
		// incrementCount(). The rating check below uses the value read before this update, so a
		// fourth start reads 2 and shows no dialog.
		if (count == -1) {
			countStore.resetCount();
		} else {
			countStore.incrementCount(count);
		}
		// The first start stores 0 and the second 1, so the third is the one that reads 1.
		if (count == 1) {
			new AlertDialog.Builder(this).setTitle(R.string.message)
					.setMessage(R.string.rate_tip)
					.setPositiveButton(R.string.yes, new RateAppClickListener(this))
					.setNegativeButton(R.string.no, new DismissDialogClickListener(this))
					.create().show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or capture returns here, so no screen is started.
		if (resultCode != RESULT_OK) {
			return;
		}
		Uri uri = null;
		// The camera's data intent is not read. The photo's uri is the capture output that
		// CameraClickListener.outputUri() reports.
		if (requestCode == 0) {
			uri = CameraClickListener.outputUri();
		} else if (requestCode == 1 && data != null) {
			uri = data.getData();
		}
		// A gallery result without data leaves uri null, so nothing is started.
		if (uri != null) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("uri", uri);
			startActivity(intent);
		}
	}
}

/*
 * Handles the camera button: when external storage is mounted, it starts an image-capture activity
 * for a result and has it write the photo to one fixed file on external storage. Otherwise it only
 * shows a toast asking for an SD card. The fixed location is also exposed statically so the result
 * handler can read the photo back.
 */
package com.elvavel.sketchmet;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.elvavel.sketchmetai.R;

import java.io.File;

final class CameraClickListener implements View.OnClickListener {
	final EntryActivity activity;

	CameraClickListener(EntryActivity activity) {
		this.activity = activity;
	}

	/** Where the camera writes the photo, and where EntryActivity reads it back. */
	static Uri outputUri() {
		return Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "camera.jpg"));
	}

	@Override
	public final void onClick(View v) {
		final String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri());
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			// Request code 0 is what tells this result apart from the gallery listener's request
			// code 1.
			activity.startActivityForResult(intent, 0);
		} else {
			Toast.makeText(this.activity, R.string.insert_sdcard,
					Toast.LENGTH_LONG).show();
		}
	}

}

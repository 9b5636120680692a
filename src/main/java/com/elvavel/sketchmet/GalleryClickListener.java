/*
 * Handles the gallery button: with external storage mounted, it opens a chooser over apps that can
 * return any image type, started for a result with request code 1. Otherwise it shows the same
 * insert-SD-card toast as the camera button.
 */
package com.elvavel.sketchmet;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.elvavel.sketchmetai.R;

final class GalleryClickListener implements View.OnClickListener {

	final EntryActivity activity;

	GalleryClickListener(EntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		final String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			Intent wrapperIntent = Intent.createChooser(intent, null);
			activity.startActivityForResult(wrapperIntent, 1);
		} else {
			Toast.makeText(activity, R.string.insert_sdcard, Toast.LENGTH_LONG)
					.show();
		}
	}

}

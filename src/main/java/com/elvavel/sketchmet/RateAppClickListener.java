/*
 * Dialog button handler that reads a link from a string resource and starts a view intent for it,
 * so the system picks an app able to open it, whichever button was pressed.
 */
package com.elvavel.sketchmet;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.elvavel.sketchmetai.R;

final class RateAppClickListener implements DialogInterface.OnClickListener {

	final EntryActivity activity;

	RateAppClickListener(EntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String uri = activity.getResources().getString(
				R.string.dearuser_appurl);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		activity.startActivity(intent);
	}

}

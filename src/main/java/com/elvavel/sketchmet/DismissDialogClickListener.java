/*
 * Dialog button handler that just dismisses the dialog it was clicked in, whichever button was
 * pressed.
 */
package com.elvavel.sketchmet;

import android.content.DialogInterface;

final class DismissDialogClickListener implements DialogInterface.OnClickListener {

	final EntryActivity activity;

	DismissDialogClickListener(EntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}

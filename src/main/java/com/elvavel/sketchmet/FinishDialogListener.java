/*
 * Dialog button handler that finishes MainActivity at once, without the delayed save that
 * ExitDialogListener performs.
 */
package com.elvavel.sketchmet;

import android.content.DialogInterface;

final class FinishDialogListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    FinishDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}

/*
 * Dialog button handler that waits 120 ms on the activity's handler, then runs ExitRunnable to
 * save the image and close.
 */
package com.elvavel.sketchmet;

import android.content.DialogInterface;

    final class ExitDialogListener implements DialogInterface.OnClickListener {
        
        final MainActivity activity;

        ExitDialogListener(MainActivity activity) {
            this.activity = activity;
        }

        public final void onClick(DialogInterface dialog, int which) {
            activity.handler.postDelayed(new ExitRunnable(this), 120);
        }
    }

/*
 * Posted by ExitDialogListener; saves the current image with saveImage(true) before finishing the
 * activity.
 */
package com.elvavel.sketchmet;

final class ExitRunnable implements Runnable {

    final ExitDialogListener listener;

    ExitRunnable(ExitDialogListener listener) {
        this.listener = listener;
    }

    public final void run() {
        listener.activity.saveImage(true);
        listener.activity.finish();
    }
}

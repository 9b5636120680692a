/*
 * Runs on the Looper of the thread that created it and turns worker messages into UI changes:
 * setting up, updating and closing the progress bar, showing currentBitmap, toasts, and restarting
 * processing. ImageUtil sends the progress codes while filtering, and ImageLoadThread sends either
 * the result or the memory message. Fields written by the worker, such as currentBitmap, reach the
 * views here.
 */
package com.elvavel.sketchmet;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.elvavel.sketchmetai.R;

/**
 * Codes: 263 sets the progress max, 261 sets progress, 262 closes the bar, 257 (MSG_SHOW_RESULT)
 * shows the result, 264 shows obj as a toast, 258 (MSG_NO_MEMORY) reports out of memory, 259
 * (MSG_START_PROCESSING) starts processing.
 */
final class MessageHandler extends Handler {

        final MainActivity activity;

        MessageHandler(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void handleMessage(Message msg) {
            switch(msg.what) {
            case 263:
                //-- init progress bar
                activity.progressDialog.setMax(msg.arg1);
                break;
            case 261:
                //-- progress bar update
                activity.progressDialog.setProgress(msg.arg1);
                break;
            case 262:
                //-- close progress bar
                activity.progressDialog.setProgress(0);
                activity.progressDialog.cancel();
                break;
            case MainActivity.MSG_SHOW_RESULT:
                //-- show the processed image
                activity.imageView.setImageBitmap(activity.currentBitmap);
                activity.imageView.invalidate(); 
                
                // cacheCurrentBitmap runs when getCurrentBitmap() returns null or when skipCache
                // is set, as ProgressSaveListener does after a strength change; skipCache is then
                // cleared, so it applies to one result only.
                if (activity.getCurrentBitmap() == null || activity.skipCache) {
                    activity.cacheCurrentBitmap();
                }
                
                activity.skipCache = false;
                
                // The dialog is closed here as well as by 262, guarded so that a dialog that is
                // not showing, or a finishing activity, is left alone.
                if (activity != null &&
                    activity.progressDialog != null &&
                    activity.progressDialog.isShowing() &&
                    !activity.isFinishing()) {
                    
                    activity.progressDialog.setProgress(0);
                    activity.progressDialog.cancel();
                }
                break;
            case 264:
                // obj must be a String; any other type throws ClassCastException on this thread.
                Toast.makeText(activity, (String)msg.obj, Toast.LENGTH_LONG).show();
                break;
            case MainActivity.MSG_NO_MEMORY:
                //-- out of memory
                activity.skipCache = false;
                if (activity.currentBitmap == null) {
                    activity.mainView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.background));
                }
                
                Toast.makeText(activity, R.string.no_memory, Toast.LENGTH_LONG).show();
                if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                    activity.progressDialog.setProgress(0);
                    activity.progressDialog.cancel();
                } //if
                break;
            case MainActivity.MSG_START_PROCESSING:
                //-- start processing
                if (activity.inputUri != null) {
                    activity.startProcessing();
                } //if
                break;
            default:
                break;
            }
        }
    }

package com.elvavel.sketchmet;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Message;
import android.view.View;

    final class RotateClickListener implements View.OnClickListener {
        
        final MainActivity activity;

        RotateClickListener(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Rotates 90 degrees clockwise into a new filtered bitmap. If that throws out of memory,
         * currentBitmap is left unchanged and MSG_NO_MEMORY is posted.
         */
        public void onClick(View v) {
            try {
            if (activity.currentBitmap != null) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                activity.currentBitmap = Bitmap.createBitmap(activity.currentBitmap, 0, 0, activity.currentBitmap.getWidth(),
                        activity.currentBitmap.getHeight(), matrix, true);
                
                activity.rotateCurrentBitmap(matrix);
                // Cached files and filePath no longer match the rotated image, so both are
                // cleared.
                activity.clearCacheDir();
                activity.filePath = null;
                
                // MSG_SHOW_RESULT redisplays the bitmap and writes the cache again.
                activity.handler.sendEmptyMessage(MainActivity.MSG_SHOW_RESULT);
            }
            } catch(OutOfMemoryError e) {
                e.printStackTrace();
                Message message = new Message();
                message.what = MainActivity.MSG_NO_MEMORY;
                activity.handler.sendMessage(message);
            }
        }
    }

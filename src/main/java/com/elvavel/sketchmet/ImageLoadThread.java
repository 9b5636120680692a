/*
 * Runs off the UI thread to turn activity.inputUri into activity.currentBitmap, and reports back
 * only through messages on activity.handler. The stream is opened twice: once to read the image
 * size and pick a sample size, and once for the real decode. It shares currentBitmap, hasImage,
 * strength and handler with the activity, and sets hasImage only after the result message has been
 * sent.
 */
package com.elvavel.sketchmet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes inputUri scaled down, rotates it by EXIF, applies oil paint at the current strength,
 * then posts MSG_SHOW_RESULT. Any failure, out of memory or another exception, posts
 * MSG_NO_MEMORY.
 */
final class ImageLoadThread extends Thread {
        
        private final MainActivity activity;

        ImageLoadThread(MainActivity activity) {
            this.activity = activity;
        }

        public final void run() {
            InputStream inputStream = null;
            try {
                inputStream = activity.getContentResolver().openInputStream(activity.inputUri);
                
                //-- read bounds only to pick a sample size
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);
                int longerSide = Math.max(options.outHeight, options.outWidth);
                options.inSampleSize = 1;
                
                // Example: a 6000-pixel longer side with maxWidth 1600 gives 3, and because 6000
                // is at least 5000 and 6000 % 1600 = 1200, the next line raises it to 4; a side
                // shorter than maxWidth gives 0 and keeps 1.
                int adjustedSampleSize = longerSide / (int)activity.maxWidth;
                if (adjustedSampleSize != 0) options.inSampleSize = adjustedSampleSize; 
                if (longerSide >= 5000 && (longerSide % (int)activity.maxWidth) > 0) options.inSampleSize++;  
                options.inJustDecodeBounds = false;
                // The bounds pass has already read this stream, so it is closed and a fresh one is
                // opened for the scaled decode.
                inputStream.close();
                
                System.gc();
                System.gc();
                
                //-- decode the scaled image
                inputStream = activity.getContentResolver().openInputStream(activity.inputUri);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                
                bitmap = ImageUtils.rotateBitmapByExif(bitmap, activity.inputUri.getPath());
                
                activity.currentBitmap = ImageUtil.applyOilPaint(bitmap, activity.strength, activity.handler);
                
                Message message = new Message();
                message.what = MainActivity.MSG_SHOW_RESULT;
                activity.handler.sendMessage(message);
                
                // hasImage becomes true only when decoding and filtering both succeed; the catch
                // path leaves it as it was.
                activity.hasImage = true;
            } catch (OutOfMemoryError | Exception e) {
                e.printStackTrace();
                Message message = new Message();
                message.what = MainActivity.MSG_NO_MEMORY;
                activity.handler.sendMessage(message);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                
                System.gc();
                System.gc();
            }
        }
    }

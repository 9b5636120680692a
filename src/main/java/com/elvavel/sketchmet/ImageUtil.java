/*
 * Builds an oil-paint version of a bitmap: each output pixel takes the mean colour of the most
 * common intensity band among the source pixels in a square window around it. The window is held
 * as an 11-bin histogram with per-bin colour sums, and moving the window only adds and removes the
 * pixels that cross its edge. Progress goes to the caller's Handler as messages 263, 261 and 262.
 * The source bitmap is recycled before the new one is returned.
 */
package com.elvavel.sketchmet;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Static utility class for image filtering.
 */
public final class ImageUtil {
    
    /**
     * Tag for the two debug log lines, the size at the start and the elapsed time at the end.
     */
    private static String TAG = "ImageUtil";
    
    //-- oil paint algorithm
    //-- rows are walked left to right, then right to left, so the histogram of the
    //-- sliding window only needs one column or one row updated per pixel
    public static Bitmap applyOilPaint(Bitmap src, int radius, Handler handler) {
        long startTs = System.currentTimeMillis(); //debug
        int w = src.getWidth();
        int h = src.getHeight();
        
        //-- init progress bar
        Message message = handler.obtainMessage();
        // 263 carries the height, so the progress bar's maximum equals the number of rows; it is
        // sent before the radius check or any pixel work.
        message.what = 263;
        message.arg1 = h;
        handler.sendMessage(message);
        
        Log.d(TAG, "width / height : " + w + "/" + h); //debug
        
        // Radius is clamped to 1..8, so the window is at most 17 by 17; for example, strength 0
        // becomes 1 and 12 becomes 8. The largest possible sum is 17*17*255 = 73695, so the int
        // totals cannot overflow.
        if (radius <= 0) radius = 1;
        else if (radius > 8) radius = 8;
        final int intensityCount = 11; //intensity levels 0..10
        
        // Four parallel arrays indexed by intensity band: how many window pixels fall in each band
        // and the summed red, green and blue of those pixels. After each update they describe
        // exactly the current window.
        int[] intensityCountArr = new int[intensityCount];
        int[] sumR = new int[intensityCount];
        int[] sumG = new int[intensityCount];
        int[] sumB = new int[intensityCount];
        
        // The output is a separate bitmap, so the histogram reads only unmodified source pixels
        // the whole time.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // old bounds hold the previous pixel's window and new bounds the current one; all are
        // half-open (top and left inclusive, right and bottom exclusive) and clipped to the
        // bitmap.
        int oldLeft = 0; //start from 0
        int newLeft = 0;
        int oldRight = 0;
        int newRight = 0;
        int newTop = 0;
        int oldBottom = 0;
        int newBottom = 0;
        
        //-- set when the first pixel of a row has to move the window down one row
        boolean moveDown = false;
        
        //-- init
        for (int l = 0;l < intensityCount;l++) {
            intensityCountArr[l] = 0;
            sumR[l] = 0;
            sumG[l] = 0;
            sumB[l] = 0;
        } //for
        
        //-- start y
        int y = 0;
        // Each pass of this loop handles two rows: an even row scanned left to right, then the
        // next odd row scanned right to left; either half breaks out once y reaches h.
        while (true) {
            // 261 is sent once per pass, so the progress bar moves in steps of two rows (0, 2, 4,
            // ...).
            message = handler.obtainMessage();
            message.what = 261;
            message.arg1 = y;
            handler.sendMessage(message);
            
            int argbValue;
            int r, g, b;
            
            // The previous bottom is saved before it is recomputed, so the add-bottom test can
            // skip rows once the bottom is clamped at h; for example, with radius 2, both y = h-2
            // and y = h-1 give newBottom = h.
            oldBottom = newBottom;
            newTop = y - radius;
            newBottom = y + radius + 1;
            if (newTop < 0) newTop = 0;
            if (newBottom > h) newBottom = h;
            
            //-- start x  
            for (int ix = 0;ix < w;ix++) {
                // Example with radius 2 and w = 10: ix 0 covers columns 0..2, ix 3 covers 1..5,
                // and ix 9 covers 7..9.
                newLeft = ix - radius;
                newRight = ix + radius + 1;
                if (newLeft < 0) newLeft = 0;
                if (newRight > w) newRight = w;
                
                
                // moveDown is true only for the first pixel after a row change. That pixel's
                // column bounds match the last pixel's, so the window moves only vertically.
                if (!moveDown) {
                    // Only the very first pixel builds the histogram from scratch; every later
                    // pixel adjusts it.
                    if (y == 0 && ix == 0) {
                        for (int fy = newTop;fy < newBottom;fy++) {
                            for (int fx = newLeft;fx < newRight;fx++) {
                                argbValue = src.getPixel(fx, fy);
                                //-- won't have alpha >>> 24 & 0xFF
                                r = (argbValue >> 16) & 0xFF;
                                g = (argbValue >> 8) & 0xFF;
                                b = argbValue & 0xFF;
                                
                                // The luma weights sum to 1.0, so the value stays in 0..255 and
                                // maps to bands 0..10; for example, grey 128 gives 1280/255 = 5,
                                // and only 255 reaches band 10.
                                int intensity = ((int)(0.3 * r + 0.59 * g + 0.11 * b) & 0xFF) * (intensityCount - 1) / 255;
                                intensityCountArr[intensity]++;
                                sumR[intensity] += r;
                                sumG[intensity] += g;
                                sumB[intensity] += b;
                            } //for
                        } //for
                        
                    } else {
                        //-- remove left, add right
                        for (int m = newTop;m < newBottom;m++) { //y
                            // The left bound moves only once ix is past radius, and the column
                            // that just left is newLeft - 1; for example, at ix 3 with radius 2,
                            // column 0 is removed.
                            if (oldLeft != newLeft) {
                                argbValue = src.getPixel(newLeft - 1, m);
                                //-- won't have alpha >>> 24 & 0xFF
                                r = (argbValue >> 16) & 0xFF;
                                g = (argbValue >> 8) & 0xFF;
                                b = argbValue & 0xFF;
                                
                                int intensity = ((int)(0.3 * r + 0.59 * g + 0.11 * b) & 0xFF) * (intensityCount - 1) / 255;
                                intensityCountArr[intensity]--;
                                sumR[intensity] -= r;
                                sumG[intensity] -= g;
                                sumB[intensity] -= b;
                            } //if
                            // The right bound stops moving once it is clamped at w; until then the
                            // entering column is newRight - 1.
                            if (oldRight != newRight) {
                                argbValue = src.getPixel(newRight - 1, m);
                                //-- won't have alpha >>> 24 & 0xFF
                                r = (argbValue >> 16) & 0xFF;
                                g = (argbValue >> 8) & 0xFF;
                                b = argbValue & 0xFF;
                                
                                int intensity = ((int)(0.3 * r + 0.59 * g + 0.11 * b) & 0xFF) * (intensityCount - 1) / 255;
                                intensityCountArr[intensity]++;
                                sumR[intensity] += r;
                                sumG[intensity] += g;
                                sumB[intensity] += b;
                            } //if
                        } //for
                        
                    } //if
                    
                } else {
                    //-- remove top, add bottom
                    for (int m = newLeft;m < newRight;m++) { //x
                        // The row to drop is newTop - 1; it is skipped while newTop is clamped to
                        // 0, because then no row has left the window.
                        if (newTop - 1 >= 0) {
                            argbValue = src.getPixel(m, newTop - 1);
                            //-- won't have alpha >>> 24 & 0xFF
                            r = (argbValue >> 16) & 0xFF;
                            g = (argbValue >> 8) & 0xFF;
                            b = argbValue & 0xFF;
                            
                            int intensity = ((int)(0.3 * r + 0.59 * g + 0.11 * b) & 0xFF) * (intensityCount - 1) / 255;
                            intensityCountArr[intensity]--;
                            sumR[intensity] -= r;
                            sumG[intensity] -= g;
                            sumB[intensity] -= b;
                        } //if
                        // The bottom row newBottom - 1 is added only when the bottom moved, which
                        // is not the case in the last radius rows, where it stays at h.
                        if (newBottom != oldBottom) {
                            argbValue = src.getPixel(m, newBottom - 1);
                            //-- won't have alpha >>> 24 & 0xFF
                            r = (argbValue >> 16) & 0xFF;
                            g = (argbValue >> 8) & 0xFF;
                            b = argbValue & 0xFF;
                            
                            int intensity = ((int)(0.3 * r + 0.59 * g + 0.11 * b) & 0xFF) * (intensityCount - 1) / 255;
                            intensityCountArr[intensity]++;
                            sumR[intensity] += r;
                            sumG[intensity] += g;
                            sumB[intensity] += b;
                        } //if
                    } //for
                    
                } //if
                
                
                //-- find max intensity
                int maxVal = 0, maxIntensity = 0;
                // Strict greater-than keeps the lowest band on ties; for example, a count of 4 in
                // band 3 and 4 in band 7 picks band 3.
                for (int k = 0;k < intensityCount;k++) {
                    if (intensityCountArr[k] > maxVal) {
                        maxVal = intensityCountArr[k];
                        maxIntensity = k;
                    } //if
                } //for
                
                // The window always holds the current pixel, so maxVal is at least 1; the result
                // is the integer mean colour of the winning band.
                r = sumR[maxIntensity] / maxVal;
                g = sumG[maxIntensity] / maxVal;
                b = sumB[maxIntensity] / maxVal;
                
                //-- draw
                bitmap.setPixel(ix, y, (0xFF000000 | (r << 16) | (g << 8) | b));
                
                // Clearing moveDown and saving the bounds makes the next pixel slide sideways
                // against this window.
                moveDown = false;
                oldLeft = newLeft;
                oldRight = newRight;
                
            } //for ix >>> x
            
            y++;
            if (y >= h) break;
            // Row step for the right-to-left pass: the bounds are updated as at the top of the
            // loop, and moveDown is set because the first pixel, at ix = w - 1, keeps the column
            // bounds of the last pixel.
            oldBottom = newBottom;
            newTop = y - radius;
            newBottom = y + radius + 1;
            if (newTop < 0) newTop = 0;
            if (newBottom > h) newBottom = h;
            
            moveDown = true;
            for (int ix = w - 1;ix >= 0;ix--) {
                newLeft = ix - radius;
                newRight = ix + radius + 1;
                if (newLeft < 0) newLeft = 0;
                if (newRight > w) newRight = w;
                
                
                if (moveDown) {
                    //-- remove top, add bottom
                    for (int m = newLeft;m < newRight;m++) { //x
                        if (newTop - 1 >= 0) {
                            argbValue = src.getPixel(m, newTop - 1);
                            //-- won't have alpha >>> 24 & 0xFF
                            r = (argbValue >> 16) & 0xFF;
                            g = (argbValue >> 8) & 0xFF;
                            b = argbValue & 0xFF;
                            
                            int intensity = ((int)(0.3 * r + 0.59 * g + 0.11 * b) & 0xFF) * (intensityCount - 1) / 255;
                            intensityCountArr[intensity]--;
                            sumR[intensity] -= r;
                            sumG[intensity] -= g;
                            sumB[intensity] -= b;
                        } //if
                        
                        if (oldBottom != newBottom) {
                            argbValue = src.getPixel(m, newBottom - 1);
                            //-- won't have alpha >>> 24 & 0xFF
                            r = (argbValue >> 16) & 0xFF;
                            g = (argbValue >> 8) & 0xFF;
                            b = argbValue & 0xFF;
                            
                            int intensity = ((int)(0.3 * r + 0.59 * g + 0.11 * b) & 0xFF) * (intensityCount - 1) / 255;
                            intensityCountArr[intensity]++;
                            sumR[intensity] += r;
                            sumG[intensity] += g;
                            sumB[intensity] += b;
                        } //if
                    } //for
                    
                } else {
                    //-- remove right, add left
                    for (int m = newTop;m < newBottom;m++) { //y
                        // Moving left, the column leaving on the right is newRight itself; for
                        // example, at ix 6 with radius 2, newRight is 9 and the old value was 10,
                        // so column 9 is removed.
                        if (oldRight != newRight) {
                            argbValue = src.getPixel(newRight, m);
                            //-- won't have alpha >>> 24 & 0xFF
                            r = (argbValue >> 16) & 0xFF;
                            g = (argbValue >> 8) & 0xFF;
                            b = argbValue & 0xFF;
                            
                            int intensity = ((int)(0.3 * r + 0.59 * g + 0.11 * b) & 0xFF) * (intensityCount - 1) / 255;
                            intensityCountArr[intensity]--;
                            sumR[intensity] -= r;
                            sumG[intensity] -= g;
                            sumB[intensity] -= b;
                        } //if
                        
                        // The entering column is newLeft; once newLeft is clamped at 0 it no
                        // longer changes and nothing is added.
                        if (oldLeft != newLeft) {
                            argbValue = src.getPixel(newLeft, m);
                            //-- won't have alpha >>> 24 & 0xFF
                            r = (argbValue >> 16) & 0xFF;
                            g = (argbValue >> 8) & 0xFF;
                            b = argbValue & 0xFF;
                            
                            int intensity = ((int)(0.3 * r + 0.59 * g + 0.11 * b) & 0xFF) * (intensityCount - 1) / 255;
                            intensityCountArr[intensity]++;
                            sumR[intensity] += r;
                            sumG[intensity] += g;
                            sumB[intensity] += b;
                        } //if
                    } //for
                    
                } //if
                
                moveDown = false;
                
                //-- find max intensity
                int maxVal = 0, maxIntensity = 0;
                // Same band selection and averaging as in the left-to-right pass.
                for (int k = 0;k < intensityCount;k++) {
                    if (intensityCountArr[k] > maxVal) {
                        maxVal = intensityCountArr[k];
                        maxIntensity = k;
                    } //if
                } //for
                
                r = sumR[maxIntensity] / maxVal;
                g = sumG[maxIntensity] / maxVal;
                b = sumB[maxIntensity] / maxVal;
                
                //-- draw
                bitmap.setPixel(ix, y, (0xFF000000 | (r << 16) | (g << 8) | b));
                
                oldRight = newRight;
                oldLeft = newLeft;
                
            } //for ix >>> x_last
            
            // After a right-to-left row, moveDown makes the pixel at ix = 0 of the next pass shift
            // the window down instead of sideways.
            y++;
            if (y >= h) break;
            moveDown = true;
            
        } //while y
        
        
        //-- close progress bar
        message = handler.obtainMessage();
        // 262 tells the handler to reset and close the progress bar once every row is drawn.
        message.what = 262;
        handler.sendMessage(message);
        
        
        //-- reset
        if (!src.isRecycled()) src.recycle();
        
        System.gc();
        
        Log.d(TAG, "return bitmap.."+"cost : " + (System.currentTimeMillis() - startTs) + " ms"); //debug
        // Returns the new opaque bitmap; the src passed in has been recycled, so callers must keep
        // only this result.
        return bitmap;
    } //applyOilPaint
    
}

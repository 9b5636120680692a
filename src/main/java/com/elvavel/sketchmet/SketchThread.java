/*
 * Converts a picked image into a pencil-sketch bitmap on a background thread and hands it to
 * MainActivity. run decodes the image downscaled to the activity's maxWidth and converts it to
 * gray. It then blurs the inverted gray with a separable Gaussian built from activity.strength and
 * blends gray and blur with dodge and burn; MODE_COLOR then overlays the original colours. The
 * result is rotated by EXIF and stored in activity.currentBitmap before the success message.
 * convolve advances activity.progressDialog once per row of each blur pass, so run first sets its
 * maximum to width plus height.
 */
package com.elvavel.sketchmet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Background worker that turns the image at uri into a sketch. It posts MSG_SHOW_RESULT to
 * activity.handler on success and MSG_NO_MEMORY on any failure.
 */
final class SketchThread extends Thread {
	
	Uri uri;
	final MainActivity activity;
	
    SketchThread(MainActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }
    
    /**
     * Limits a channel value to 0..255.
     */
    private static int clamp(int val) {
        return val < 0 ? 0 : (val > 255 ? 255 : val);
    }
    
    /**
     * Overlay blend of A over B in 0..255: A=64 and B=200 give 100; A=200 and B=100 give
     * 255-55*155/128 = 189.
     */
    private static int overlay(int A, int B) {
        return (A <= 128) ? (A * B / 128) : 255 - (255 - A) * (255 - B) / 128;
    }
    
    /**
     * One horizontal pass that writes its output transposed: input row y, column x goes to
     * outPixels[x*h + y], which is why index starts at y and steps by h. Calling it again with w
     * and h swapped therefore blurs the other axis and restores the original layout. Channel sums
     * are truncated to int, not clamped.
     */
    private void convolve(float[] kernel, int[] inPixels, int[] outPixels, int w, int h, int edgeAction) {
        int r = kernel.length / 2;
        for (int y = 0; y < h; y++) {
            int tr = 0, tg = 0, tb = 0;
            int index = y;
            int ioffset = y*w;
            for (int x = 0; x < w; x++) {
                float fr = 0.0f, fg = 0.0f, fb = 0.0f;
                for (int i = -r; i <= r; i++) {
                    float f = kernel[i+r];
                    if (f != 0) {
                        int ix = x+i;
                        // In edgeClamp mode, taps left of the row read column 0 and taps past its
                        // right end read column w-1.
                        if ( ix < 0 ) {
                            if ( edgeAction == edgeClamp )
                                ix = 0;
                            else if ( edgeAction == edgeWrap )
                                ix = (x+w)%w;
                        }
                        else if ( ix >= w) {
                            if ( edgeAction == edgeClamp )
                                ix = w-1;
                            else if ( edgeAction == edgeWrap )
                                ix = (x+w)%w;
                        }
                        // Only the low 24 bits are read; alpha is dropped and each output int has
                        // zero alpha bits.
                        int rgb = inPixels[ioffset+ix];
                        fb += f * (float) (rgb & 0xff);
                		fg += f * (float) ((rgb >> 8) & 0xff);
                		fr += f * (float) ((rgb >> 16) & 0xff);
                    }
                }
                tr = (int) fr;
                tg = (int) fg;
                tb = (int) fb;
                int rgb = (tr << 16) | (tg << 8) | tb;
                outPixels[index] = rgb;
                index += h;
            }
            // One progress step per row, so a pass over h rows adds h.
            activity.progressDialog.setProgress(activity.progressDialog.getProgress() +1);
        }
    }
    /**
     * Edge modes compared in convolve; blurImage passes only edgeClamp.
     */
    public int edgeClamp = 1;  
    public int edgeWrap = 2;
    /**
     * Set by run from activity.strength before blurImage reads it.
     */
    protected float[] kernel;
    
    /**
     * Blurs along rows and then along columns, using inPixels as scratch space and overwriting it.
     * For a 400x300 image, the first pass runs 300 rows and the second 400, 700 progress steps in
     * all.
     */
    private void blurImage(int[] inPixels, int[] outPixels, int width, int height) {
    	convolve(kernel, inPixels, outPixels, width, height, edgeClamp);
    	convolve(kernel, outPixels, inPixels, height, width, edgeClamp);
    	System.arraycopy(inPixels, 0, outPixels, 0, outPixels.length);
    }
    
    /**
     * Samples a Gaussian with sigma radius/3 at offsets -radius..radius, then divides by the sum
     * so the 2*radius+1 weights add to 1, keeping blurred values within the 0..255 input range.
     * Radius 3 gives 7 weights with sigma 1.
     */
    private static float[] gaussianKernel(int radius) {
        int len2 = 2 * radius + 1;
        float[] data = new float[len2];
        float sigma = radius / 3.0f;
        float sigma22 = 2 * sigma * sigma;
        float sigmaPi2 = (float) (2 * Math.PI * sigma * sigma);
        float sqrtSigmaPi2 = (float) Math.sqrt(sigmaPi2);
        float total = 0.0f;
        int index = 0;
        for (int row = -radius; row <= radius; row++) {
            float distance = row * row;
            data[index] = (float) Math.exp(-distance / sigma22) / sqrtSigmaPi2;
            total += data[index];
            index++;
        }
        for (int i = 0; i < len2; i++) {
            data[i] /= total;
        }
        return data;
    }

	@Override
	public void run() {
		InputStream is = null;
		try {
			is = activity.getContentResolver().openInputStream(uri);
			// 该部分代码确保位图尺寸不大于给定尺寸
			BitmapFactory.Options o = new BitmapFactory.Options();
			// This decode reads only the dimensions, so no pixel memory is used; it consumes the
			// stream, which is why the stream is reopened below.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, o);
			int inSampleSize = 1;
			int max = o.outHeight;
			if (o.outWidth > max) {
				max = o.outWidth;
			}
			Log.d("main", "outheight / outwidth : " + o.outHeight + "/"
					+ o.outWidth);
	
			// The larger side divided by maxWidth, at least 1. With maxWidth 1000, a 3500-pixel
			// side gives 3; a 5500-pixel side gives 5, plus one for the remainder, 6, since only
			// sides of 5000 or more round up.
			inSampleSize = max / (int) activity.maxWidth;
			if (inSampleSize == 0) {
				inSampleSize = 1;
			}
	
			if (max >= 5000 && max % (int) activity.maxWidth > 0) {
				inSampleSize++;
			}
	
			o.inJustDecodeBounds = false;
			o.inSampleSize = inSampleSize;
			Log.d("main", "scaleSize : " + inSampleSize);
			is.close();
			is = null;
			System.gc();
			System.gc();
			is = activity.getContentResolver().openInputStream(uri);
			// A stream the decoder cannot read gives a null bitmap, which throws further on and so
			// posts MSG_NO_MEMORY.
			Bitmap originalBitmap = BitmapFactory.decodeStream(is, null, o);
	
			
			ColorMatrix colorMatrix = new ColorMatrix();
			colorMatrix.setSaturation(0);
			ColorMatrixColorFilter f = new ColorMatrixColorFilter(colorMatrix);
			// The filter applies only when the drawable is drawn. getBitmap returns the decoded
			// bitmap with its colours intact, which MODE_COLOR relies on.
			Drawable drawable = new BitmapDrawable(originalBitmap);
			drawable.setColorFilter(f);
			Bitmap sourceBitmap = ((BitmapDrawable) drawable).getBitmap();
			int width = sourceBitmap.getWidth();
			int height = sourceBitmap.getHeight();
			// Matches the steps convolve adds over its two passes: one per row, then one per
			// column.
			activity.progressDialog.setMax(height + width);
			activity.progressDialog.setProgress(0);
			int[] pixels = new int[width * height];
			int[] data = new int[width * height];
			int[] colorData = null;
			int[] temp = new int[width * height];
			
			sourceBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			// 模式 2：彩色素描
			if(activity.mode == MainActivity.MODE_COLOR) {
				colorData = new int[width * height];
				sourceBitmap.getPixels(colorData, 0, width, 0, 0, width, height);
			}
			// All pixel data now lives in the arrays, so the bitmap is freed before the large
			// blend loop.
			sourceBitmap.recycle();
			int r, g, b, index = 0;
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					index = i * width + j;
					
					r = (pixels[index] >> 16) & 0xff;
					g = (pixels[index] >> 8) & 0xff;
					b = pixels[index] & 0xff;
					// Luma weights 0.299, 0.587 and 0.114 give a gray of 0..255. temp holds its
					// inverse, so only the low byte of each temp entry is nonzero, and the blurred
					// value is later read back from that byte of pixels[i].
					data[index] = (int) (g * 0.587 + 0.299 * r + 0.114 * b);
					temp[index] = 255 - data[index]; 
				}
			}
	
			// The blur radius is activity.strength, giving 2*strength+1 taps.
			kernel = gaussianKernel(activity.strength);
			blurImage(temp, pixels, width, height);
			for (int i = 0; i < data.length; i++) {
				int blurred = pixels[i];
				int gray = data[i];
				// Colour dodge of the gray over the blurred inverse. blurred is at most 255, so the
				// divisor is at least 1. Example: gray=100 and blurred=128 give 200.
				pixels[i] = clamp(gray + gray * blurred / (256 - blurred));
				// Colour burn. The blurred==0 test avoids division by zero.
				data[i] = clamp(blurred == 0 ? 0 : gray - (255 - gray) * (255 - blurred) / blurred);
				// Sum of dodge and burn, clamped: with gray=100 and blurred=128, the burn is 100 -
				// 155*127/128 = -53, clamped to 0, so the pixel stays 200.
				pixels[i] += data[i];
				pixels[i] = clamp(pixels[i]);
				
				if(activity.mode == MainActivity.MODE_COLOR) {
					// The original channels come from colorData, which still holds the unfiltered
					// colours.
					int rSource = (colorData[i] & 0x00ff0000) >> 16;
					int gSource = (colorData[i] & 0x0000ff00) >> 8;
					int bSource = (colorData[i] & 0x000000ff);
					int rOver = overlay(pixels[i], rSource);
			        int gOver = overlay(pixels[i], gSource);
			        int bOver = overlay(pixels[i], bSource);
			        // Squaring over 255 darkens midtones: 200 becomes 156 while 255 stays 255.
			        rOver = (rOver * rOver) / 0xff;
			        gOver = (gOver * gOver) / 0xff;
			        bOver = (bOver * bOver) / 0xff;
			        float[] result = new float[3];
			        Color.RGBToHSV(rOver, gOver, bOver, result);
			        // Saturation is multiplied by 5.5 before converting back; HSVToColor gives an
			        // opaque pixel.
			        result[1] *= 5.5f;
			        pixels[i] = Color.HSVToColor(result);
				} else {
					// The grey modes replicate the gray level into R, G and B, with alpha forced
					// opaque; MODE_COLOR already holds a full colour.
					pixels[i] = 0xff000000 | (pixels[i] << 16) | (pixels[i] << 8) | pixels[i];
				}
			}

			// The finished pixels become a new opaque bitmap, which is replaced by a rotated copy
			// when the EXIF angle is nonzero.
			activity.currentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			activity.currentBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			
			// 调用工具类就行
			activity.currentBitmap = ImageUtils.rotateBitmapByExif(
					activity.currentBitmap, uri.getPath());

			// 处理完成
			Message message = new Message();
	        // MSG_SHOW_RESULT signals success. hasImage is set only after the message is posted.
	        message.what = MainActivity.MSG_SHOW_RESULT;
	    	activity.handler.sendMessage(message);
	    	activity.hasImage = true;
			
		} catch (OutOfMemoryError e) {

			e.printStackTrace();
			// 处理失败
			Message message = new Message();
	        // Out-of-memory errors and every other exception are reported with the same
	        // MSG_NO_MEMORY code.
	        message.what = MainActivity.MSG_NO_MEMORY;
	    	activity.handler.sendMessage(message);

		} catch (Exception e) {

			e.printStackTrace();
			// 处理失败
			Message message = new Message();
	        message.what = MainActivity.MSG_NO_MEMORY;
	    	activity.handler.sendMessage(message);

		} finally {
			// Closes the second stream, which only this block closes, whether run succeeded or
			// failed.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			System.gc();
			System.gc();
		}
	}
    
}

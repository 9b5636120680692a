/*
 * Rotates a bitmap upright according to the EXIF orientation tag of the image file at a path.
 * rotateBitmapByExif reads the angle through getExifRotation, which reaches ExifInterface by
 * reflection. It then draws the source onto a new bitmap from createBitmapSafely through a centre,
 * rotate, recentre matrix and recycles the source. Reflection failures give a zero angle, and a
 * target bitmap that cannot be created gives a null result.
 */
package com.elvavel.sketchmet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 根据图片的Exif信息旋转图片
 * 
 */
public final class ImageUtils {

	/**
	 * 返回EXIF中方向
	 * 
	 * @param url
	 *            照片路径
	 * @return 旋转角度
	 */
	private static int getExifRotation(String url) {

		// Stays 0 for a missing tag, an orientation other than 3, 6 or 8, or any failure while
		// reading the file, meaning no rotation.
		int degrees = 0;
		// API level 5 and below skip the lookup and report no rotation.
		if (Build.VERSION.SDK_INT <= 5) {
			return degrees;
		}

		try {
			// 通过反射调用 ExifInterface
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Class exifInterfaceClass = Class
					.forName("android.media.ExifInterface");

			Object exifInterface = exifInterfaceClass.getConstructor(
					new Class[] { String.class }).newInstance(url);

			if (exifInterface == null) {
				return degrees;
			}

			@SuppressWarnings({ "rawtypes", "unchecked" })
			Method method = exifInterface.getClass().getMethod("getAttribute",
					new Class[] { String.class });

			if (method == null) {
				return degrees;
			}

			String orientation = (String) method.invoke(exifInterface,
					new Object[] { "Orientation" });

			if (orientation == null) {
				return degrees;
			}

			// EXIF orientation 3 maps to 180 degrees, 6 to 90 and 8 to 270; every other value
			// leaves 0.
			if (orientation.equals("3")) {
				degrees = 180;
			}

			else if (orientation.equals("6")) {
				degrees = 90;
			}

			else if (orientation.equals("8")) {
				degrees = 270;
			}

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Any other exception, including runtime ones from the reflective calls, is logged and
			// ends as a 0 result, so callers never see an exception from this method.
			e.printStackTrace();
		}

		return degrees;
	}
	
	/**
     * 创建Bitmap
     * 如果不行通过尝试两次
     * 第二次行不通直接GC，重新创建
     */
    private static Bitmap createBitmapSafely(int width, int height, Bitmap.Config config) {

    	// Becomes true only when the retry after the first garbage collection throws.
    	boolean retryFailed = false;
    	
    	// A null config falls back to ARGB_8888.
    	if(config == null) {
    		config = Bitmap.Config.ARGB_8888;
    	}
    	
    	Bitmap newBitmap = null;
    	
    	// Up to three attempts in all, each after the first preceded by two System.gc() calls. An
    	// invalid size such as a zero width throws IllegalArgumentException each time and ends as
    	// null. OutOfMemoryError is not caught here and reaches the caller.
    	try {
			newBitmap = Bitmap.createBitmap(width, height, config);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		// 尝试第一次
		if(newBitmap == null) {

			// GC
			System.gc();
			System.gc();
			try {
				newBitmap = Bitmap.createBitmap(width, height, config);
			} catch (NullPointerException e) {
				e.printStackTrace();
				retryFailed = true;
				
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				retryFailed = true;
			}
			
		} 
		// 如果经过第一次尝试
		// 已经创建newBitmap，直接返回
		if(newBitmap != null && !retryFailed) {
			return newBitmap;
		}
		
		// 尝试第二次
		// GC
		System.gc();
		System.gc();
		try {
			// Last attempt; its result, possibly null, is returned as is.
			newBitmap = Bitmap.createBitmap(width, height, config);
		} catch (NullPointerException e) {
			e.printStackTrace();
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		// 直接返回
		return newBitmap;
    }
    
    /**
	 * 得到旋转的bitmap，如果失败，返回null
	 * 
	 * @param srcBitmap
	 *            已经回收的返回null
	 */
	public static Bitmap rotateBitmapByExif(Bitmap srcBitmap, String url) { 

		Log.e("url", url+"");
		try {
			// A null or recycled source yields null before any work.
			if(srcBitmap == null || srcBitmap.isRecycled()) {
				return null;
			}
			
			int degrees = 0;
			// Old SDKs get the source back unchanged.
			if(Build.VERSION.SDK_INT <= 5) {
				return srcBitmap;
			}
			// An empty path skips the EXIF read and leaves the bitmap unrotated.
			if (url.length() > 0) {
				
				degrees = getExifRotation(url);
				Log.e("url", degrees+"");
				
			}

			// Only 90, 180 or 270 reach here, since getExifRotation returns nothing else.
			if (degrees > 0) {
				int newWidth = 0;
				int newHeight = 0;

				// Quarter turns swap the sides: a 400x300 source rotated 90 degrees needs a
				// 300x400 target.
				if (degrees % 180 != 0) {
					newWidth = srcBitmap.getHeight();
					newHeight = srcBitmap.getWidth();

				} else {
					newWidth = srcBitmap.getWidth();
					newHeight = srcBitmap.getHeight();
				}

				// The matrix moves the source centre to the origin, rotates, then moves it to the
				// target centre; for 400x300 at 90 degrees that is (-200,-150), rotate, then
				// (+150,+200), so the image fills the 300x400 target exactly.
				Matrix m = new Matrix();
				m.postTranslate(-srcBitmap.getWidth() / 2F, -srcBitmap
						.getHeight() / 2F);
				m.postRotate(degrees);
				m.postTranslate(newWidth / 2F, newHeight / 2F);
				Bitmap result = createBitmapSafely(newWidth, newHeight, Bitmap.Config.ARGB_8888);
				// When no target bitmap can be made, the result is null and the source is left
				// unrecycled.
				if(result == null) {
					return null;
				}
				
				Canvas canvas = new Canvas(result);
				canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				 Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
				 Paint paint = new Paint();
				 paint.setAntiAlias(true);// 抗锯齿
				 paint.setFilterBitmap(true);// 过滤
				canvas.drawBitmap(srcBitmap, m, paint);

				// The source is recycled once drawn, so callers must use only the returned bitmap
				// afterwards.
				srcBitmap.recycle();
				srcBitmap = result;
			}

		} catch (VerifyError e) {
			e.printStackTrace();
		}
		
		return srcBitmap;
	}

}

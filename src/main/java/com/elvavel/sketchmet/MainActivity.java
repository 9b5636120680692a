/*
 * Shows a photo rendered in one of three effect modes and lets the user rotate, share and save it.
 * onCreate builds the bars and buttons scaled to the screen width, reads the input image URI from
 * the launching intent, selects normal mode, loads that mode's stored strength and calls
 * startProcessing. startProcessing either reuses the bitmap cached for the mode, telling the
 * handler to show it, or shows a progress dialog and starts a worker thread. The mode field
 * selects a slot in bitmaps as mode minus one, while the saving, saved, hasImage and filePath
 * fields coordinate saving with sharing.
 */
package com.elvavel.sketchmet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.elvavel.sketchmetai.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class MainActivity extends BaseActivity {
	// 最大允许分辨率
	protected float maxHeight = 800;
	/**
	 * Saved images are scaled to fit inside maxWidth by maxHeight; onCreate raises maxWidth to 640
	 * on screens wider than 800 pixels.
	 */
	protected float maxWidth = 480;
	// 当前状态的图片
	protected Bitmap currentBitmap;
	/**
	 * Gates saveImage; loadPreferences and startProcessing clear it, and startProcessing sets it
	 * again when a cached bitmap is found.
	 */
	protected boolean hasImage = false;
	/**
	 * Path of the last saved file, set by saveImage and reused by shareImage so sharing does not
	 * write a second copy; loadPreferences resets it to null.
	 */
	protected String filePath = null;
	/**
	 * Guards saveImage against starting again while a save is running.
	 */
	private boolean saving = false;
	/**
	 * When this is true and skipIfSaved is passed, saveImage only shows an already-saved toast.
	 */
	boolean saved = false;
	// 输入的图片
	protected Uri inputUri;
	// 绘制强度
	protected int strength;

	// 线程消息
	protected static final int MSG_SHOW_RESULT = 0x101;
	protected static final int MSG_NO_MEMORY = 0x102;
	protected static final int MSG_START_PROCESSING = 0x103;
	public static final int MSG_FAILED = 0x104;

	public final int REQUEST_CAMERA = 0x108;
	public final int REQUEST_GALLERY = 0x109;

	/**
	 * Mode values start at 1 so that mode minus one indexes bitmaps: MODE_OIL, 3, uses slot 2. A
	 * mode of 0 means no mode and yields no cached bitmap.
	 */
	public static final int MODE_NORMAL = 0x1;
	public static final int MODE_COLOR = 0x2;
	public static final int MODE_OIL = 0x3;

	public final String actionTypeKey = "ACTION_TYPE";
	// 当前模式
	int mode;
	/**
	 * Preference keys holding the stored strength for each mode, read in loadPreferences.
	 */
	private final String normalSketchKey = "SP_NORMAL_SKETCH";
	private final String colorSketchKey = "SP_CORLOR_SKETCH";
	private final String oilPaintKey = "SP_OIL_PAINT";
	LinearLayout modeButtons;
	/**
	 * When true, startProcessing ignores the bitmap cached for the mode and reprocesses the input.
	 */
	boolean skipCache;

	ImageView imageView;
	/**
	 * One cached result per mode, indexed by mode minus one.
	 */
	Bitmap[] bitmaps = new Bitmap[3];
	LinearLayout seekBarLayout;
	SeekBar seekBar;
	Handler handler = new MessageHandler(this);
	ProgressDialog progressDialog;
	View mainView;
	boolean ready;

	/**
	 * 用矩阵变换当前模式缓存的图片
	 */
	void rotateCurrentBitmap(Matrix matrix) {
		// Replaces the current mode's cached bitmap with a transformed copy; with no mode or
		// nothing cached it does nothing. currentBitmap is not touched here.
		if (mode != 0) {
			int index = mode - 1;
			if (bitmaps[index] != null) {
				bitmaps[index] = Bitmap.createBitmap(bitmaps[index], 0, 0,
						bitmaps[index].getWidth(), bitmaps[index].getHeight(),
						matrix, true);
			}
		}
	}

	/**
	 * @return 当前模式的图片
	 */
	final Bitmap getCurrentBitmap() {
		if (mode == 0) {
			return null;
		}
		return bitmaps[mode - 1];
	}

	/**
	 * 把当前图片的副本缓存到当前模式
	 */
	void cacheCurrentBitmap() {
		// Caches a mutable ARGB_8888 copy, so later replacing currentBitmap, as saveImage does
		// when it downscales, leaves the cached bitmap unchanged.
		if (mode != 0 && currentBitmap != null) {
			bitmaps[mode - 1] = currentBitmap.copy(Bitmap.Config.ARGB_8888,
					true);
		}
	}

	public final void shareImage() {
		if (!saving) {
			// Sharing needs a file, so an unsaved image is saved first without the already-saved
			// shortcut. If that save fails or there is no image, filePath stays null and nothing
			// is sent.
			if (filePath == null) {
				saveImage(false);
			}
			saving = true;
			if (filePath != null) {
				// The saved file is attached as EXTRA_STREAM of a JPEG send intent, which is
				// offered through a chooser.
				Uri uri = Uri.parse("file://" + filePath);
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.email_title));
				emailIntent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.email_body));
				emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
				emailIntent.setType("image/jpeg");
				startActivity(Intent.createChooser(emailIntent,
						getString(R.string.show_title)));
			}
			saving = false;

		} else if (filePath == null) {
			Toast.makeText(this, R.string.file_saving, Toast.LENGTH_SHORT)
					.show();
		}
	}

	protected final void configureSeekBar(SeekBar seekBar) {
		// The sketch modes allow a strength of 0 to 60 and oil mode 0 to 10; any other mode value
		// leaves the bar's maximum as it was.
		switch (mode) {
		case MODE_NORMAL:
		case MODE_COLOR:
			seekBar.setMax(60);
			break;
		case MODE_OIL:
			seekBar.setMax(10);
			break;
		}
	}

	/**
	 * 保存图片 1、保存图片，自行创建文件夹 2、gc，尽量在保存的时候更灵活使用内存
	 */
	public final void saveImage(boolean skipIfSaved) {
		if (!hasImage) {
			Toast.makeText(this, R.string.no_file, Toast.LENGTH_LONG).show();
		} else if (saved && skipIfSaved) {
			Toast.makeText(this, R.string.file_saved, Toast.LENGTH_LONG).show();
		} else {
			if (saving) {
				Toast.makeText(this, R.string.file_saving, Toast.LENGTH_SHORT)
						.show();
			} else {
				saving = true;
				System.gc();
				FileOutputStream fileOutputStream = null;
				try {
					String status = Environment.getExternalStorageState();
					if (Environment.MEDIA_MOUNTED.equals(status)) {
						String sdPath = Environment.getExternalStorageDirectory()
								.getAbsolutePath();
						// 创建目录
						String dirPath = sdPath + "/sketchmepro/";
						File saveDir = new File(dirPath);
						// The file name is the current time in milliseconds, so saves made at
						// different moments go to different files instead of overwriting.
						String fileName = new Date().getTime() + ".jpg";
						final File saveFile = new File(dirPath + fileName);
						if (!saveDir.exists()) {
							saveDir.mkdir();
						}
						if (!saveFile.exists()) {
							saveFile.createNewFile();
						}
						// 计算缩放比率
						final float scale = Math.min(maxWidth
								/ currentBitmap.getWidth(), maxHeight
								/ currentBitmap.getHeight());
						// The scale is the smaller of the two ratios so both sides fit. For
						// example, a 960 by 1600 bitmap with limits of 480 by 800 gives min(0.5,
						// 0.5) = 0.5, while a bitmap already smaller than the limits gets a ratio
						// above 1 and is enlarged.
						final Matrix matrix = new Matrix();
						matrix.postScale(scale, scale);
						// currentBitmap holds the scaled copy only for writing the file; the
						// cached bitmap for the mode keeps its original size.
						currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 0,
								currentBitmap.getWidth(),
								currentBitmap.getHeight(), matrix, true);
						System.gc();
						fileOutputStream = new FileOutputStream(saveFile);
						currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
								fileOutputStream);
						final Uri uri = Uri.parse("file://"
								+ saveFile.getAbsolutePath());
						final Intent scanFileIntent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
						// The media-scan broadcast makes the new file visible to gallery apps.
						this.sendBroadcast(scanFileIntent);
						Toast.makeText(
								this,
								getString(R.string.saved_in)
										+ " /sdcard/sketchmepro",
								Toast.LENGTH_LONG).show();
						filePath = dirPath + fileName;
						saved = true;
						// Points currentBitmap back at the mode's cached bitmap, dropping the
						// scaled copy that was made for the file.
						currentBitmap = getCurrentBitmap();
					} else {
						Toast.makeText(this, R.string.insert_sdcard,
								Toast.LENGTH_LONG).show();
					}
				} catch (OutOfMemoryError e) {
					// An out-of-memory error during scaling or compression is caught separately so
					// it gets its own message rather than the generic save failure.
					Toast.makeText(this, R.string.no_memory, Toast.LENGTH_LONG)
							.show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.save_failed, Toast.LENGTH_LONG).show();
				} finally {
					if (null != fileOutputStream) {
						try {
							fileOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Cleared in every case, so a failed save does not block later saves or
					// shares.
					saving = false;
				}
			}
		}
	}

	protected final void loadPreferences() {
		// Reloading for a mode discards any earlier save state, so the next save or share starts
		// fresh for the new result.
		saved = false;
		hasImage = false;
		filePath = null;
		// These are activity-private preferences. When nothing is stored, strength defaults to 10
		// for both sketch modes and 4 for oil paint.
		SharedPreferences settings = getPreferences(0);
		switch (mode) {
		case MODE_NORMAL:
			strength = settings.getInt(normalSketchKey, 10);
			break;
		case MODE_COLOR:
			strength = settings.getInt(colorSketchKey, 10);
			break;
		case MODE_OIL:
			strength = settings.getInt(oilPaintKey, 4);
			break;
		}
	}

	protected final void startProcessing() {
		saved = false;
		hasImage = false;
		// A cached result skips the progress dialog entirely and is shown through a
		// MSG_SHOW_RESULT message to the handler.
		if (!skipCache) {
			currentBitmap = getCurrentBitmap();
			if (null != currentBitmap) {
				hasImage = true;
				Message message = new Message();
				message.what = MSG_SHOW_RESULT;
				handler.sendMessage(message);
				return;
			}
		}
		// Progress starts at 0 of the maximum of 100 set in onCreate. The user cannot cancel the
		// dialog, so it is cancelled here when there is no input URI.
		progressDialog.setProgress(0);
		progressDialog.show();
		switch (mode) {
		case MODE_NORMAL:
		case MODE_COLOR:
			if (inputUri == null) {
				progressDialog.cancel();
				return;
			}
			// Both sketch modes decode the input in SketchThread; oil mode uses ImageLoadThread,
			// which receives only the activity.
			new SketchThread(this, inputUri).start();
			break;
		case MODE_OIL:
			if (inputUri == null) {
				progressDialog.cancel();
				return;
			}
			new ImageLoadThread(this).start();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 进度条
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.main);
		imageView = (ImageView) findViewById(R.id.show_img);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		mainView = findViewById(R.id.main_view);
		// The layout is designed for a 480-pixel-wide screen and multiplied by this factor. On a
		// 720-pixel screen the scale is 1.5, so the top background button becomes 720 by 102.
		float scale = (float) getResources().getDisplayMetrics().widthPixels / 480;

		LinearLayout topBarLinear = (LinearLayout) findViewById(R.id.topBarLinear);
		Button button = new Button(this);
		button.setLayoutParams(new ViewGroup.LayoutParams((int) (480 * scale),
				(int) (68 * scale)));
		button.setBackgroundResource(R.drawable.bg_top);

		topBarLinear.addView(button);
		// Shared size for the small bar buttons, 60 by 54 pixels at a width of 480.
		int width = (int) (60 * scale);
		int height = (int) (54 * scale);
		LinearLayout topBarHomeLinear = (LinearLayout) findViewById(R.id.bt_home_linear);
		button = new Button(this);
		button.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		button.setBackgroundResource(R.drawable.btn_home_xml);
		button.setOnClickListener(new CloseClickListener(this));
		topBarHomeLinear.addView(button);

		LinearLayout topBarCenterLinear = (LinearLayout) findViewById(R.id.topbar_center_linear);
		button = new Button(this);
		button.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		button.setBackgroundResource(R.drawable.btn_rotate_xml);
		button.setOnClickListener(new RotateClickListener(this));
		topBarCenterLinear.addView(button);

		button = new Button(this);
		button.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		button.setBackgroundResource(R.drawable.btn_email_xml);
		button.setOnClickListener(new ShareClickListener(this));
		topBarCenterLinear.addView(button);

		LinearLayout topBarSaveLinear = (LinearLayout) findViewById(R.id.bt_save_linear);
		button = new Button(this);
		button.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		button.setBackgroundResource(R.drawable.btn_save_xml);
		button.setOnClickListener(new SaveClickListener(this));
		topBarSaveLinear.addView(button);
		LinearLayout bottomBarLinear = (LinearLayout) findViewById(R.id.bottom_bar_linear);

		button = new Button(this);
		button.setLayoutParams(new ViewGroup.LayoutParams((int) (480 * scale),
				(int) (96 * scale)));
		button.setBackgroundResource(R.drawable.bg_bottom);
		bottomBarLinear.addView(button);

		modeButtons = (LinearLayout) findViewById(R.id.handle_linear);
		// 普通涂鸦
		button = new Button(this);
		button.setLayoutParams(new ViewGroup.LayoutParams((int) (132 * scale),
				(int) (96 * scale)));
		button.setBackgroundResource(R.drawable.btn_sketch_xml);
		button.setOnClickListener(new NormalModeListener(this));
		modeButtons.addView(button);
		// 彩色涂鸦
		button = new Button(this);
		button.setLayoutParams(new ViewGroup.LayoutParams((int) (132 * scale),
				(int) (96 * scale)));
		button.setBackgroundResource(R.drawable.btn_crayon_xml);
		button.setOnClickListener(new ColorModeListener(this));
		modeButtons.addView(button);

		// 油画
		button = new Button(this);
		button.setLayoutParams(new ViewGroup.LayoutParams((int) (132 * scale),
				(int) (96 * scale)));
		button.setBackgroundResource(R.drawable.btn_oilpaint_xml);
		button.setOnClickListener(new OilPaintModeListener(this));
		modeButtons.addView(button);

		// 滑动条显示隐藏
		button = new Button(this);
		button.setLayoutParams(new ViewGroup.LayoutParams((int) (84 * scale),
				(int) (96 * scale)));
		button.setBackgroundResource(R.drawable.btn_setting_xml);
		button.setOnClickListener(new SliderPanelListener(this));
		modeButtons.addView(button);
		seekBarLayout = (LinearLayout) findViewById(R.id.seekbar_relative);
		LinearLayout bottomSaveLinear = (LinearLayout) findViewById(R.id.bottom_back_linear);
		button = new Button(this);
		button.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		button.setBackgroundResource(R.drawable.bottom_back_xml);
		button.setOnClickListener(new ProgressSaveListener(this));
		bottomSaveLinear.addView(button);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
		// The image to process comes from the launching intent's "uri" extra; if it is absent,
		// startProcessing closes its dialog without starting a thread.
		inputUri = getIntent().getParcelableExtra("uri");

		mode = MODE_NORMAL;
		// 屏幕宽度
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Screens up to 800 pixels wide keep the 480 limit, and wider ones allow 640; for example,
		// a 1080-pixel screen gets 640.
		if (screenWidth <= 480) {
			maxWidth = 480;
		} else if (screenWidth <= 800) {
			maxWidth = 480;
		} else {
			maxWidth = 640;
		}
		// The mode must be set before these two calls, since both switch on it.
		loadPreferences();
		startProcessing();
	}

	@Override
	public void onDestroy() {
		// Frees the displayed bitmap and every cached one when the screen is destroyed.
		if (currentBitmap != null) {
			currentBitmap.recycle();
		}
		for (int i = 0; i < bitmaps.length; i++) {
			if (null != bitmaps[i]) {
				bitmaps[i].recycle();
			}
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not close the screen directly. It asks whether to save, with separate
		// listeners for the yes and no buttons, and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setTitle(R.string.message)
					.setMessage(R.string.save_file_tip)
					.setPositiveButton(R.string.yes, new ExitDialogListener(this))
					.setNegativeButton(R.string.no, new FinishDialogListener(this))
					.create().show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

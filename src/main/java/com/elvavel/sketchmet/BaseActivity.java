/*
 * Base activity for the app's screens; clearCacheDir() removes each entry listFiles() returns for
 * the cache directory and does nothing when that listing is null.
 */
package com.elvavel.sketchmet;

import android.app.Activity;

import java.io.File;

/**
 * Base of the app's screens. clearCacheDir() deletes the files in the app's cache directory.
 */
public class BaseActivity extends Activity {

	protected final void clearCacheDir() {
		File[] files = getCacheDir().listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}

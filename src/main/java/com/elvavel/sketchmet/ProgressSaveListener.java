/*
 * Handles the confirm button of the strength panel. It swaps the seek bar back for the mode
 * buttons, and if a drag was started it stores the new strength for the current mode and
 * reprocesses the image.
 */
package com.elvavel.sketchmet;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

final class ProgressSaveListener implements View.OnClickListener {
    
        final MainActivity activity;
        
        ProgressSaveListener(MainActivity activity) {
            this.activity = activity;
        }

        public final void onClick(View v) {
            activity.seekBarLayout.setVisibility(View.GONE);
            activity.modeButtons.setVisibility(View.VISIBLE);
            
            // ready is set by SeekBarListener when a drag starts, so an untouched bar only closes
            // the panel; ready is cleared below in both cases.
            if (activity.ready) {
                activity.skipCache = true;
                activity.clearCacheDir();
                activity.hasImage = false;
                // Bar position 0 maps to strength 1; for example, position 4 saves 5.
                int progress = activity.seekBar.getProgress() + 1; // min is 1
                activity.strength = progress;
                
                // write to preferences
                SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                
                // A mode matching no case writes no key, but the editor still commits and
                // processing still starts.
                switch(activity.mode) {
                case MainActivity.MODE_NORMAL:
                    editor.putInt("SP_NORMAL_SKETCH", progress);
                    break;
                    
                case MainActivity.MODE_COLOR:
                    editor.putInt("SP_CORLOR_SKETCH", progress);
                    break;
                    
                case MainActivity.MODE_OIL:
                    editor.putInt("SP_OIL_PAINT", progress);
                    break;
                }
                
                // commit writes synchronously, so the value is stored before processing starts.
                editor.commit();
                
                activity.startProcessing();
            }
         
            activity.ready = false;
        }
    }

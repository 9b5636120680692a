/*
 * Only the start of a touch has an effect: it sets activity.ready, which ProgressSaveListener
 * checks before saving and reprocessing. The other two callbacks only log.
 */
package com.elvavel.sketchmet;

import android.util.Log;
import android.widget.SeekBar;

    final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        
        final MainActivity activity;

        SeekBarListener(MainActivity activity) {
            this.activity = activity;
        }

        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
            Log.e("onProgressChanged", "onProgressChanged");
        }

        public final void onStartTrackingTouch(SeekBar seekBar) {
            // setProgress called from code, as in SliderPanelListener, does not start tracking, so
            // it leaves ready unset.
            activity.ready = true;
            Log.e("onStartTrackingTouch", "onStartTrackingTouch");
        }

        public final void onStopTrackingTouch(SeekBar seekBar) {
            Log.e("onStopTrackingTouch", "onStopTrackingTouch");
        }
    }

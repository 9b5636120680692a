/*
 * Opens the strength panel in place of the mode buttons, configures the seek bar, and then places
 * the bar at the current strength.
 */
package com.elvavel.sketchmet;

import android.view.View;

final class SliderPanelListener implements View.OnClickListener {
    
        final MainActivity activity;
        
        SliderPanelListener(MainActivity activity) {
            this.activity = activity;
        }

        public final void onClick(View v) {
            activity.seekBarLayout.setVisibility(View.VISIBLE);
            activity.modeButtons.setVisibility(View.INVISIBLE);
            
            activity.configureSeekBar(activity.seekBar);
            activity.seekBar.setProgress(activity.strength);
        }
    }

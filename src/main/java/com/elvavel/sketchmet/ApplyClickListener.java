package com.elvavel.sketchmet;

import android.view.View;

    final class ApplyClickListener implements View.OnClickListener {
        
        final MainActivity activity;

        ApplyClickListener(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Saves the current image through saveImage(true).
         */
        public final void onClick(View v) { 
            activity.saveImage(true);
        }
    }

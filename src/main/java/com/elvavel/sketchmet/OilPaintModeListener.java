package com.elvavel.sketchmet;

import android.view.View;

final class OilPaintModeListener implements View.OnClickListener {
      
        final MainActivity activity;

        OilPaintModeListener(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Mode 3 matches SP_OIL_PAINT. Preferences load first, so this mode's stored strength is
         * used.
         */
        public final void onClick(View v) {
            activity.mode = 3;
            activity.loadPreferences();
            activity.startProcessing();
        }
    }

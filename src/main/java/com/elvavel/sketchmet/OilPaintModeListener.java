package com.elvavel.sketchmet;

import android.view.View;

final class OilPaintModeListener implements View.OnClickListener {
      
        final MainActivity activity;

        OilPaintModeListener(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * MODE_OIL matches SP_OIL_PAINT. Preferences load first, so this mode's stored strength is
         * used.
         */
        public final void onClick(View v) {
            activity.mode = MainActivity.MODE_OIL;
            activity.loadPreferences();
            activity.startProcessing();
        }
    }

package com.elvavel.sketchmet;

import android.view.View;

final class ColorModeListener implements View.OnClickListener {
     
        final MainActivity activity;

        ColorModeListener(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * MODE_COLOR matches SP_CORLOR_SKETCH. Preferences load first, so this mode's stored
         * strength is used.
         */
        public final void onClick(View v) {
            activity.mode = MainActivity.MODE_COLOR;
            activity.loadPreferences();
            activity.startProcessing();
        }
    }

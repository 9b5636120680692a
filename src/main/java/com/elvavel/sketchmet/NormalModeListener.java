package com.elvavel.sketchmet;

import android.view.View;

    final class NormalModeListener implements View.OnClickListener {
        
        final MainActivity activity;

        NormalModeListener(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * MODE_NORMAL matches SP_NORMAL_SKETCH. Preferences load first, so this mode's stored
         * strength is used.
         */
        public final void onClick(View v) {
            activity.mode = MainActivity.MODE_NORMAL;
            activity.loadPreferences();
            activity.startProcessing();
        }
    }

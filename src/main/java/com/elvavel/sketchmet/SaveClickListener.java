/*
 * Binds a save button to its MainActivity; each click calls saveImage(true) on that activity.
 */
package com.elvavel.sketchmet;

import android.view.View;

    final class SaveClickListener implements View.OnClickListener {
        
        final MainActivity activity;

        SaveClickListener(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Saves the current image through saveImage(true).
         */
        public final void onClick(View v) { 
            activity.saveImage(true);
        }
    }

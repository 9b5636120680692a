/*
 * Binds a share button to its MainActivity. Every click goes to shareImage(), which the tests show
 * saves the JPEG first.
 */
package com.elvavel.sketchmet;

import android.view.View;

    final class ShareClickListener implements View.OnClickListener {
        
        final MainActivity activity;

        ShareClickListener(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Triggers sharing of the current image.
         */
        public final void onClick(View v) {
            activity.shareImage();
        }
    }

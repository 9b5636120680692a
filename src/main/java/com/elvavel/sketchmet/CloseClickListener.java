/*
 * Button click handler that closes the hosting MainActivity by calling finish, with nothing saved
 * first.
 */
package com.elvavel.sketchmet;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {

    final MainActivity activity;

    CloseClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View v) {
        activity.finish();
    }
}

/*
 * Ends a failed track-info lookup, telling the user through the unable_to_get_track_info string
 * resource after the activity's dialog is removed.
 */
package com.lanrovo.bassem.karbalae;

import android.widget.Toast;

final class Audio271761$19 implements Runnable {
    final Audio271761 activity;

    Audio271761$19(final Audio271761 activity) {
      this.activity = activity;
    }
    
    /**
     * Closes dialog 3 and shows a long toast.
     */
    @Override public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.lanrovo.bassem.karbalae;

import android.widget.Toast;

final class Audio271761$19 implements Runnable {
    final Audio271761 this$0;

    Audio271761$19(final Audio271761 this$0) {
      super();
      this.this$0 = this$0;
    }
    
    /**
     * Closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
     */
    @Override public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

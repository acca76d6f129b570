/*
 * Receives the outcome of a track-info request for one audio item. A loaded TrackInfo goes to the
 * activity's showTrackInfo together with the item, and an error message is stored on the activity
 * for codes -3 and -1 only.
 */
package com.lanrovo.bassem.karbalae;

final class Audio271761$16 implements TrackInfoLoader.MediaCallback {
    final Audio271761 activity;
    final AudioItem item;

    Audio271761$16(final Audio271761 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
    
    @Override 
    public final void onError(final String message, final int code) {
      // Any other code returns at once, leaving trackInfoError unchanged.
      switch (code) {
      default:
        return;
      case -3:
      case -1:
        this.activity.trackInfoError = message;
      }
    }
    
    @Override public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
      this.activity.showTrackInfo(this.item, trackInfo);
    }
}

package com.lanrovo.bassem.karbalae;

/**
 * Track info callback bound to one AudioItem.
 */
final class Audio271761$16 implements TrackInfoLoader.MediaCallback {
    final Audio271761 this$0;
    final AudioItem val$item;

    Audio271761$16(final Audio271761 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
    }
    
    @Override 
    public final void onError(final String message, final int n) {
      // Only codes -1 and -3 store the message in trackInfoError; all other codes are ignored.
      switch (n) {
      default:
        return;
      case -3:
      case -1:
        this.this$0.trackInfoError = message;
      }
    }
    
    @Override public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
      this.this$0.showTrackInfo(this.val$item, trackInfo);
    }
}

package com.lanrovo.bassem.karbalae;

final class Audio271761$17 implements LoadCallback {
    final Audio271761 this$0;
    final AudioItem val$item;

    Audio271761$17(final Audio271761 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 is shown. The fields are cleared, refilled, stored and
     * then the views are refreshed. Null metadata leaves artist, album and year empty, and the
     * comment is always emptied.
     */
    @Override public final void onLoaded(final TrackMetadata trackMetadata) {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.trackInfoTitle = this.val$item.title;
      if (trackMetadata != null) {
        this.this$0.trackInfoArtist = trackMetadata.artist;
        this.this$0.trackInfoAlbum = trackMetadata.album;
        this.this$0.trackInfoYear = trackMetadata.year;
      }
      else {
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoComment = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.storeTrackInfo();
      this.this$0.trackInfoRequested = true;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showDialog(2);
    }
}

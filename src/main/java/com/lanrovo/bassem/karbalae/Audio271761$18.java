package com.lanrovo.bassem.karbalae;

final class Audio271761$18 implements Runnable {
    final Audio271761 this$0;
    final AudioItem val$item;

    Audio271761$18(final Audio271761 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
    }
    
    /**
     * Fills the item's title and description with empty metadata. As on the metadata path, the
     * views are refreshed once the fields are refilled.
     */
    @Override public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoComment = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.storeTrackInfo();
      this.this$0.trackInfoRequested = true;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showDialog(2);
    }
}

package com.lanrovo.bassem.karbalae;

final class Audio271761$18 implements Runnable {
    final Audio271761 activity;
    final AudioItem item;

    Audio271761$18(final Audio271761 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
    
    /**
     * Fills the item's title and description with empty metadata. As on the metadata path, the
     * views are refreshed once the fields are refilled.
     */
    @Override public final void run() {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoComment = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.storeTrackInfo();
      this.activity.trackInfoRequested = true;
      this.activity.refreshTrackInfoViews();
      this.activity.showDialog(2);
    }
}

/*
 * Handles the metadata loaded for one item. It closes dialog 3, clears and refills the activity's
 * track-info fields from the item and the metadata, stores them, marks the info as requested,
 * refreshes the views and then shows dialog 2.
 */
package com.lanrovo.bassem.karbalae;

final class Audio271761$17 implements LoadCallback {
    final Audio271761 activity;
    final AudioItem item;

    Audio271761$17(final Audio271761 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
    
    @Override public final void onLoaded(final TrackMetadata trackMetadata) {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      this.activity.trackInfoTitle = this.item.title;
      // A null result still yields a full set of fields, with artist, album and year as empty
      // strings.
      if (trackMetadata != null) {
        this.activity.trackInfoArtist = trackMetadata.artist;
        this.activity.trackInfoAlbum = trackMetadata.album;
        this.activity.trackInfoYear = trackMetadata.year;
      }
      else {
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
      }
      // The comment is always emptied, whichever path runs.
      this.activity.trackInfoComment = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.storeTrackInfo();
      this.activity.trackInfoRequested = true;
      this.activity.refreshTrackInfoViews();
      this.activity.showDialog(2);
    }
}

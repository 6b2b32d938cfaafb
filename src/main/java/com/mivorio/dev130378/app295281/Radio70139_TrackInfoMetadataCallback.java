/*
 * Turns a metadata read for one item into the track info dialog on Radio70139. onMetadata removes
 * dialog 3 and calls resetTrackInfo. It then copies the item's title and description and the
 * metadata's artist, album and year into the activity's fields. Finally it refreshes the views,
 * prepares and shows dialog 2, and logs the event.
 */
package com.mivorio.dev130378.app295281;

/**
 * Shows the track info dialog using the metadata, falling back to blank fields when it is missing.
 */
final class Radio70139_TrackInfoMetadataCallback implements MetadataCallback {
  final Radio70139 activity;
  final AudioItem item;

  Radio70139_TrackInfoMetadataCallback(Radio70139 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata) {
    // Dialog 3 is closed before the info dialog, 2, is shown.
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = item.title;
    // A null metadata object is the only case that blanks these three fields. A non-null one
    // copies its values as they are, even when they are null or empty.
    if (metadata != null) {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    }
    else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Always blank here, even when metadata is present.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }

  @Override
  public final void onError(String message, Throwable error) {
    // A file that cannot be read shows only its title and description.
    new Radio70139_TrackInfoErrorRunnable(this.activity, item).run();
  }
}

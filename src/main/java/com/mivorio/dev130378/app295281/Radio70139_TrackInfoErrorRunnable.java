/*
 * Shows the track info dialog with only the item's title and description when the track's details
 * cannot be read. run removes dialog 3, calls resetTrackInfo, prepares the dialog, blanks artist,
 * album, year and shoutcast, refreshes the views and opens dialog 2. It then logs the failure.
 */
package com.mivorio.dev130378.app295281;

/**
 * Fallback when the track's file descriptor cannot be read: it shows the info dialog with only the
 * item's title and description.
 */
final class Radio70139_TrackInfoErrorRunnable implements Runnable {
  final Radio70139 activity;
  final AudioItem item;

  Radio70139_TrackInfoErrorRunnable(Radio70139 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    // Runs before the fields are filled, unlike the metadata path, which fills the fields first.
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = item.title;
    // Artist, album, year and shoutcast are overwritten with empty strings so that nothing from an
    // earlier track remains in them.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}

/*
 * Fills the Radio243297 track-info fields from the AudioItem alone and opens dialog 2.
 * Radio243297_TrackInfoMetadataCallback.onError calls run() directly, so this code runs on
 * whatever thread delivered that error.
 */
package com.mivorio.dev130378.app295281;

final class Radio243297_TrackInfoErrorRunnable
  implements Runnable
{
  final Radio243297 radio;
  final AudioItem item;

  Radio243297_TrackInfoErrorRunnable(Radio243297 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same steps as the metadata path, but artist, album and year are always blank because no
    // metadata was obtained.
    radio.removeDialog(3);
    // The task and pending-item helpers run before any field is written. The metadata path instead
    // clears the pending item only after the fields are filled.
    Radio243297.clearTrackInfoTask(radio);
    Radio243297.clearPendingItem(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio243297.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    // The analytics label tells this fallback apart from the MediaMetadata path.
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}

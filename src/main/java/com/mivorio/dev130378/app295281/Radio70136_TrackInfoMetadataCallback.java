/*
 * Metadata callback bound to one owner and one AudioItem. On success it copies title and
 * description from the item and artist, album and year from the metadata into the owner's
 * track-info fields, then shows dialog 2 and logs the event. On error it builds a
 * Radio70136_TrackInfoErrorRunnable for the same owner and item and runs it at once on the calling
 * thread.
 */
package com.mivorio.dev130378.app295281;

final class Radio70136_TrackInfoMetadataCallback implements MetadataCallback {
  final Radio70136 owner;
  final AudioItem item;

  Radio70136_TrackInfoMetadataCallback(Radio70136 paramRadio70136, AudioItem paramAudioItem) {
    owner = paramRadio70136;
    item = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata) {
    // Dialog 3 is dismissed before dialog 2 shows the gathered track info.
    owner.removeDialog(3);
    Radio70136.clearTrackInfoTask(owner);
    owner.trackInfoTitle = item.title;
    if (paramTrackMetadata != null) {
      owner.trackInfoArtist = paramTrackMetadata.artist;
      owner.trackInfoAlbum = paramTrackMetadata.album;
      owner.trackInfoYear = paramTrackMetadata.year;
    } else {
      // Null metadata clears the fields to empty strings so no values from an earlier track
      // remain.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    } 
    // Shoutcast info is always cleared for this path since the data comes from the item's
    // metadata.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio70136.resetTrackInfoScroll(owner);
    owner.showingTrackInfo = true;
    // The pending item is cleared only after every field has been written, just before the dialog
    // is requested.
    Radio70136.clearPendingItem(owner);
    owner.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }

  @Override
  public final void onError(String message, Throwable error) {
    // A file that cannot be read shows only its title and description.
    new Radio70136_TrackInfoErrorRunnable(owner, item).run();
  }
}

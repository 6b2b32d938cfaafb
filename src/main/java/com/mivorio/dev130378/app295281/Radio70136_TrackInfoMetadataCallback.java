package com.mivorio.dev130378.app295281;

final class Radio70136_TrackInfoMetadataCallback implements MetadataCallback {
  final Radio70136 this$0;
  final AudioItem val$a;

  Radio70136_TrackInfoMetadataCallback(Radio70136 paramRadio70136, AudioItem paramAudioItem) {
    this$0 = paramRadio70136;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata) {
    // Dialog 3 is dismissed before dialog 2 shows the gathered track info.
    this$0.removeDialog(3);
    Radio70136.clearTrackInfoTask(this$0);
    this$0.trackInfoTitle = val$a.title;
    if (paramTrackMetadata != null) {
      this$0.trackInfoArtist = paramTrackMetadata.artist;
      this$0.trackInfoAlbum = paramTrackMetadata.album;
      this$0.trackInfoYear = paramTrackMetadata.year;
    } else {
      // Null metadata clears the fields to empty strings so no values from an earlier track
      // remain.
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    } 
    // Shoutcast info is always cleared for this path since the data comes from the item's
    // metadata.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Radio70136.resetTrackInfoScroll(this$0);
    this$0.showingTrackInfo = true;
    Radio70136.clearPendingItem(this$0);
    this$0.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }

  @Override
  public final void onError(String message, Throwable error) {
    // A file that cannot be read shows only its title and description.
    new Radio70136_TrackInfoErrorRunnable(this$0, val$a).run();
  }
}

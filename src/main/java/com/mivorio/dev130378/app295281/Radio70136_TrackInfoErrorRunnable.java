package com.mivorio.dev130378.app295281;

final class Radio70136_TrackInfoErrorRunnable implements Runnable {
  final Radio70136 this$0;
  final AudioItem val$a;

  Radio70136_TrackInfoErrorRunnable(Radio70136 paramRadio70136, AudioItem paramAudioItem) {
    this$0 = paramRadio70136;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void run() {
    // Fallback when the asset could not be read: shows only the item's own title and description.
    this$0.removeDialog(3);
    Radio70136.clearTrackInfoTask(this$0);
    Radio70136.clearPendingItem(this$0);
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Radio70136.resetTrackInfoScroll(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}

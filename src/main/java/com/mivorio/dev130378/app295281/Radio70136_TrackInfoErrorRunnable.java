/*
 * Runnable that fills the owner's track-info fields for one item when its metadata cannot be read.
 * Title and description come from the item, while artist, album, year and Shoutcast text are
 * emptied. It then sets showingTrackInfo, shows dialog 2 and logs the error event.
 */
package com.mivorio.dev130378.app295281;

final class Radio70136_TrackInfoErrorRunnable implements Runnable {
  final Radio70136 owner;
  final AudioItem item;

  Radio70136_TrackInfoErrorRunnable(Radio70136 paramRadio70136, AudioItem paramAudioItem) {
    owner = paramRadio70136;
    item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    // Fallback when the asset could not be read: shows only the item's own title and description.
    owner.removeDialog(3);
    Radio70136.clearTrackInfoTask(owner);
    Radio70136.clearPendingItem(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio70136.resetTrackInfoScroll(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}

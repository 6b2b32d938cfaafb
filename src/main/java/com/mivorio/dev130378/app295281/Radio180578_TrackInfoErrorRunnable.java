/*
 * Shows Radio180578's track-info dialog with only the item's title and description when its
 * metadata cannot be read. Radio180578_TrackInfoMetadataCallback.onError runs it directly.
 */
package com.mivorio.dev130378.app295281;

// Anonymous inner class
final class Radio180578_TrackInfoErrorRunnable implements Runnable {
  final Radio180578 outer;

  final AudioItem item;

  Radio180578_TrackInfoErrorRunnable(Radio180578 radio180578, AudioItem audioitem) {
    outer = radio180578;
    item = audioitem;
  }

  @Override
  public final void run() {
    // Fallback when the metadata cannot be read: only the item's title and description are shown,
    // and the other fields are cleared.
    outer.removeDialog(3);
    // Both pendingTask and pendingItem are cleared here at the start, whereas the success path
    // clears pendingItem only after filling the fields.
    outer.pendingTask = null;
    outer.pendingItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // A scroll offset of 0 starts the dialog at the top.
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}

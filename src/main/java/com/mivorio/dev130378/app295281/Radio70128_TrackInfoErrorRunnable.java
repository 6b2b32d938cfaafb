/*
 * Fallback used by Radio70128_TrackInfoMetadataCallback.onError. It replaces dialog 3 with dialog
 * 2 on Radio70128, clearing the task and pending item and showing only the item's title and
 * description. It then logs the AssetFileDescriptor error label.
 */
package com.mivorio.dev130378.app295281;

final class Radio70128_TrackInfoErrorRunnable implements Runnable
{
  final Radio70128 radio;
  final AudioItem item;

  Radio70128_TrackInfoErrorRunnable(Radio70128 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.pendingItem = null;
    // The item's own title and description are used with other fields blanked, since no metadata
    // could be read.
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // Starts the dialog at the top, so the position from a previously shown item does not carry
    // over.
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    // The label records that reading track info failed on the asset file descriptor.
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}

/*
 * Handles the outcome of reading one item's tags for Radio70128. On success it clears the task,
 * writes the item's title and description and the tag fields into the owner, resets the scroll and
 * sets showingTrackInfo. It then clears the pending item and opens dialog 2. On failure it runs
 * the error runnable inline, which yields the same dialog with blank tag fields.
 */
package com.mivorio.dev130378.app295281;

final class Radio70128_TrackInfoMetadataCallback implements MetadataCallback
{
  final Radio70128 radio;
  final AudioItem item;

  Radio70128_TrackInfoMetadataCallback(Radio70128 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is dismissed and dialog 2 shown with the filled track info; the fields must be set
    // before showDialog.
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.trackInfoTitle = this.item.title;
    // Without metadata the artist, album and year are blanked so values from an earlier track are
    // not shown.
    if (metadata != null)
    {
      this.radio.trackInfoArtist = metadata.artist;
      this.radio.trackInfoAlbum = metadata.album;
      this.radio.trackInfoYear = metadata.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Shoutcast text is emptied on this path, so a value from an earlier stream is not shown.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.pendingItem = null;
    this.radio.showDialog(2);
    // The label marks that the info came from media metadata.
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }

  @Override
  public final void onError(String message, Throwable error)
  {
    // A file that cannot be read shows only its title and description.
    new Radio70128_TrackInfoErrorRunnable(this.radio, this.item).run();
  }
}

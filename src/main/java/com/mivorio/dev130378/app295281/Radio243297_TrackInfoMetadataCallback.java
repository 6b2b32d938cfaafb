/*
 * Turns the result of a metadata read for one AudioItem into the Radio243297 track-info fields and
 * then opens dialog 2. Any delivered result, null included, goes through onMetadata. A failure is
 * passed to Radio243297_TrackInfoErrorRunnable, so both paths end with dialog 3 removed, the
 * shoutcast field blank and showingTrackInfo set.
 */
package com.mivorio.dev130378.app295281;

final class Radio243297_TrackInfoMetadataCallback
  implements MetadataCallback
{
  final Radio243297 radio;
  final AudioItem item;

  Radio243297_TrackInfoMetadataCallback(Radio243297 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is removed before the track info is filled in and dialog 2 is shown.
    radio.removeDialog(3);
    Radio243297.clearTrackInfoTask(radio);
    radio.trackInfoTitle = item.title;
    // A null result blanks artist, album and year. A non-null result's values are copied as they
    // are.
    if (metadata != null)
    {
      radio.trackInfoArtist = metadata.artist;
      radio.trackInfoAlbum = metadata.album;
      radio.trackInfoYear = metadata.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio243297.resetTrackInfoScroll(radio);
    // All track info fields are set before dialog 2 is shown, so the dialog reads values for this
    // item.
    radio.showingTrackInfo = true;
    Radio243297.clearPendingItem(radio);
    radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }

  @Override
  public final void onError(String message, Throwable error)
  {
    // A file that cannot be read shows only its title and description.
    new Radio243297_TrackInfoErrorRunnable(radio, item).run();
  }
}

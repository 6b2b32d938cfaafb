/*
 * Receives metadata for one AudioItem and copies it into Radio180578's trackInfo fields before
 * showing dialog 2. Title and description always come from the item itself, while artist, album
 * and year come from the metadata when it is present. On a read error it falls back to
 * Radio180578_TrackInfoErrorRunnable, run on the same thread.
 */
package com.mivorio.dev130378.app295281;

// Anonymous inner class
final class Radio180578_TrackInfoMetadataCallback implements MetadataCallback
{
  final Radio180578 outer;
  final AudioItem item;

  Radio180578_TrackInfoMetadataCallback(Radio180578 radio180578, AudioItem audioitem) {
    outer = radio180578;
    item = audioitem;
  }

  @Override
  public final void onMetadata(TrackMetadata trackmetadata)
  {
    // Dialog 3 is closed before dialog 2 shows the track info.
    outer.removeDialog(3);
    // pendingTask is dropped here, but pendingItem only after the fields are filled, just before
    // showDialog(2).
    outer.pendingTask = null;
    outer.trackInfoTitle = item.title;
    if (trackmetadata != null)
    {
      outer.trackInfoArtist = trackmetadata.artist;
      outer.trackInfoAlbum = trackmetadata.album;
      outer.trackInfoYear = trackmetadata.year;
    }else
    {
      // Missing metadata clears the fields so values from the previous track are not shown.
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // A new dialog starts scrolled to the top.
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.pendingItem = null;
    outer.showDialog(2);
    // The MediaMetadata label separates this path from the fallback's logged event.
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }

  @Override
  public final void onError(String message, Throwable error)
  {
    // A file that cannot be read shows only its title and description.
    new Radio180578_TrackInfoErrorRunnable(outer, item).run();
  }
}

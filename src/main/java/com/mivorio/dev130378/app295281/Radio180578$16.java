package com.mivorio.dev130378.app295281;

// Anonymous inner class
final class Radio180578$16 implements MetadataCallback
{
  final Radio180578 outer;
  final AudioItem item;

  Radio180578$16(Radio180578 radio180578, AudioItem audioitem) {
    outer = radio180578;
    item = audioitem;
  }

  @Override
  public final void onMetadata(TrackMetadata trackmetadata)
  {
    // Dialog 3 is closed before dialog 2 shows the track info.
    outer.removeDialog(3);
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
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }

  @Override
  public final void onError(String message, Throwable error)
  {
    // The file's tags could not be read: the lookup is forgotten, dialog 3 is dismissed and the
    // failure shown.
    outer.pendingTask = null;
    outer.pendingItem = null;
    new Radio180578$18(outer).run();
  }
}

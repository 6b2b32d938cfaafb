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
    outer.dismissSeekBarTimer();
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
    // The seek bar timer is reconfigured before updateSeekBar so the update uses the new settings.
    outer.configureSeekBarTimer();
    outer.showingTrackInfo = true;
    outer.updateSeekBar();
    outer.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}

package com.mivorio.dev130378.app295281;

final class Radio70128$16 implements MetadataCallback
{
  final Radio70128 radio;
  final AudioItem item;

  Radio70128$16(Radio70128 radio, AudioItem item)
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
    Radio70128.access$5200(this.radio);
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
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio70128.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio70128.access$5400(this.radio);
    this.radio.showDialog(2);
    // The label marks that the info came from media metadata.
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}

/*
 * Fills the owner's track-info fields from a metadata result and opens the track-info dialog.
 * Artist, album and year come from the metadata when it is non-null and are blanked otherwise,
 * while title and description always come from the item. On error it hands off to
 * UnavailableInfoRunnable, which fills the same fields but leaves artist, album and year empty.
 */
package com.mivorio.dev130378.app295281;

final class MetadataLoadCallback implements MetadataCallback {

  final Radio56024 owner;

  final AudioItem item;

  MetadataLoadCallback(final Radio56024 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(final TrackMetadata metadata) {
    // Dialog 3 is removed first whichever branch runs; dialog 2 is shown only after every field
    // and the text are updated.
    owner.removeDialog(3);
    owner.displayMetadataThumbnail();
    owner.trackInfoTitle = item.title;

    if (metadata != null) {
      owner.trackInfoArtist = metadata.artist;
      owner.trackInfoAlbum = metadata.album;
      owner.trackInfoYear = metadata.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoText();

    owner.showingTrackInfo = true;
    owner.updateTrackInfoControls();

    owner.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info",
        "MediaMetadata");
  }

  @Override
  public final void onError(String message, Throwable error) {
    // A file that cannot be read shows only its title and description.
    new UnavailableInfoRunnable(owner, item).run();
  }
}

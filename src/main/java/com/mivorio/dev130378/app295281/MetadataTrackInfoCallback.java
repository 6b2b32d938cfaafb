/*
 * Fills the activity's track fields from the metadata found for one AudioItem and then shows the
 * track-info dialog. When the metadata is null, artist, album and genre become empty strings.
 * Title and location always come from the item. A metadata error is passed to
 * Radio234220_ErrorTrackInfoRunnable.
 */
package com.mivorio.dev130378.app295281;

final class MetadataTrackInfoCallback
	implements MetadataCallback {
	private final Radio234220 activity;
	private final AudioItem item;
	MetadataTrackInfoCallback(Radio234220 radio, AudioItem thisItem) {
		activity = radio;
		item = thisItem;
	}
	@Override public final void onMetadata(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.cancelTrackInfoTimeout();
		activity.trackTitle = item.title;
        if (null != metadata) {
			activity.trackArtist = metadata.artist;
			activity.trackAlbum = metadata.album;
			activity.trackGenre = metadata.genre;
        } else {
        	activity.trackArtist = "";
        	activity.trackAlbum = "";
        	activity.trackGenre = "";
        }
		// The comment field is always cleared, because no metadata value feeds it.
		activity.trackComment = "";
		activity.trackLocation = item.location;
        // Formatting runs only after every field is set, and trackInfoReady is raised after it.
        // Dialog 2 is shown last, once the retriever has been released.
        activity.formatTrackInfo();
		activity.trackInfoReady = true;
		activity.releaseMetadataRetriever();
		activity.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	@Override public final void onError(String message, Throwable error) {
		// A file that cannot be read shows only its title and location.
		new Radio234220_ErrorTrackInfoRunnable(activity, item).run();
	}
}

/*
 * Runs directly from Radio40962_TrackInfoMetadataCallback.onError. It nulls pendingTrackTask and
 * pendingTrackItem before writing any field, takes title and description from the item, resets
 * trackInfoScrollY to 0 and sets showingTrackInfo ahead of showDialog(2). It then logs the "Error
 * (AssetFileDescriptor)" label.
 */
package com.mivorio.dev130378.app295281;

final class Radio40962_TrackInfoErrorRunnable
        implements Runnable
{

    final Radio40962 radio;
    final AudioItem item;

    Radio40962_TrackInfoErrorRunnable(Radio40962 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback with title and description only; artist, album and year are blanked.
        radio.removeDialog(3);
        radio.pendingTrackTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;

        radio.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

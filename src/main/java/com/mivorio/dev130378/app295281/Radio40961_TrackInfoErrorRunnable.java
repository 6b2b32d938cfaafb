/*
 * Run directly by Radio40961_TrackInfoMetadataCallback.onError. Before writing any field it nulls
 * pendingTask and pendingItem. It then resets trackInfoScrollY to 0, sets showingTrackInfo ahead
 * of showDialog(2) and logs the AssetFileDescriptor error label.
 */
package com.mivorio.dev130378.app295281;

final class Radio40961_TrackInfoErrorRunnable implements Runnable {
    Radio40961_TrackInfoErrorRunnable(Radio40961 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback that shows only the title and description with blank metadata when fetching
        // metadata fails.
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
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

    final Radio40961 radio;
    final AudioItem item;
}

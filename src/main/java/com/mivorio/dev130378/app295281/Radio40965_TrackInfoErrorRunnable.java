/*
 * Radio40965_TrackInfoMetadataCallback.onError runs this directly. It writes Radio40965's
 * trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast and trackDescription, the same
 * fields the metadata path fills. It also nulls trackInfoTask and trackInfoItem, resets
 * trackInfoScrollY to 0 and logs the "Error (AssetFileDescriptor)" label after showDialog(2).
 */
package com.mivorio.dev130378.app295281;

/**
 * Fallback used when the item's file descriptor could not be read: shows the dialog with only
 * title and description.
 */
final class Radio40965_TrackInfoErrorRunnable implements Runnable
{
	final Radio40965 radio;
	final AudioItem item;

	Radio40965_TrackInfoErrorRunnable(Radio40965 radio, AudioItem audioitem)
    {
		this.radio = radio;
		this.item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        // Here the pending item is cleared before the fields and showingTrackInfo are
        // set, unlike the metadata path.
        radio.trackInfoItem = null;
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

/*
 * Fills Radio141620's track-info fields from the item alone after a metadata read failed, then
 * opens dialog 2. The fetch state (trackInfoTask and pendingItem) is cleared first, so no fetch
 * stays attached to the screen. The analytics event uses a label distinct from the metadata path.
 */
package com.mivorio.dev130378.app295281;

/**
 * Fallback when metadata cannot be read: shows the dialog with just the title and description.
 */
final class Radio141620_TrackInfoErrorRunnable implements Runnable
{
    final Radio141620 radio;
    final AudioItem item;

    Radio141620_TrackInfoErrorRunnable(Radio141620 r, AudioItem audioitem)
    {
        radio = r;
        item = audioitem;
    }

    @Override
	public final void run() {
        radio.removeDialog(3);

        radio.trackInfoTask = null;
        radio.pendingItem = null;

        radio.trackTitle = item.title;

        // Fields are cleared so details from an earlier track do not remain.
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // A scroll offset of 0 opens the new dialog at its top instead of at an earlier track's
        // offset.
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

package com.mivorio.dev130378.app295281;

/**
 * Fallback when metadata cannot be read: shows the dialog with just the title and description.
 */
final class Radio141620$17 implements Runnable
{
    final Radio141620 radio;
    final AudioItem item;

    Radio141620$17(Radio141620 r, AudioItem audioitem)
    {
        radio = r;
        item = audioitem;
    }

    @Override
	public final void run() {
        radio.removeDialog(3);

        Radio141620.access$5200(radio);
        Radio141620.access$5400(radio);

        radio.trackInfoTitle = item.title;

        // Fields are cleared so details from an earlier track do not remain.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio141620.access$5000(radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

package com.mivorio.dev130378.app295281;

final class Radio40962$17
        implements Runnable
{

    final Radio40962 radio;
    final AudioItem item;

    Radio40962$17(Radio40962 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback with title and description only; artist, album and year are blanked.
        radio.removeDialog(3);
        radio.copyShoutcastSpannable();
        radio.prepareShoutcastSpannable();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setTrackInfoViews();
        radio.showingTrackInfo = true;

        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

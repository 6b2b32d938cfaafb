package com.mivorio.dev130378.app295281;

final class Radio40961$17 implements Runnable {
    Radio40961$17(Radio40961 radio, AudioItem item)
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
        Radio40961.access$5200(radio);
        Radio40961.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio40961.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio40961 radio;
    final AudioItem item;
}

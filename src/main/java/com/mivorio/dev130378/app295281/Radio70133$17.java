package com.mivorio.dev130378.app295281;

final class Radio70133$17 implements Runnable {
	final Radio70133 radio;
	final AudioItem audioItem;
	
	Radio70133$17(Radio70133 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		// Fallback that shows only the item's own title and description when the file descriptor
		// could not be read.
		radio.removeDialog(3);
		Radio70133.clearTrackInfo(radio);
		// The dialog is refreshed here, before the fields are set, unlike the metadata path, which
		// refreshes after filling them.
		Radio70133.updateTrackInfoDialog(radio);
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio70133.fillTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

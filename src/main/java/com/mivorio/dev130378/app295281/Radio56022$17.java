package com.mivorio.dev130378.app295281;

final class Radio56022$17 implements Runnable {
	final Radio56022 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio56022.access$5200(owner);
		// Unlike the metadata callback, this runs access$5400 before the fields are filled in.
		Radio56022.access$5400(owner);

		owner.trackInfoTitle = item.title;
		// Only the title and description of the item are known on this path, so the other fields
		// are cleared.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio56022.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}


	Radio56022$17(Radio56022 radio56022, AudioItem audioitem) {
		owner = radio56022;
		item = audioitem;
	}
}

package com.mivorio.dev130378.app295281;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio40968 owner;
	final AudioItem item;
	TrackInfoErrorRunnable(final Radio40968 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the dialog with only the item's title and description when reading the track
		// fails.
		owner.removeDialog(3);
		Radio40968.access$5200(owner);
		Radio40968.access$5400(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        Radio40968.access$5000(owner);
		owner.showingTrackInfo = true;
    	owner.showDialog(2);
    	// The event label marks this path apart from the metadata path in analytics.
    	Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

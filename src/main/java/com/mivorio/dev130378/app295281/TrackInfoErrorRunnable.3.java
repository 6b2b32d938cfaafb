package com.mivorio.dev130378.app295281;

// Shows the track info dialog with only the item's own title and description.
class TrackInfoErrorRunnable implements Runnable {

	private final Radio70130 owner;
private final AudioItem item;
	
	TrackInfoErrorRunnable(Radio70130 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoDialog();
		// The view is refreshed before the fields are set, so the dialog depends on bindTrackInfo
		// to show the new values.
		owner.refreshTrackInfoView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

package com.mivorio.dev130378.app295281;

final class Radio70138_TrackInfoErrorRunnable implements Runnable {
	final Radio70138 this$0;

	final AudioItem item;

	Radio70138_TrackInfoErrorRunnable(final Radio70138 radio70138, final AudioItem audioitem) {
		this$0 = radio70138;
		item = audioitem;
	}

	@Override
	public final void run() {
		// This is the fallback when the asset file cannot be read: only the item's title and
		// description are shown, and the analytics label records the failure source.
		this$0.removeDialog(3);
		this$0.clearTrackInfoState();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

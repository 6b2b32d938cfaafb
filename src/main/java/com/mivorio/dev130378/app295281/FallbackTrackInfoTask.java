/*
 * Runnable that fills the owner's track-info fields from the item's own title and description,
 * clears the pending task and item, removes dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app295281;

final class FallbackTrackInfoTask implements Runnable {
    private final Radio40959 owner;
    private final AudioItem item;

    FallbackTrackInfoTask(Radio40959 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Unlike the metadata path, this clears the pending item before the fields are filled in.
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Only title and description come from the item; the other fields are emptied so none of
        // them carries over from a previous track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

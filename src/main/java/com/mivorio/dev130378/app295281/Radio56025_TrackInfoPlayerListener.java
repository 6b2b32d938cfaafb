/*
 * Listener for a stream info lookup on one audio item. Success hands the item and result to the
 * owner's showTrackInfo, and errors with cause -3 or -1 keep the returned HTML on the owner.
 */
package com.mivorio.dev130378.app295281;

final class Radio56025_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener
{
	final Radio56025 owner;
	final AudioItem item;

	Radio56025_TrackInfoPlayerListener(Radio56025 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String htmlData, int cause)
	{
		// Only causes -3 and -1 store the HTML in owner.lastBadHtml; any other cause leaves it
		// unchanged.
		if (cause == -3 || cause == -1)
			owner.lastBadHtml = htmlData;
	}
}

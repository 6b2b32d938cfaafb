/*
 * Per-item listener for a stream-info query on Radio141620. Stream info goes to showTrackInfo
 * together with the bound item. An error only saves its html text in lastBadHtml when the status
 * is -1 or -3.
 */
package com.mivorio.dev130378.app295281;

final class Radio141620_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener
{
    final Radio141620 radio;
    final AudioItem item;

    Radio141620_TrackInfoPlayerListener(Radio141620 r, AudioItem audioitem) {
        radio = r;
        item = audioitem;
    }

    // Metadata from stream
    @Override
	public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    // HTML Track Info
    @Override
	public final void onError(String html, int status) {
        // Only codes -1 and -3 keep the html; every other status is ignored.
        switch(status) {
            case -1:
                // Fall through
            case -3:
                // Save the html for later
                radio.lastBadHtml = html;
                break;
        }
    }
}

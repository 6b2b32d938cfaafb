/*
 * Passes the outcome of a stream info query for one item back to Radio70139. A result goes to the
 * static showTrackInfo together with the item. An error changes nothing except lastBadHtml, and
 * only for codes -1 and -3.
 */
package com.mivorio.dev130378.app295281;

/**
 * Receives stream info for the item and keeps the returned page for some load errors.
 */
final class Radio70139_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {
  final Radio70139 activity;
  final AudioItem item;

  Radio70139_TrackInfoPlayerListener(Radio70139 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo info) {
    Radio70139.showTrackInfo(this.activity, item, info);
  }
  
  @Override
  public final void onError(String html, int errorCode) {
    // Only error codes -1 and -3 keep the returned page
    switch (errorCode) {
      default:
        return;
      case -1:
      case -3:
        this.activity.lastBadHtml = html;
        return;
    }
  }
}

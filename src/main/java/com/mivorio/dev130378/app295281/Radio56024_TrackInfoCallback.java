/*
 * Callback given to a StreamInfoTask for one audio item. On success it passes the item and the
 * loaded stream info to the owning Radio56024. On error it may record the failing path in the
 * owner's lastBadHtml field.
 */
package com.mivorio.dev130378.app295281;

final class Radio56024_TrackInfoCallback implements StreamInfoTask.PlayerListener {

  final Radio56024 owner;

  final AudioItem item;

  Radio56024_TrackInfoCallback(final Radio56024 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo trackInfo) {
    owner.onTrackInfoLoaded(this.item, trackInfo);
  }

  /**
   * Remembers the path that failed with error code -1 or -3.
   */
  @Override
  public final void onError(String htmlPath, int errorCode) {
    // All error codes other than -1 and -3 are ignored and leave lastBadHtml unchanged.
    if (errorCode != -3 && errorCode != -1) {
      return;
    }
    owner.lastBadHtml = htmlPath;
  }

}

/*
 * Listener handed to a StreamInfoTask for one audio item of Radio70128. A result goes on with the
 * item to showTrackInfo, while an error stores its html argument in the activity's lastBadHtml,
 * but only for codes -3 and -1.
 */
package com.mivorio.dev130378.app295281;

import com.mivorio.dev130378.app295281.StreamInfoTask.PlayerListener;

final class Radio70128_TrackInfoPlayerListener implements PlayerListener
{
  final Radio70128 radio;
  final AudioItem item;

  Radio70128_TrackInfoPlayerListener(Radio70128 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    // Passes the fetched stream info and the item back to the activity.
    this.radio.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    switch (errorCode)
    {
    default:
      return;
    // Only codes -3 and -1 fall through to record the HTML; every other code returns without
    // change.
    case -3:
    case -1:
    }
    this.radio.lastBadHtml = html;
  }
}

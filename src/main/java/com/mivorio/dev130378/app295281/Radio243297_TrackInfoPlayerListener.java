/*
 * Listener given to StreamInfoTask for one AudioItem. On success it passes the captured item and
 * the stream info to Radio243297.showTrackInfo, and on failure it may store the returned text in
 * radio.lastBadTrackInfoHtml.
 */
package com.mivorio.dev130378.app295281;

final class Radio243297_TrackInfoPlayerListener
  implements StreamInfoTask.PlayerListener
{
  final Radio243297 radio;
  final AudioItem item;

  Radio243297_TrackInfoPlayerListener(Radio243297 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  /**
   * onError changes no dialog and shows nothing to the user.
   */
  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned text
    if ((errorCode == -3) || (errorCode == -1))
      radio.lastBadTrackInfoHtml = html;
  }

  @Override
  public final void onStreamInfo(StreamInfo trackInfo)
  {
    // The result is handed back to the radio together with the item that was requested.
    Radio243297.showTrackInfo(radio, item, trackInfo);
  }
}

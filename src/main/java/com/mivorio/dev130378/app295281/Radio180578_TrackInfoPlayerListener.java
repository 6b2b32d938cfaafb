/*
 * Passes stream info for one item to Radio180578.showTrackInfo. On failure it may store the
 * returned text in lastBadTrackInfoHtml, not the lastBadHtml field the other owners use.
 */
package com.mivorio.dev130378.app295281;

// Anonymous inner class
final class Radio180578_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener
{
  final Radio180578 outer;
  final AudioItem item;

  Radio180578_TrackInfoPlayerListener(Radio180578 radio180578, AudioItem audioitem) {
    outer = radio180578;
    item = audioitem;
  }

  @Override
  public final void onStreamInfo(StreamInfo streaminfo)
  {
    outer.showTrackInfo(item, streaminfo);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only error codes -3 and -1 keep the message for later display; other errors are ignored.
    if (i == -3 || i == -1)
      outer.lastBadTrackInfoHtml = s;
  }
}

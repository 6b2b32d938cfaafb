/*
 * Stream-info listener bound to one owner and one AudioItem. A result goes straight to
 * Radio70136.showTrackInfo with both, and a failure only records the returned text in the owner's
 * lastBadHtml.
 */
package com.mivorio.dev130378.app295281;

final class Radio70136_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {
  final Radio70136 owner;
  final AudioItem item;

  Radio70136_TrackInfoPlayerListener(Radio70136 paramRadio70136, AudioItem paramAudioItem) {
    owner = paramRadio70136;
    item = paramAudioItem;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo paramStreamInfo) {
    Radio70136.showTrackInfo(owner, item, paramStreamInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only error codes -3 and -1 keep the returned text in lastBadHtml; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) owner.lastBadHtml = paramString; 
  }
}

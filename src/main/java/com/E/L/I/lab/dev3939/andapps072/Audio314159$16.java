/*
 * Download listener that passes a parsed ShoutcastInfo to Audio314159.showTrackInfo for the stored
 * item.
 */
package com.E.L.I.lab.dev3939.andapps072;

final class Audio314159$16
  implements HtmlTrackInfoTask.DownloadListener
{
  final Audio314159 activity;
  final AudioItem item;

  Audio314159$16(Audio314159 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo trackResult)
  {
    Audio314159.showTrackInfo(this.activity, this.item, trackResult);
  }

  @Override
  public final void onError(String html, int code)
  {
    switch (code)
    {
    case -2:
    default:
      return;
    // Only codes -1 and -3 fall out of the switch and store the html on the activity; -2 and every
    // other code return first.
    case -1:
    case -3:
    }
    this.activity.lastBadHtml = html;
  }
}

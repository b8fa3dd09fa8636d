/*
 * Passes a track-info lookup's outcome to the activity: a result goes to showTrackInfo together
 * with the captured item, and only error codes -3 and -1 keep their HTML in lastErrorHtml.
 */
package com.weldero.ynwmelly;

final class Audio500533$16
  implements HtmlInfoTask.Callback
{
  final Audio500536 activity;
  final AudioItem item;

  Audio500533$16(Audio500536 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String errorHtml, int code)
  {
    if ((code != -3) && (code != -1))
      return;
    this.activity.lastErrorHtml = errorHtml;
  }
}

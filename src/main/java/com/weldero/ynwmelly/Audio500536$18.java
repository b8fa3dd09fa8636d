/*
 * Ends a track-info request without any fetched data by closing the progress dialog and clearing
 * the activity's task and pending item. It then opens the info dialog built from the item alone.
 */
package com.weldero.ynwmelly;

final class Audio500536$18
  implements Runnable
{
  final Audio500536 activity;
  final AudioItem item;

  Audio500536$18(Audio500536 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows the info dialog with only the item's title and description; every other field is
    // blanked.
    this.activity.removeDialog(Audio500536.DIALOG_TRACK_INFO_PROGRESS);
    this.activity.infoTask = null;
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The scroll position is reset so each newly shown dialog starts at the top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio500536.DIALOG_TRACK_INFO);
  }
}

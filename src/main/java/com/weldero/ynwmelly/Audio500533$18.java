package com.weldero.ynwmelly;

final class Audio500533$18
  implements Runnable
{
  final Audio500536 activity;
  final AudioItem item;

  Audio500533$18(Audio500536 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows info dialog 2 with only the item's title and description; every other field is
    // blanked.
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}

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
    // Shows info dialog 2 with only the item's title and description; every other field is
    // blanked.
    this.activity.removeDialog(3);
    Audio500536.access$5000(this.activity);
    Audio500536.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio500536.access$4700(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}

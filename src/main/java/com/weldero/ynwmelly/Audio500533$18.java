package com.weldero.ynwmelly;

final class Audio500533$18
  implements Runnable
{
  final Audio500533 activity;
  final AudioItem item;

  Audio500533$18(Audio500533 activity, AudioItem item)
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
    Audio500533.access$5000(this.activity);
    Audio500533.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio500533.access$4700(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}

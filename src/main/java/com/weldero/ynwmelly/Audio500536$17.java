/*
 * Completes a tag read for one audio item by closing the progress dialog and clearing the
 * activity's task and pending item. It then fills the track-info fields from the tags and the
 * item, and opens the info dialog.
 */
package com.weldero.ynwmelly;

final class Audio500536$17
  implements TrackTagsListener
{
  final Audio500536 activity;
  final AudioItem item;

  Audio500536$17(Audio500536 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTagsRead(TrackTags tags)
  {
    this.activity.removeDialog(Audio500536.DIALOG_TRACK_INFO_PROGRESS);
    this.activity.infoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog; artist, album and year become empty strings rather
    // than null.
    if (tags != null)
    {
      this.activity.trackInfoArtist = tags.artist;
      this.activity.trackInfoAlbum = tags.album;
      this.activity.trackInfoYear = tags.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Each newly shown dialog starts scrolled to the top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingTrackItem = null;
    this.activity.showDialog(Audio500536.DIALOG_TRACK_INFO);
  }
}

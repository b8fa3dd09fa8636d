package com.weldero.ynwmelly;

import android.widget.Toast;

final class Audio500536$19
  implements Runnable
{
  final Audio500536 activity;

  Audio500536$19(Audio500536 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // The progress dialog is removed before the long failure toast appears.
    this.activity.removeDialog(Audio500536.DIALOG_TRACK_INFO_PROGRESS);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

package com.weldero.ynwmelly;

import android.widget.Toast;

final class Audio500533$19
  implements Runnable
{
  final Audio500536 activity;

  Audio500533$19(Audio500536 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the long failure toast appears.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}

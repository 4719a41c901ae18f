package com.pelbenor.siddiqalminshawi;

import android.widget.Toast;

final class Audioplayer_1608852955_2e8e7ec23e$19
  implements Runnable
{
  final Audioplayer_1608852955_2e8e7ec23e activity;

  Audioplayer_1608852955_2e8e7ec23e$19(Audioplayer_1608852955_2e8e7ec23e activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. The toast appears after dialog 3 is removed.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}

package com.pelbenor.siddiqalminshawi;

import android.widget.Toast;

final class Audioplayer_1608852955_16d4b42b0a$19
  implements Runnable
{
  final Audioplayer_1608852955_16d4b42b0a this$0;

  Audioplayer_1608852955_16d4b42b0a$19(Audioplayer_1608852955_16d4b42b0a activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

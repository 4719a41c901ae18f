package com.pelbenor.siddiqalminshawi;

/**
 * Passes metadata for the stored item back to the activity, and keeps the message for status codes
 * -3 and -1.
 */
final class Audioplayer_1608852955_2e8e7ec23e$16
  implements TrackLoader.TrackLoadListener
{
  final Audioplayer_1608852955_2e8e7ec23e activity;
  final AudioItem item;

  Audioplayer_1608852955_2e8e7ec23e$16(Audioplayer_1608852955_2e8e7ec23e activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(AudioMetadata metadata)
  {
    Audioplayer_1608852955_2e8e7ec23e.access$3300(this.activity, this.item, metadata);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Any other code leaves lastTrackError unchanged.
    if ((code == -3) || (code == -1))
      this.activity.lastTrackError = message;
  }
}

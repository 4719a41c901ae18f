package com.pelbenor.siddiqalminshawi;

/**
 * Hands the loaded metadata, with the item it was requested for, back to the activity.
 */
final class Audioplayer_1608852955_16d4b42b0a$16 implements TrackLoader.TrackLoadListener
{
  final Audioplayer_1608852955_16d4b42b0a this$0;
  final AudioItem item;

  Audioplayer_1608852955_16d4b42b0a$16(Audioplayer_1608852955_16d4b42b0a activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(AudioMetadata metadata)
  {
    Audioplayer_1608852955_16d4b42b0a.access$3300(this.this$0, this.item, metadata);
  }

  @Override
  public final void onError(String message, int errorCode)
  {
    // Only error codes -3 and -1 store the message; all other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      this.this$0.lastTrackError = message;
  }
}

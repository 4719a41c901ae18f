package com.pelbenor.siddiqalminshawi;

final class Audioplayer_1608852955_2e8e7ec23e$18
  implements Runnable
{
  final Audioplayer_1608852955_2e8e7ec23e activity;
  final AudioItem item;

  Audioplayer_1608852955_2e8e7ec23e$18(Audioplayer_1608852955_2e8e7ec23e activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // The item's track info was not available here. Title and path come from the item, and every
    // other field is cleared before showDialog(2).
    this.activity.removeDialog(3);
    Audioplayer_1608852955_2e8e7ec23e.access$5300(this.activity);
    Audioplayer_1608852955_2e8e7ec23e.access$5500(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoAlbum = "";
    this.activity.infoArtist = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    Audioplayer_1608852955_2e8e7ec23e.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}

package com.pelbenor.siddiqalminshawi;

final class Audioplayer_1608852955_16d4b42b0a$18
  implements Runnable
{
  final Audioplayer_1608852955_16d4b42b0a this$0;
  final AudioItem item;

  Audioplayer_1608852955_16d4b42b0a$18(Audioplayer_1608852955_16d4b42b0a activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer_1608852955_16d4b42b0a.access$5300(this.this$0);
    Audioplayer_1608852955_16d4b42b0a.access$5500(this.this$0);
    this.this$0.infoTitle = this.item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.item.description;
    Audioplayer_1608852955_16d4b42b0a.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}

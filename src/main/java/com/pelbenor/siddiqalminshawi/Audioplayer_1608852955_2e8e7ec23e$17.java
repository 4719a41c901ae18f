package com.pelbenor.siddiqalminshawi;

final class Audioplayer_1608852955_2e8e7ec23e$17
  implements TrackInfoListener
{
  final Audioplayer_1608852955_2e8e7ec23e activity;
  final AudioItem item;

  Audioplayer_1608852955_2e8e7ec23e$17(Audioplayer_1608852955_2e8e7ec23e activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * A null info still opens the dialog. Album, artist and genre are blanked so that no values from
   * an earlier item show.
   */
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audioplayer_1608852955_2e8e7ec23e.access$5300(this.activity);
    this.activity.infoTitle = this.item.title;
    if (info != null)
    {
      this.activity.infoAlbum = info.album;
      this.activity.infoArtist = info.artist;
      this.activity.infoGenre = info.genre;
    }
    else
    {
      this.activity.infoAlbum = "";
      this.activity.infoArtist = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    Audioplayer_1608852955_2e8e7ec23e.access$5100(this.activity);
    // Every info field is assigned before showDialog(2), so none keeps a previous item's value.
    this.activity.showingTrackInfo = true;
    Audioplayer_1608852955_2e8e7ec23e.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}

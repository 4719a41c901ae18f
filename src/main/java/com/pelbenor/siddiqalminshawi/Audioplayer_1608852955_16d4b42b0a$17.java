package com.pelbenor.siddiqalminshawi;

/**
 * Shows the info dialog for one item using the track info that was returned.
 */
final class Audioplayer_1608852955_16d4b42b0a$17 implements TrackInfoListener
{
  final Audioplayer_1608852955_16d4b42b0a this$0;
  final AudioItem item;

  Audioplayer_1608852955_16d4b42b0a$17(Audioplayer_1608852955_16d4b42b0a activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audioplayer_1608852955_16d4b42b0a.access$5300(this.this$0);
    this.this$0.infoTitle = this.item.title;
    // A null result leaves artist, album and genre blank; the comment is always blank.
    if (trackInfo != null)
    {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoGenre = trackInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.item.description;
    Audioplayer_1608852955_16d4b42b0a.access$5100(this.this$0);
    // Set before showDialog(2) so the flag is already true when the dialog opens.
    this.this$0.showingTrackInfo = true;
    Audioplayer_1608852955_16d4b42b0a.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}

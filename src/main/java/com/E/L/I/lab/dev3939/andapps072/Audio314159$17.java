/*
 * Metadata callback that closes the loading dialog and fills the activity's info fields for one
 * item. Title and description come from the item; artist, album and year come from trackInfo.
 */
package com.E.L.I.lab.dev3939.andapps072;

final class Audio314159$17
  implements MetadataCallback
{
  final Audio314159 activity;
  final AudioItem item;

  Audio314159$17(Audio314159 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackInfo trackInfo)
  {
    this.activity.removeDialog(Audio314159.DIALOG_LOADING_TRACK_INFO);
    Audio314159.clearTrackInfo(this.activity);
    this.activity.infoTitle = this.item.title;
    // A null trackInfo leaves artist, album and year as empty strings; the Shoutcast field is
    // cleared in both cases before the views refresh and the track-info dialog opens.
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoYear = trackInfo.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.description;
    Audio314159.refreshInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    Audio314159.updateInfoLayout(this.activity);
    this.activity.showDialog(Audio314159.DIALOG_TRACK_INFO);
  }
}

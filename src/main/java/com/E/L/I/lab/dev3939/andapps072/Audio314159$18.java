/*
 * Fallback that shows the track-info dialog with no metadata: after closing the loading dialog it
 * clears the info and updates the layout, then fills title and description from the item, leaves
 * the other fields empty, and refreshes the views.
 */
package com.E.L.I.lab.dev3939.andapps072;

final class Audio314159$18
  implements Runnable
{
  final Audio314159 activity;
  final AudioItem item;

  Audio314159$18(Audio314159 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio314159.DIALOG_LOADING_TRACK_INFO);
    Audio314159.clearTrackInfo(this.activity);
    Audio314159.updateInfoLayout(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.description;
    Audio314159.refreshInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio314159.DIALOG_TRACK_INFO);
  }
}

/*
 * Receives metadata for one AudioItem, writes it into the activity's track info fields and opens
 * dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps072;

final class Audio314247$17 implements MetadataCallback {
    final Audio314247 activity;
    final AudioItem item;

    Audio314247$17(Audio314247 audio314247, AudioItem audioItem) {
        this.activity = audio314247;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        // Dialog 3 is removed and any track info load is cancelled before the fields are
        // rewritten.
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoLoad();
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings; the title and
        // description always come from the item, whatever arrives.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The views are refreshed from the new fields, then prepareTrackInfoView runs, and only
        // after that is dialog 2 shown.
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoView();
        this.activity.showDialog(2);
    }
}

/*
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * year and Shoutcast cleared to empty strings, then opens dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps072;

final class Audio314247$18 implements Runnable {
    final Audio314247 activity;
    final AudioItem item;

    Audio314247$18(Audio314247 audio314247, AudioItem audioItem) {
        this.activity = audio314247;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // As in the metadata callback, dialog 3 is removed and the load cancelled first.
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoLoad();
        // Here prepareTrackInfoView runs before the fields are set, not after the refresh.
        this.activity.prepareTrackInfoView();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

package com.E.L.I.lab.dev3939.andapps072;

final class Audio314247$17 implements MetadataCallback {
    final /* synthetic */ Audio314247 this$0;
    final /* synthetic */ AudioItem val$finalTrack;

    Audio314247$17(Audio314247 audio314247, AudioItem audioItem) {
        this.this$0 = audio314247;
        this.val$finalTrack = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        // Dialog 3 is taken down before dialog 2 shows the gathered info. A null trackInfo blanks
        // artist, album and year so that no values from an earlier track remain.
        this.this$0.removeDialog(3);
        this.this$0.cancelTrackInfoLoad();
        this.this$0.trackInfoTitle = this.val$finalTrack.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is cleared because this path never has Shoutcast data.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$finalTrack.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoView();
        this.this$0.showDialog(2);
    }
}

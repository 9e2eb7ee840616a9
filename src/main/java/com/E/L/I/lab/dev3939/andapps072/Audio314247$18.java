package com.E.L.I.lab.dev3939.andapps072;

final class Audio314247$18 implements Runnable {
    final /* synthetic */ Audio314247 this$0;
    final /* synthetic */ AudioItem val$finalTrack;

    Audio314247$18(Audio314247 audio314247, AudioItem audioItem) {
        this.this$0 = audio314247;
        this.val$finalTrack = audioItem;
    }

    @Override
    public final void run() {
        // This is the same display path as the metadata callback, with the title and description
        // only.
        this.this$0.removeDialog(3);
        this.this$0.cancelTrackInfoLoad();
        this.this$0.prepareTrackInfoView();
        this.this$0.trackInfoTitle = this.val$finalTrack.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$finalTrack.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

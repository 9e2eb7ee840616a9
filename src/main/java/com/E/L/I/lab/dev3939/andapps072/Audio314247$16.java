package com.E.L.I.lab.dev3939.andapps072;

final class Audio314247$16 implements HtmlTrackInfoTask.DownloadListener {
    final /* synthetic */ Audio314247 this$0;
    final /* synthetic */ AudioItem val$finalTrack;

    Audio314247$16(Audio314247 audio314247, AudioItem audioItem) {
        this.this$0 = audio314247;
        this.val$finalTrack = audioItem;
    }

    @Override
    public final void onError(String html, int result) {
        switch (result) {
            // Only results -3 and -1 keep the returned HTML on the activity; every other result is
            // ignored.
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo track) {
        this.this$0.showTrackInfo(this.val$finalTrack, track);
    }
}

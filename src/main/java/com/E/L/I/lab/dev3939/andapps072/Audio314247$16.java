/*
 * Passes the outcome of an HtmlTrackInfoTask download for one AudioItem to the Audio314247
 * activity: a result is shown as that item's track info, and some error codes keep the HTML.
 */
package com.E.L.I.lab.dev3939.andapps072;

final class Audio314247$16 implements HtmlTrackInfoTask.DownloadListener {
    final Audio314247 activity;
    final AudioItem item;

    Audio314247$16(Audio314247 audio314247, AudioItem audioItem) {
        this.activity = audio314247;
        this.item = audioItem;
    }

    @Override
    public final void onError(String html, int result) {
        // Only result codes -3 and -1 store the HTML in lastBadHtml; every other code is ignored.
        switch (result) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo track) {
        this.activity.showTrackInfo(this.item, track);
    }
}

/*
 * Listener for a track-info download tied to one AudioItem. A result is handed to the outer
 * object's showTrackInfo, and error codes -3 and -1 store the error text in lastBadHtml.
 */
package com.E.L.I.lab.dev3939.andapps072;

final class Audio317377$16 implements HtmlTrackInfoTask.DownloadListener {
    final Audio317377 outer;
    final AudioItem item;
    
    Audio317377$16(final Audio317377 outer_, final AudioItem i) {
        outer = outer_;
        item = i;
    }

	@Override
	public final void onResult(final ShoutcastInfo track) {
		outer.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String err, final int errCode) {
		switch (errCode) {
			case -3:
			case -1:
				outer.lastBadHtml = err;
				break;
			default:
				break;
		}
	}
}

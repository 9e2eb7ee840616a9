/*
 * Listener for HTML track-info downloads: a result is passed, with the item, to the activity's
 * showTrackInfo, and some errors keep the returned HTML on the activity.
 */
package com.E.L.I.lab.dev3939.andapps072;

final class Audio314239$16 implements HtmlTrackInfoTask.DownloadListener {
	final Audio314239 activityObj;
	final AudioItem item;
		
		Audio314239$16(Audio314239 activity, AudioItem item) {
		activityObj=activity;
		this.item=item;
		}
		
		@Override
		public final void onResult(ShoutcastInfo bundle) {
			activityObj.showTrackInfo(item,bundle);
		}
		
		@Override
		public final void onError(String html, int type){
			// Only error types -1 and -3 store the HTML in lastBadHtml; any other type is ignored,
			// and the earlier lastBadHtml stays.
			switch (type) {
			case -1:
			case -3:
				activityObj.lastBadHtml = html;
				break;
			default:
				break;
			}
		}

	}

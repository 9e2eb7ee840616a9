/*
 * Runnable that shows track info built from the item alone: it closes dialog 3, clears the fields
 * and leaves every field but title and description blank, then shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps072;

final class Audio314239$18 implements Runnable {
final Audio314239 activityObj;
final AudioItem item;

		Audio314239$18(Audio314239 activity, AudioItem item) {
		activityObj=activity;
		this.item=item;
		}
		
		@Override
		public final void run() {
			activityObj.removeDialog(3);
			Audio314239.clearTrackInfo(activityObj);
			// The layout is refreshed right after clearing, before showingTrackInfo is set to
			// true.
			Audio314239.updateTrackInfoLayout(activityObj);
			activityObj.trackInfoTitle = item.title;
			activityObj.trackInfoArtist = "";
			activityObj.trackInfoAlbum = "";
			activityObj.trackInfoYear = "";
			activityObj.trackInfoShoutcast = "";
			activityObj.trackInfoDescription = item.description;
			Audio314239.updateTrackInfoViews(activityObj);
			activityObj.showingTrackInfo = true;
			activityObj.showDialog(2);
		}

		
	}

/*
 * Callback that closes dialog 3 when metadata arrives, clears the activity's track-info fields,
 * then refills them from the item and the metadata. It refreshes the views, marks track info as
 * showing, updates the layout and shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps072;

final class Audio314239$17 implements MetadataCallback {
	final Audio314239 activityObj;
	final AudioItem item;

		Audio314239$17(Audio314239 activity, AudioItem item) {
		activityObj=activity;
		this.item=item;
		}
		
		@Override
		public final void onMetadata(TrackInfo info) {
			activityObj.removeDialog(3);
			Audio314239.clearTrackInfo(activityObj);
			activityObj.trackInfoTitle = item.title;
			// A null info still shows the dialog, with artist, album and year set to empty
			// strings.
			if (info != null) {
				activityObj.trackInfoArtist = info.artist;
				activityObj.trackInfoAlbum = info.album;
				activityObj.trackInfoYear = info.year;
			} else {
				activityObj.trackInfoArtist = "";
				activityObj.trackInfoAlbum = "";
				activityObj.trackInfoYear = "";
			}
			// The shoutcast field is always blank on this path, whatever the metadata holds.
			activityObj.trackInfoShoutcast = "";
			activityObj.trackInfoDescription = item.description;
			Audio314239.updateTrackInfoViews(activityObj);
			activityObj.showingTrackInfo = true;
			Audio314239.updateTrackInfoLayout(activityObj);
			activityObj.showDialog(2);
		}

		
	}

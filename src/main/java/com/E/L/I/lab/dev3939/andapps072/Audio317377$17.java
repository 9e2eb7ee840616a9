/*
 * Shows track info for one AudioItem once metadata arrives: it removes dialog 3, cancels the
 * track-info load, fills the outer trackInfo fields, then refreshes the views and shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps072;

final class Audio317377$17 implements MetadataCallback {
    final Audio317377 outer;
    final AudioItem item;
    
    Audio317377$17(final Audio317377 _finalOuter, final AudioItem i) {
        outer = _finalOuter;
        item = i;
    }
    
    @Override
    public final void onMetadata(final TrackInfo info) {
    	outer.removeDialog(3);
    	outer.cancelTrackInfoLoad();
    	outer.trackInfoTitle = item.title;
    	// A null TrackInfo sets artist, album and year to empty strings, so values from an earlier
    	// track are not shown.
    	if (info != null) {
	    	outer.trackInfoYear = info.year;
	    	outer.trackInfoAlbum = info.album;
	    	outer.trackInfoArtist = info.artist;
    	} else {
    		outer.trackInfoArtist = "";
    		outer.trackInfoAlbum = "";
    		outer.trackInfoYear = "";
    	}
    	outer.trackInfoShoutcast = "";

    	outer.trackInfoDescription = item.description; 
    	
    	outer.refreshTrackInfoViews();
        // Set after refreshTrackInfoViews and before prepareTrackInfoView and showDialog; keep this
        // order when changing it.
        outer.showingTrackInfo = true;
    	outer.prepareTrackInfoView();
        outer.showDialog(2);
    }
}

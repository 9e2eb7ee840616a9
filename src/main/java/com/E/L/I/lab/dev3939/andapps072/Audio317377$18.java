/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with the
 * artist, album, year and shoutcast fields left empty.
 */
package com.E.L.I.lab.dev3939.andapps072;

final class Audio317377$18 implements Runnable {
    final Audio317377 outer;
    final AudioItem item;

    Audio317377$18(final Audio317377 _finalOuter, final AudioItem i) {
        outer = _finalOuter;
        item = i;
    }
    
    @Override
    public final void run() {
    	outer.removeDialog(3);
    	outer.cancelTrackInfoLoad();
    	// Unlike Audio317377$17, this calls prepareTrackInfoView before the fields are set and
    	// before showingTrackInfo.
    	outer.prepareTrackInfoView();
    	outer.trackInfoTitle = item.title;
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description; 
    	
    	outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

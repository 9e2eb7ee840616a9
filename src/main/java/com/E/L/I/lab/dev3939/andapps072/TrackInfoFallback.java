/*
 * When run, shows track info for an item without fetched metadata. It removes dialog 3, cancels
 * the pending load, fills the owner's fields with the item's title and description, blanks artist,
 * album, year and shoutcast, refreshes the views and shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps072;

final class TrackInfoFallback implements Runnable
{
    final Audio313521 owner;
    final AudioItem item;

    TrackInfoFallback (Audio313521 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog (3);
        owner.cancelTrackInfoLoad();

        owner.prepareTrackInfoView();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.showDialog (2);
    }
}

/*
 * Receives fetched metadata for one AudioItem and shows it in Audio313547's track info dialog. It
 * removes dialog 3, cancels the pending load, takes the title and description from the item and
 * artist, album and year from the result, blanks shoutcast, refreshes the views and shows dialog
 * 2.
 */
package com.E.L.I.lab.dev3939.andapps072;

final class TrackInfoMetadataCallback2 implements MetadataCallback
{
    final Audio313547 owner;
    final AudioItem item;

    TrackInfoMetadataCallback2 (Audio313547 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata (TrackInfo info)
    {
        owner.removeDialog (3);
        owner.cancelTrackInfoLoad();

        owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year left empty.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;

        owner.prepareTrackInfoView();

        owner.showDialog (2);
    }
}

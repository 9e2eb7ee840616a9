/*
 * Runnable that shows track info for an AudioItem without metadata. It closes dialog 3 and cancels
 * the load, then empties the artist, album, year and shoutcast fields and takes title and
 * description from the item. Finally it refreshes the views and opens dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps072;

final class Audio309816$18 implements Runnable
{
	final AudioItem item;
	final Audio309816 audio;

	Audio309816$18(final Audio309816 audio,
			final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		this.audio.cancelTrackInfoLoad();

		this.audio.prepareTrackInfoView();

		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		this.audio.refreshTrackInfoViews();

		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}

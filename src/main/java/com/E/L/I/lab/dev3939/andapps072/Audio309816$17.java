/*
 * Handles metadata for one AudioItem. It removes dialog 3, stops the track-info load and fills the
 * activity's trackInfo fields from the item and the TrackInfo, using empty strings when trackInfo
 * is null. It then refreshes the views, marks the info as showing and shows dialog 2. The fields
 * are set before showDialog, so the dialog opens with the current values.
 */
package com.E.L.I.lab.dev3939.andapps072;

final class Audio309816$17 implements MetadataCallback
{
	final AudioItem item;
	final Audio309816 audio;

	Audio309816$17(final Audio309816 audio,
			final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackInfo trackInfo)
	{
		this.audio.removeDialog(3);
		this.audio.cancelTrackInfoLoad();

		this.audio.trackInfoTitle = this.item.title;

		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoViews();

		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoView();
		this.audio.showDialog(2);
	}
}

/*
 * Checks Playlist index movement, shuffling and AudioItem parceling, on playlists built from the
 * three bundled tracks in one screen's resource arrays.
 */
package com.E.L.I.lab.dev3939.andapps072;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private static Playlist threeTracks(Playlist.RepeatMode repeat)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.key = "list";
		builder.repeatMode = repeat;
		return builder.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio313547_track_files,
				R.array.Audio313547_track_titles, R.array.Audio313547_track_descriptions,
				R.array.Audio313547_track_types).build();
	}

	@Test
	public void advanceAndPreviousAtBothEndsFollowTheRepeatMode()
	{
		// With repeat OFF both ends hold: advancing from the last index stays at 2, and previous
		// from 0 stays at 0.
		Playlist off = threeTracks(Playlist.RepeatMode.OFF);
		off.setCurrentIndex(2);
		off.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, off.getCurrentIndex());
		off.setCurrentIndex(0);
		off.previous();
		assertEquals(0, off.getCurrentIndex());

		// ALL_TRACKS wraps both ways, from 2 to 0 and back to 2.
		Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		all.advance(Playlist.AdvanceReason.AUTOMATIC);
		assertEquals(0, all.getCurrentIndex());
		all.previous();
		assertEquals(2, all.getCurrentIndex());

		// ONE_TRACK keeps index 1 on an AUTOMATIC advance, but a MANUAL one still moves to 2.
		Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		one.advance(Playlist.AdvanceReason.AUTOMATIC);
		assertEquals(1, one.getCurrentIndex());
		one.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, one.getCurrentIndex());

		// Advancing a new playlist gives 0, and an index out of range, such as 7, reads back as
		// -1.
		Playlist none = threeTracks(Playlist.RepeatMode.OFF);
		none.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, none.getCurrentIndex());
		none.setCurrentIndex(7);
		assertEquals(-1, none.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheTracksAndTheCurrentOne()
	{
		Playlist p = threeTracks(Playlist.RepeatMode.OFF);
		Playlist copy = threeTracks(Playlist.RepeatMode.OFF);
		p.setCurrentIndex(1);
		p.shuffle();
		assertEquals(1, p.getCurrentIndex());
		// After the shuffle, isSameAs still holds against an unshuffled copy, and the current
		// index stays 1.
		assertTrue(p.isSameAs(copy));
		List<Integer> visited = new ArrayList<Integer>();
		p.setCurrentIndex(-1);
		for (int i = 0; i < 3; i++)
		{
			p.advance(Playlist.AdvanceReason.MANUAL);
			visited.add(p.getCurrentIndex());
		}
		// Three advances from -1 must reach each track once; they are compared as sets because the
		// shuffled order is unknown.
		assertEquals(new HashSet<Integer>(List.of(0, 1, 2)), new HashSet<Integer>(visited));
	}

	@Test
	public void audioItemSurvivesAParcel()
	{
		AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "A", null, AudioItem.TrackType.FILE);
		item.artist = "Artist";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertEquals(item, copy);
		assertTrue(AudioItem.areSame(item, copy));
		// Two empty items do not count as the same, unlike the parceled copy and its source.
		assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
	}
}

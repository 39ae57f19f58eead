/*
 * States the rules of the Playlist model. Tests cover how advance and previous pick the next index
 * under each repeat mode and under shuffle order. They check that the builder expands .m3u entries
 * into tracks and that a missing list or a cancel gives null. They round-trip a playlist through
 * PlaylistHelper's JSON file. playlist builds plain lists with a fixed id from file names alone.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;

/** Rules of the playlist model: play order per mode, expansion, the JSON file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private Playlist playlist(String... files) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.playlistId = "id";
		return builder.setTracks(files, null, null, null).build();
	}

	@Test
	public void sequentialOrderFollowsRepeatMode() {
		Playlist p = playlist("a.wav", "b.wav", "c.wav");
		assertEquals(0, p.currentIndex());
		// Sequential order starting at 0: manual advances give 1, then 2. At the end, with repeat
		// off, a completion returns -1 and the index stays 2.
		assertEquals(1, p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(-1, p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.currentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats the same index on completion, but a manual advance still moves on,
		// wrapping from 2 to 0.
		assertEquals(2, p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.advance(Playlist.AdvanceReason.MANUAL));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: previous from 0 gives 2, and a completion at 2 gives 0.
		assertEquals(2, p.previous());
		assertEquals(0, p.advance(Playlist.AdvanceReason.COMPLETED));
	}

	@Test
	public void shuffleOrderIsPlayOrderInShuffleMode() {
		Playlist p = playlist("a.wav", "b.wav", "c.wav", "d.wav");
		p.shuffle();
		ArrayList<Integer> sorted = new ArrayList<>(p.shuffleOrder);
		java.util.Collections.sort(sorted);
		// shuffle produces a permutation of every index, checked by sorting it.
		assertEquals(Arrays.asList(0, 1, 2, 3), sorted);
		p.playMode = Playlist.PlayMode.SHUFFLE;
		p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
		p.setIndex(2);
		// Order 2, 0, 3, 1 and index 2 (first in order): advance gives 0, previous gives 2, and
		// previous from the first in order wraps to 1, the last.
		assertEquals(0, p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.previous());
		assertEquals(1, p.previous());
		// At the last index in the shuffle order, repeat off ends with -1, and ALL_TRACKS restarts
		// at 2, the first in order.
		assertEquals(-1, p.advance(Playlist.AdvanceReason.COMPLETED));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(2, p.advance(Playlist.AdvanceReason.COMPLETED));
	}

	@Test
	public void expansionMatchingAndPlayability() {
		String[] files = {"tone_a.wav", "more_tones.m3u"};
		String[] types = {"audio/x-wav", "audio/x-mpegurl"};
		Playlist plain = new Playlist.PlaylistBuilder(context).setTracks(files, null, null, types).build();
		assertTrue(plain.isIndexPlayable(0));
		// The .m3u entry is not playable as a track, and index 2 is past the end.
		assertFalse(plain.isIndexPlayable(1));
		assertFalse(plain.isIndexPlayable(2));

		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(null, null);
		// setEntries expands the .m3u into its track, tone_c.wav, titled Tone C and typed
		// audio/x-wav.
		Playlist expanded = expander.setEntries(files, null, null, types).build();
		assertEquals(Arrays.asList("tone_a.wav", "tone_c.wav"), Arrays.asList(expanded.uriAt(0), expanded.uriAt(1)));
		assertEquals("Tone C", expanded.trackAt(1).title);
		assertEquals("audio/x-wav", expanded.trackAt(1).type);
		assertTrue(expanded.isIndexPlayable(1));
		// An expanded list does not match the unexpanded one, but does match another expansion of
		// the same entries.
		assertFalse(expanded.matches(plain));
		assertTrue(expanded.matches(new Playlist.PlaylistBuilder(null, null).setEntries(files, null, null, types).build()));

		// An entry that cannot be found makes build return null, as does building after cancel.
		assertNull(new Playlist.PlaylistBuilder(null, null).setEntries(new String[]{"gone.m3u"}, null, null, null).build());
		expander.cancel();
		assertNull(expander.build());
	}

	@Test
	public void jsonFileRoundTrip() throws Exception {
		Playlist p = playlist("a.wav", "http://example.com/b.mp3");
		p.playMode = Playlist.PlayMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.trackAt(1).artist = "Artist";
		p.setIndex(1);
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput("Audio465806_playlist.json", 0))) {
			new Playlist.PlaylistHelper(p).writeTo(out);
		}
		Playlist.PlaylistHelper helper = new Playlist.PlaylistHelper();
		helper.load(context, "Audio465806_playlist.json");
		assertEquals(Playlist.PlaylistHelper.LoadState.LOADED, helper.state);
		assertEquals(context.getFileStreamPath("Audio465806_playlist.json").lastModified(), helper.lastModified);
		// The read list matches the written one: tracks, shuffle order, index 1 and both modes
		// survive the file.
		Playlist read = new Playlist(helper, context, (byte) 0);
		assertTrue(read.matches(p));
		assertEquals(p.tracks, read.tracks);
		assertEquals(p.shuffleOrder, read.shuffleOrder);
		assertEquals(1, read.currentIndex());
		assertEquals(Playlist.PlayMode.SHUFFLE, read.playMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);

		try (FileOutputStream out = context.openFileOutput("Audio465806_playlist.json", 0)) {
			out.write("{\"tracks\": 7}".getBytes("UTF-8"));
		}
		helper.load(context, "Audio465806_playlist.json");
		// Valid JSON of the wrong shape sets INVALID rather than throwing, while a missing file
		// throws FileNotFoundException.
		assertEquals(Playlist.PlaylistHelper.LoadState.INVALID, helper.state);
		try {
			new Playlist.PlaylistHelper().load(context, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
	}
}

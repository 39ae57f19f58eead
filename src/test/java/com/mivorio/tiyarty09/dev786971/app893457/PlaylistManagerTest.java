/*
 * Runs the playlist manager's load, expand, save and refresh jobs, through launches of Audio465806
 * and through intents sent straight to Audio465806_PlaylistManager. Tests read the shown playlist
 * from the RecyclerView's adapter and check the saved JSON file and getStatus. saveOneTrack writes
 * a one-track file with a chosen age, so that loading fresh, stale and broken files can be
 * compared with expanding.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The playlist manager's jobs (load, expand, save, refresh), run from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The file the manager saves to and loads from in the app's files directory.
	 */
	private static final String FILE = "Audio465806_playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();

	private static Playlist playlist(Audio465806 a) {
		return ((TrackListAdapter) a.recyclerView.getAdapter()).playlist;
	}

	private static String row(Audio465806 a, int i) {
		return ((TextView) a.recyclerView.findViewHolderForAdapterPosition(i).itemView).getText().toString();
	}

	private PlaylistManagerStatus status() {
		return Audio465806_PlaylistManager.getStatus(app);
	}

	/** Saves a one-track playlist of this screen, as a start before would have. */
	private File saveOneTrack(long ageMillis) throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.playlistId = Audio465806.PLAYLIST_ID;
		Playlist list = builder.setTracks(new String[]{"tone_b.wav"}, new String[]{"Only"}, null, null).build();
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
			new Playlist.PlaylistHelper(list).writeTo(out);
		}
		File file = app.getFileStreamPath(FILE);
		// Setting the last-modified time back by ageMillis makes the file look that old.
		file.setLastModified(System.currentTimeMillis() - ageMillis);
		return file;
	}

	@Test
	public void firstStartShowsTheExpandedTracksAndSavesThem() {
		Audio465806 a = AppHost.launch(null).get();
		assertEquals(3, playlist(a).size());
		assertEquals("Tone A", row(a, 0));
		assertEquals("Tone C", row(a, 2));
		assertTrue(app.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistManagerStatus.SAVED, status());
	}

	@Test
	public void secondStartLoadsTheSavedFileWithTheModesInEffect() throws Exception {
		// The first run expands the list and saves it, with repeatMode written as OFF.
		AppHost.launch(null).pause().stop().destroy();
		AppHost.settle();
		File file = app.getFileStreamPath(FILE);
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(json.contains("\"repeatMode\":\"OFF\""));
		Files.write(file.toPath(), json.replace("Tone A", "Saved A").getBytes(StandardCharsets.UTF_8));
		// The saved preference overrides the file's OFF, so the loaded list has ALL_TRACKS, while
		// the tracks still come from the edited file.
		app.getSharedPreferences("com.mivorio.tiyarty09.dev786971.app893457.AudioActivity", Context.MODE_PRIVATE)
				.edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();

		Audio465806 b = AppHost.launch(null).get();
		assertEquals("Saved A", row(b, 0));
		assertEquals("Tone C", row(b, 2));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist(b).repeatMode);
	}

	@Test
	public void refreshExpandsAgainAndTheListUpdates() throws Exception {
		// Age 0 counts as fresh, so the launch loads one track instead of expanding.
		saveOneTrack(0);
		Audio465806 a = AppHost.launch(null).get();
		assertEquals(1, playlist(a).size());
		assertEquals("Only", row(a, 0));
		shadowOf(a).clickMenuItem(R.id.refresh);
		AppHost.settle();
		assertEquals(3, playlist(a).size());
		assertEquals("Tone C", row(a, 2));
	}

	@Test
	public void staleOrBrokenFileFallsBackToExpanding() throws Exception {
		// A 25-hour-old file is not used; the launch expands to three tracks.
		saveOneTrack(25 * 60 * 60 * 1000L);
		ActivityController<Audio465806> first = AppHost.launch(null);
		assertEquals(3, playlist(first.get()).size());
		first.pause().stop().destroy();
		AppHost.settle();
		// Unparsable JSON sets ERROR_LOADING, and the next launch falls back to expanding.
		Files.write(saveOneTrack(0).toPath(), "{broken".getBytes(StandardCharsets.UTF_8));
		app.startService(Audio465806_PlaylistManager.createLoadIntent(app, FILE));
		AppHost.settle();
		assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());
		assertEquals(3, playlist(AppHost.launch(null).get()).size());
	}

	@Test
	public void loadOrExpandWithoutItsExtrasFailsAndCancelledLoadIsReported() throws Exception {
		AppHost.launch(null);
		// A load with no file name fails with ERROR_LOADING; an EXPAND intent without extras fails
		// with ERROR_EXPANDING.
		app.startService(Audio465806_PlaylistManager.createLoadIntent(app, null));
		AppHost.settle();
		assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());
		app.startService(new Intent(Audio465806_PlaylistManager.getActionPrefix() + "action.EXPAND", null, app, Audio465806_PlaylistManager.class));
		AppHost.settle();
		assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, status());

		// A long list, so that the cancel reaches a load still running.
		StringBuilder json = new StringBuilder("{\"playlistId\":\"long\",\"tracks\":[{\"uri\":\"a.wav\"}");
		// One entry plus 200000 more makes the load long enough that the CANCEL sent right after
		// it arrives while it is still running.
		for (int i = 0; i < 200000; ++i)
			json.append(",{\"uri\":\"a.wav\"}");
		Files.write(saveOneTrack(0).toPath(), json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
		app.startService(Audio465806_PlaylistManager.createLoadIntent(app, FILE));
		app.startService(new Intent(Audio465806_PlaylistManager.getActionPrefix() + "action.CANCEL", null, app, Audio465806_PlaylistManager.class));
		AppHost.settle();
		assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());
	}
}

/*
 * Drives the Audio465806 screen and its AudioService together through AppHost. start launches the
 * screen, then looks up the service; the helpers click views, rows and menu items, or advance the
 * main looper's clock. Each helper calls AppHost.settle before any assertion reads the result. The
 * tests then check both the on-screen text and visibility and the service's own state, such as
 * position, playback state, playlist index and foreground notification. The test tones last three
 * seconds, so 3000 ms of looper time ends a track.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Playback jobs from the screen (service bound as Android binds it), then the service's rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private ActivityController<Audio465806> screen;
	private Audio465806 a;
	private AudioService s;

	/**
	 * Passing null launches plainly; autoPlayTrackExtraPlaysThatTrackOnceConnected passes a bundle
	 * holding AutoPlayTrack.
	 */
	private void start(Bundle extras) {
		screen = AppHost.launch(extras);
		a = screen.get();
		s = AppHost.service(AudioService.class);
	}

	/** Closes the screen, so its receivers (LocalBroadcastManager is one per process) hear no later test. */
	@After
	public void close() {
		screen.pause().stop().destroy();
	}

	private void tap(int id) {
		a.findViewById(id).performClick();
		// Settling after the click lets posted work and broadcasts finish before the caller
		// asserts.
		AppHost.settle();
	}

	private void row(int i) {
		((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView.performClick();
		AppHost.settle();
	}

	private void menu(int id) {
		shadowOf(a).clickMenuItem(id);
		AppHost.settle();
	}

	private void elapse(int ms) {
		// idleFor moves the paused main looper's clock forward by ms and runs every task that
		// comes due, so progress updates, blinking and track completion fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		AppHost.settle();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void playFromButtonOrRowShowsTrackAndTimes() {
		start(null);
		tap(R.id.play);
		assertEquals("Tone A", text(R.id.track_title));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals("0:03", text(R.id.time_total));
		assertNotNull(shadowOf(s).getLastForegroundNotification());
		// After 1000 ms the clock label reads 0:01, and the seek bar, which counts in
		// milliseconds, is at 1000 or more.
		elapse(1000);
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(((SeekBar) a.findViewById(R.id.seekbar)).getProgress() >= 1000);
		row(1);
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, s.getPlaybackState());
	}

	@Test
	public void pauseBlinksTimeAndPlayResumesWhereItPaused() {
		start(null);
		tap(R.id.play);
		elapse(1000);
		tap(R.id.pause);
		int at = s.getPosition();
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// While paused, the current time blinks: it is hidden 500 ms after the pause and shown
		// again at 1000 ms, and the position does not move.
		elapse(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		elapse(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		assertEquals(at, s.getPosition());
		tap(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, s.getPlaybackState());
		// Resuming continues from the paused position, within 100 ms.
		assertEquals(at, s.getPosition(), 100);
		assertEquals(View.VISIBLE, visibility(R.id.pause));
	}

	@Test
	public void stopFromMenuResetsProgress() {
		start(null);
		tap(R.id.play);
		elapse(1000);
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, s.getPlaybackState());
		assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:00", text(R.id.time_current));
		// After a stop the service reports position -1, while the screen shows zero.
		assertEquals(-1, s.getPosition());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void prevAndNextMoveTheServiceAndTheScreen() {
		start(null);
		tap(R.id.play);
		tap(R.id.next);
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals(1, s.getPlaylist().currentIndex());
		tap(R.id.prev);
		// The second prev goes from the first track (index 0) to the last, Tone C, so prev wraps
		// around.
		tap(R.id.prev);
		assertEquals("Tone C", text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, s.getPlaybackState());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		start(null);
		tap(R.id.play);
		SeekBar bar = a.findViewById(R.id.seekbar);
		// fromUser is true, so the listener treats the change as a user drag and seeks the
		// service.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		AppHost.settle();
		assertEquals(2000, s.getPosition(), 100);
		assertEquals(2000, bar.getProgress());
		assertEquals("0:02", text(R.id.time_current));
		// Seeking to 2000 of a 3000 ms track leaves 1000 ms; once that time passes, the track ends
		// and Tone B starts.
		elapse(1000);
		assertEquals("Tone B", text(R.id.track_title));
	}

	@Test
	public void endOfTrackFollowsRepeatAndPlayModes() {
		start(null);
		tap(R.id.play);
		// A finished track moves to the next one by default; finishing the last track (row 2)
		// stops playback and leaves the index at 2.
		elapse(3000);
		assertEquals("Tone B", s.getTrackTitle());
		row(2);
		elapse(3000);
		assertEquals(AudioService.PlaybackState.Stopped, s.getPlaybackState());
		assertEquals(2, s.getPlaylist().currentIndex());
		menu(R.id.repeat_mode_single);
		tap(R.id.play);
		elapse(3000);
		assertEquals("Tone C", text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, s.getPlaybackState());
		menu(R.id.repeat_mode_all);
		elapse(3000);
		assertEquals("Tone A", text(R.id.track_title));
		s.getPlaylist().playMode = Playlist.PlayMode.SHUFFLE;
		// Shuffle with order 0, 2, 1: the track after index 0 in that order is index 2, so Tone C
		// follows Tone A.
		s.getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(0, 2, 1));
		elapse(3000);
		assertEquals("Tone C", s.getTrackTitle());
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrackOnceConnected() {
		Bundle extras = new Bundle();
		extras.putInt("AutoPlayTrack", 1);
		start(extras);
		assertEquals(AudioService.PlaybackState.Playing, s.getPlaybackState());
		assertEquals("Tone B", text(R.id.track_title));
		// Another track, then a rotation: the launch's autoplay does not run again.
		row(2);
		// The recreated screen must not act on AutoPlayTrack again; if it did, the index would go
		// back to 1.
		a = screen.recreate().get();
		AppHost.settle();
		assertEquals(2, s.getPlaylist().currentIndex());
	}

	@Test
	public void trackThatCannotBePlayedShowsTheErrorAsTitle() throws Exception {
		start(null);
		String url = "http://localhost/broken.mp3";
		s.getPlaylist().tracks.get(1).uri = url;
		// The shadow player throws this IOException when the URL is set as data source, and the
		// screen shows "Unable to play" plus the title.
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("refused"));
		row(1);
		assertEquals("Unable to play Tone B", text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Stopped, s.getPlaybackState());
		s.getPlaylist().tracks.get(2).uri = "missing.wav";
		row(2);
		assertEquals("Unable to play Tone C", text(R.id.track_title));
		s.getPlaylist().tracks.get(0).uri = "http://localhost/tone.mp3";
		row(0);
		// An http URI with no exception registered plays, and the service reports that it streams.
		assertTrue(s.isStreaming());
		assertEquals("Tone A", text(R.id.track_title));
	}

	@Test
	public void playingServiceFollowsThePlaylistTheManagerHandsOut() {
		start(null);
		row(1);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(a);
		builder.playlistId = s.getPlaylist().playlistId;
		// Same playlistId as the service's list, so the service takes the new object and keeps
		// index 1 and the Playing state.
		builder.setTracks(new String[]{"tone_a.wav", "tone_b.wav", "tone_c.wav"}, null, null, null);
		Playlist loaded = builder.build();
		AudioService.notifyPlaylistLoaded(loaded);
		AppHost.settle();
		assertSame(loaded, s.getPlaylist());
		assertEquals(1, loaded.currentIndex());
		assertEquals(AudioService.PlaybackState.Playing, loaded.playbackState);
		// A refresh that ends after the screen stopped: the service moves onto the expanded list.
		shadowOf(a).clickMenuItem(R.id.refresh);
		// The refresh finishes only after the screen has stopped; the service still adopts the
		// expanded list from the manager.
		screen.pause().stop();
		AppHost.settle();
		Playlist expanded = Audio465806_PlaylistManager.getCurrentPlaylist();
		assertSame(expanded, s.getPlaylist());
		assertEquals(3, expanded.size());
		assertEquals(1, expanded.currentIndex());
		screen.start().resume();
		menu(R.id.stop);
		// Once playback is stopped, a newly loaded list no longer replaces the service's playlist.
		AudioService.notifyPlaylistLoaded(builder.build());
		AppHost.settle();
		assertSame(expanded, s.getPlaylist());
	}
}

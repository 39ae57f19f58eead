/*
 * Launches the audio screen through AppHost and checks its title, track rows, shuffle and repeat
 * indicators, options menu, sharing, prev and next while the service holds another playlist, and
 * AspectRatioImageView sizing. Stored modes are read from the activity's SharedPreferences, the
 * live AudioService comes from AppHost.service, and the screen's Playlist is reached through the
 * RecyclerView's TrackListAdapter. Click helpers settle afterwards, so toasts, service state and
 * started share intents can be checked. menu builds a separate MenuBuilder and runs the screen's
 * create and prepare callbacks to read which items are checked.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The audio screen's jobs, run from the launcher activity, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	/** Colors of the toolbar theme: primary marks an active mode, accent an idle one. */
	private static final int PRIMARY = 0xFF2E7D32, ACCENT = 0xFF757575;

	private static SharedPreferences prefs() {
		// The screen keeps REPEAT_MODE and PLAYLIST_MODE here as enum names such as ONE_TRACK or
		// SHUFFLE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.mivorio.tiyarty09.dev786971.app893457.AudioActivity", Context.MODE_PRIVATE);
	}

	private static AudioService service() {
		// Null when the current launch has not made the service.
		return AppHost.service(AudioService.class);
	}

	private static Playlist playlist(Audio465806 a) {
		return ((TrackListAdapter) a.recyclerView.getAdapter()).playlist;
	}

	private static TextView row(Audio465806 a, int i) {
		// Rows are plain TextViews; the cast fails for any other row view.
		return (TextView) a.recyclerView.findViewHolderForAdapterPosition(i).itemView;
	}

	private static String click(Audio465806 a, int id) {
		a.findViewById(id).performClick();
		AppHost.settle();
		// May return a toast from an earlier step when this click shows none.
		return ShadowToast.getTextOfLatestToast();
	}

	private static Menu menu(Audio465806 a) {
		// A separate menu, so checked states come only from what onPrepareOptionsMenu derives from
		// the current modes.
		Menu menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static String sent(Audio465806 a) {
		// Consumes the started intent, so each share is read once; with nothing started the next
		// line throws.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Long-presses a row and returns its context menu's entries. */
	private static ListAdapter contextMenu(Audio465806 a, int i) {
		assertTrue(row(a, i).performLongClick());
		AppHost.settle();
		return ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
	}

	private static String shareRow(Audio465806 a, int i) {
		ListAdapter items = contextMenu(a, i);
		// Share is taken to be the last menu entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.getCount() - 1);
		AppHost.settle();
		return sent(a);
	}

	/** Another playlist of n tracks without a shuffle order. */
	private static Playlist other(int n) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.playlistId = "other";
		// copyOf truncates to n, e.g. n = 2 keeps x.wav and y.wav; titles, descriptions and types
		// are null.
		builder.setTracks(java.util.Arrays.copyOf(new String[]{"x.wav", "y.wav", "z.wav"}, n), null, null, null);
		Playlist p = builder.build();
		// Cleared so the test can see whether the screen hands its own order over.
		p.shuffleOrder = null;
		return p;
	}

	private static void assertTint(int color, int id, Audio465806 a) {
		// The assertion compares filters by color and mode.
		assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), ((ImageView) a.findViewById(id)).getColorFilter());
	}

	@Test
	public void opensWithTitleTrackRowsControlsAndStoredModes() {
		// commit writes synchronously, so the values are stored before the screen reads them.
		prefs().edit().putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SHUFFLE").commit();
		Audio465806 a = AppHost.launch(null).get();
		assertEquals("Tones", a.getSupportActionBar().getTitle().toString());
		assertEquals(3, a.recyclerView.getAdapter().getItemCount());
		assertEquals("Tone A", row(a, 0).getText().toString());
		assertEquals("Tone C", row(a, 2).getText().toString());
		assertTrue(a.findViewById(R.id.music_controls) instanceof LinearLayout);
		assertEquals("No track", ((TextView) a.findViewById(R.id.track_title)).getText().toString());
		// ONE_TRACK gives the repeat-one icon and SHUFFLE gives the shuffle indicator the primary
		// tint.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		assertTint(PRIMARY, R.id.indicator_shuffle, a);
	}

	@Test
	public void shuffleAndRepeatAreSetStoredCheckedAndKeptOverARestart() {
		ActivityController<Audio465806> first = AppHost.launch(null);
		Audio465806 a = first.get();
		// One click turns shuffle on in both the screen's playlist and the service.
		assertEquals("Shuffle is on", click(a, R.id.indicator_shuffle));
		assertEquals(Playlist.PlayMode.SHUFFLE, playlist(a).playMode);
		assertEquals(Playlist.PlayMode.SHUFFLE, service().getPlayMode());
		assertTint(PRIMARY, R.id.indicator_shuffle, a);
		shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		assertTrue(menu(a).findItem(R.id.repeat_mode_all).isChecked());
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
		// Full teardown; the next launch resets the host and builds new services, so the modes
		// below can only come from the stored preferences.
		first.pause().stop().destroy();

		Audio465806 b = AppHost.launch(null).get();
		Menu menu = menu(b);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist(b).repeatMode);
		shadowOf(b).clickMenuItem(R.id.shuffle_mode_off);
		assertTint(ACCENT, R.id.indicator_shuffle, b);
		assertTrue(menu(b).findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void repeatButtonCyclesOffOneTrackAllTracks() {
		Audio465806 a = AppHost.launch(null).get();
		// Each click steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
		assertEquals("Repeating the current song", click(a, R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals("Repeating all songs", click(a, R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist(a).repeatMode);
		assertEquals("Repeat is off", click(a, R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
	}

	@Test
	public void shuffleHandsItsOrderToAServiceListOfTheSameSizeOnly() {
		Audio465806 a = AppHost.launch(null).get();
		Playlist same = other(3);
		service().setPlaylist(same);
		click(a, R.id.indicator_shuffle);
		// A 3-track service list gets an order equal to the screen's but in a separate list.
		assertEquals(playlist(a).shuffleOrder, same.shuffleOrder);
		assertNotSame(playlist(a).shuffleOrder, same.shuffleOrder);

		// Shuffle goes off first, so the next click turns it on again with the shorter list in
		// place.
		click(a, R.id.indicator_shuffle);
		Playlist shorter = other(2);
		service().setPlaylist(shorter);
		click(a, R.id.indicator_shuffle);
		// The 2-track list ends with a 2-entry order, not the screen's 3-entry one.
		assertEquals(2, shorter.shuffleOrder.size());
	}

	@Test
	public void prevAndNextMoveTheListWhenTheServiceIsOnAnotherPlaylist() {
		Audio465806 a = AppHost.launch(null).get();
		// While the service plays another playlist, next and prev move the screen's own list and
		// its highlighted row.
		service().setPlaylist(other(3));
		playlist(a).setIndex(0);
		click(a, R.id.next);
		assertEquals(1, playlist(a).currentIndex());
		assertTrue(row(a, 1).isActivated());
		assertFalse(row(a, 0).isActivated());
		click(a, R.id.prev);
		click(a, R.id.prev);
		// From 1, two steps back wrap round: 1 to 0, then 0 to 2 in a 3-track list.
		assertEquals(2, playlist(a).currentIndex());
	}

	@Test
	public void shareFromTheMenuNamesTheCurrentTrackOrElseTheScreen() {
		Audio465806 a = AppHost.launch(null).get();
		shadowOf(a).clickMenuItem(R.id.share);
		assertEquals("Listening to Tone A", sent(a));
		// Index -1 means no current track, so the share text names the screen title, Tones.
		playlist(a).setIndex(-1);
		shadowOf(a).clickMenuItem(R.id.share);
		assertEquals("Listening to Tones", sent(a));
	}

	@Test
	public void longPressOffersTheTrackEntriesAndSharesTheTrack() {
		Audio465806 a = AppHost.launch(null).get();
		ListAdapter items = contextMenu(a, 1);
		String[] expected = {"Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"};
		assertEquals(expected.length, items.getCount());
		for (int i = 0; i < expected.length; ++i)
			assertEquals(expected[i], items.getItem(i).toString());
		// Entry 4 is Share and shares row 1's track.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		AppHost.settle();
		assertEquals("Listening to Tone B", sent(a));
	}

	@Test
	public void describeTrackAddsAlbumArtistGenreAndRemoteUri() {
		Audio465806 a = AppHost.launch(null).get();
		AudioItem track = playlist(a).trackAt(0);
		track.album = "Hits";
		track.genre = "Test";
		// Album and genre go in parentheses; with album null, artist takes its place and a remote
		// uri is appended.
		assertEquals("Listening to Tone A (Hits, Test)", shareRow(a, 0));
		track.album = null;
		track.artist = "Ann";
		track.uri = "http://example.invalid/a.wav";
		assertEquals("Listening to Tone A (Ann, Test) http://example.invalid/a.wav", shareRow(a, 0));
		track.title = "";
		// An empty title drops title and details, leaving only the uri.
		assertEquals("Listening to http://example.invalid/a.wav", shareRow(a, 0));
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		Audio465806 a = AppHost.launch(null).get();
		shadowOf(a).clickMenuItem(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aspectRatioImageViewFromXmlKeepsTheDrawableRatioWithinItsAncestorCap() {
		Context context = RuntimeEnvironment.getApplication();
		FrameLayout parent = new FrameLayout(context);
		parent.setId(R.id.recycler);
		// The parent carries the id that relativeTo names and is 400 by 400, so half of it caps
		// width at 200.
		parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.relativeTo, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5").build());
		GradientDrawable drawable = new GradientDrawable();
		// A 200 by 100 drawable, a 2:1 ratio.
		drawable.setSize(200, 100);
		view.setImageDrawable(drawable);
		parent.addView(view);
		int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
		view.measure(spec, spec);
		// Width 200 fits both the 300 AT_MOST limit and the 200 cap; height 100 follows the 2:1
		// ratio.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());

		// No ancestor carries the id: the walk ends at the window's root and no cap applies.
		AspectRatioImageView shown = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.relativeTo, "@id/play")
				.addAttribute(R.attr.widthRatio, "0.5").build());
		shown.setImageDrawable(drawable);
		((FrameLayout) AppHost.launch(null).get().findViewById(android.R.id.content)).addView(shown);
		shown.measure(spec, spec);
		// Without a cap the view takes the full 300 the AT_MOST spec allows.
		assertEquals(300, shown.getMeasuredWidth());
	}
}

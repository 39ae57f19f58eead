package com.mivorio.tiyarty09.dev786971.app893457;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The track info dialog from the context menu, for bundled tracks and live streams. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static final String NL = System.getProperty("line.separator");
	private final Application app = RuntimeEnvironment.getApplication();
	private StreamServer server;

	@After
	public void stopServer() throws Exception {
		if (server != null)
			server.close();
	}

	/** Saves a playlist whose one track is the live stream at url, so that the screen loads it. */
	private void saveStream(String url) throws Exception {
		Playlist p = new Playlist.PlaylistBuilder(Audio465806.PLAYLIST_ID, Playlist.PlaylistBuilder.BuilderSource.RESOURCES)
				.setTracks(new String[]{url}, new String[]{"Radio"}, new String[]{"Live"}, new String[]{"audio/wav"}).build();
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio465806_playlist.json", Context.MODE_PRIVATE))) {
			new Playlist.PlaylistHelper(p).writeTo(out);
		}
	}

	/** Long-presses the row and picks "Track info"; the loader is queued, not yet run. */
	private static void chooseTrackInfo(Audio465806 a, int row) {
		assertTrue(a.recyclerView.findViewHolderForAdapterPosition(row).itemView.performLongClick());
		AppHost.settle();
		assertEquals("Track info", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	/** The info dialog's text for the section, or null when it is hidden. */
	private static String section(Dialog d, int heading, int text) {
		View view = d.findViewById(text);
		boolean shown = view.getVisibility() == View.VISIBLE;
		assertEquals(shown, heading == 0 || d.findViewById(heading).getVisibility() == View.VISIBLE);
		return shown ? ((TextView) view).getText().toString() : null;
	}

	private static Dialog infoDialog(Audio465806 a) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertTrue(a.showingTrackInfo);
		return d;
	}

	@Test
	public void bundledTrackShowsTitleAndDescription() {
		Audio465806 a = AppHost.launch(null).get();
		chooseTrackInfo(a, 0);
		AppHost.settle();
		Dialog d = infoDialog(a);
		assertEquals(a.getResources().getStringArray(R.array.Audio465806_track_titles)[0], section(d, 0, R.id.title_text));
		assertEquals(a.getResources().getStringArray(R.array.Audio465806_track_descriptions)[0], section(d, R.id.description_heading, R.id.description_text));
		assertNull(section(d, R.id.artist_heading, R.id.artist_text));
		assertNull(section(d, R.id.album_heading, R.id.album_text));
		assertNull(section(d, R.id.year_heading, R.id.year_text));
		assertNull(section(d, R.id.shoutcast_heading, R.id.shoutcast_text));

		// The same dialog, asked for again, shows the other track.
		d.dismiss();
		chooseTrackInfo(a, 1);
		AppHost.settle();
		assertEquals(a.getResources().getStringArray(R.array.Audio465806_track_titles)[1], section(infoDialog(a), 0, R.id.title_text));
	}

	@Test
	public void liveStreamShowsServerStatus() throws Exception {
		server = new StreamServer(0);
		server.setTitle("Tone, live & loud");
		saveStream(server.url());
		// One listener on the stream, counted once its first bytes have arrived.
		try (InputStream in = new URL(server.url()).openStream()) {
			assertTrue(in.read() >= 0);
			Audio465806 a = AppHost.launch(null).get();
			chooseTrackInfo(a, 0);
			AppHost.settle();
			Dialog d = infoDialog(a);
			assertEquals("Radio" + NL + NL + "Tone, live & loud", section(d, 0, R.id.title_text));
			String status = a.getString(R.string.metadata_status_online) + NL
					+ a.getString(R.string.metadata_current_listeners, 1, 1) + NL
					+ a.getString(R.string.metadata_peak_listeners, 1) + NL
					+ a.getString(R.string.metadata_max_listeners, 32) + NL
					+ a.getString(R.string.metadata_bitrate, StreamServer.BITRATE_KBPS);
			assertEquals(status, section(d, R.id.shoutcast_heading, R.id.shoutcast_text));
			assertEquals("Live", section(d, R.id.description_heading, R.id.description_text));
		}
	}

	@Test
	public void failedStatusPageShowsTitleOnlyAndIsNotFetchedAgain() throws Exception {
		// A stream server that has gone: its port refuses connections.
		StreamServer gone = new StreamServer(0);
		String url = gone.url();
		gone.close();
		saveStream(url);
		Audio465806 a = AppHost.launch(null).get();
		chooseTrackInfo(a, 0);
		assertTrue(a.currentTask instanceof FetchTask);
		AppHost.settle();
		assertEquals(url, a.lastBadHtml);
		assertEquals("Radio", section(infoDialog(a), 0, R.id.title_text));
		assertNull(section(infoDialog(a), R.id.shoutcast_heading, R.id.shoutcast_text));
		ShadowDialog.getLatestDialog().dismiss();

		chooseTrackInfo(a, 0);
		assertNull(a.currentTask);
		AppHost.settle();
		assertEquals("Radio", section(infoDialog(a), 0, R.id.title_text));
	}

	@Test
	public void cancellingProgressDialogCancelsTask() {
		Audio465806 a = AppHost.launch(null).get();
		chooseTrackInfo(a, 0);
		ResolveTask task = a.currentTask;
		assertTrue(task instanceof AssetLoadTask);
		ShadowDialog.getLatestDialog().cancel();
		// The dialog's cancel listener runs from the main looper; the task stays queued.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertNull(a.currentTask);
		AppHost.settle();
		assertFalse(a.showingTrackInfo);
	}

	@Test
	public void statusLineParsing() {
		PlaylistInfo info = FetchTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>3,1,7,32,2,128,Artist, Song &amp; more</BODY></HTML>");
		assertEquals(3, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(7, info.peakListeners);
		assertEquals(32, info.maxListeners);
		assertEquals(2, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist, Song & more", info.getDescription());
		// Without a body the whole page is the line; an empty title is still a title.
		assertEquals("", FetchTask.parse("0,0,0,32,0,64,").getDescription());
		// Short or malformed lines.
		assertNull(FetchTask.parse("<body>0,1,0,32,0,128</body>"));
		assertNull(FetchTask.parse("<body>0,1,x,32,0,128,Song</body>"));
		assertNull(FetchTask.parse("<body></body>"));
	}
}

package com.mivorio.tiyarty09.dev786971.app893457;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, a shuffle order (a permutation of the track indices) and
 * play and repeat modes. Built by {@link PlaylistBuilder}, read from and written to its JSON file
 * by {@link PlaylistHelper}.
 */
public class Playlist {

	public enum LoadMode {AUTOMATIC, MANUAL}

	public enum PlayMode {SEQUENTIAL, SHUFFLE}

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum AdvanceReason {MANUAL, COMPLETED}

	public String playlistId;
	public String title;
	/** Asset folder of the tracks that are assets; "" for the assets root. **/
	public String folder = "";
	public String name;
	public String author;
	public String description;
	public String genre;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public int startIndex = -1;
	public ArrayList<AudioItem> tracks = new ArrayList<>();
	public ArrayList<Integer> shuffleOrder = new ArrayList<>();
	public PlayMode playMode = PlayMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public RepeatMode defaultRepeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public PlaylistBuilder.BuilderSource source;

	private int index = -1;

	/**
	 * Application context kept from the last caller that passed one; the manager's expansion
	 * builder, made without a context, reads bundled track lists through it.
	 */
	private static volatile Context appContext;
	/** Shared source of shuffle orders. **/
	private static Random random = new Random();

	private Playlist() {
	}

	/**
	 * Makes the playlist that helper has read (an empty one when it read none).
	 *
	 * @param flags reserved; the manager passes 0.
	 */
	public Playlist(PlaylistHelper helper, Context context, byte flags) {
		rememberContext(context);
		Playlist read = helper != null ? helper.playlist : null;
		if (read != null) {
			playlistId = read.playlistId;
			title = read.title;
			folder = read.folder;
			name = read.name;
			author = read.author;
			description = read.description;
			genre = read.genre;
			loadMode = read.loadMode;
			startIndex = read.startIndex;
			tracks = read.tracks;
			shuffleOrder = read.shuffleOrder;
			playMode = read.playMode;
			repeatMode = read.repeatMode;
			defaultRepeatMode = read.defaultRepeatMode;
			source = read.source;
			index = read.index;
		}
	}

	private static void rememberContext(Context context) {
		if (context != null)
			appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** Starts a new shuffle sequence for the shuffles that follow. **/
	public static void reset() {
		random = new Random();
	}

	/**
	 * Whether the screen's playlist is one the playlist manager expands and saves: its resource
	 * arrays hold an entry that lists other tracks.
	 */
	public static boolean hasSavedPlaylist(Context context) {
		rememberContext(context);
		Resources res = context.getResources();
		String[] files = res.getStringArray(R.array.Audio465806_track_files);
		String[] types = res.getStringArray(R.array.Audio465806_track_types);
		for (int i = 0; i < files.length; ++i) {
			if (isListEntry(files[i], i < types.length ? types[i] : null))
				return true;
		}
		return false;
	}

	/** An entry lists other tracks when its type is an m3u type or its name ends in .m3u. **/
	static boolean isListEntry(String file, String type) {
		return (type != null && type.toLowerCase().contains("mpegurl"))
				|| (file != null && file.toLowerCase().matches(".*\\.m3u8?"));
	}

	public int currentIndex() {
		return isValidIndex(index) ? index : -1;
	}

	public AudioItem currentTrack() {
		return trackAt(currentIndex());
	}

	public AudioItem trackAt(int i) {
		return isValidIndex(i) ? tracks.get(i) : null;
	}

	public String uriAt(int i) {
		AudioItem item = trackAt(i);
		return item != null ? item.uri : null;
	}

	public int size() {
		return tracks != null ? tracks.size() : 0;
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < size();
	}

	/** A track can be played when it has a uri and is not itself a list of tracks. **/
	public boolean isIndexPlayable(int i) {
		AudioItem item = trackAt(i);
		return item != null && item.uri != null && item.uri.length() > 0 && !isListEntry(item.uri, item.type);
	}

	/** Sets the current index; an index out of range is ignored. -1 clears it. **/
	public void setIndex(int i) {
		if (i == -1 || isValidIndex(i))
			index = i;
	}

	/** Track indices in play order: the shuffle order in SHUFFLE (made anew if it does not fit). **/
	private List<Integer> playOrder() {
		if (playMode == PlayMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != size())
				shuffle();
			return shuffleOrder;
		}
		return indices();
	}

	private ArrayList<Integer> indices() {
		ArrayList<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); ++i)
			order.add(i);
		return order;
	}

	/** Moves to the track before the current one in play order, wrapping; returns the new index. **/
	public int previous() {
		if (size() == 0)
			return -1;
		List<Integer> order = playOrder();
		int pos = order.indexOf(currentIndex());
		pos = (pos <= 0) ? order.size() - 1 : pos - 1;
		index = order.get(pos);
		return index;
	}

	/**
	 * Moves to the next track in play order. A MANUAL step wraps at the end. After a COMPLETED
	 * track, ONE_TRACK stays on it, ALL_TRACKS wraps and OFF returns -1 at the end, leaving the
	 * index as it is.
	 */
	public int advance(AdvanceReason reason) {
		if (size() == 0)
			return -1;
		boolean completed = reason == AdvanceReason.COMPLETED;
		if (completed && repeatMode == RepeatMode.ONE_TRACK && currentIndex() != -1)
			return index;
		List<Integer> order = playOrder();
		int pos = order.indexOf(currentIndex()) + 1;
		if (pos >= order.size()) {
			if (completed && repeatMode != RepeatMode.ALL_TRACKS)
				return -1;
			pos = 0;
		}
		index = order.get(pos);
		return index;
	}

	/** Makes a new random play order of all track indices. **/
	public void shuffle() {
		ArrayList<Integer> order = indices();
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	/** Same playlist id and the same track uris in the same order. **/
	public boolean matches(Playlist other) {
		if (other == null || !TextUtils.equals(playlistId, other.playlistId) || size() != other.size())
			return false;
		for (int i = 0; i < size(); ++i) {
			if (!TextUtils.equals(uriAt(i), other.uriAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Makes playlists: from resource arrays as they are ({@link #setTracks}) or with entries that
	 * list other tracks replaced by those tracks ({@link #setEntries}, the manager's expansion).
	 */
	public static class PlaylistBuilder {

		/** Where the playlist comes from. **/
		public enum BuilderSource {RESOURCES, RUNNING, QUEUED}

		public String playlistId;
		public BuilderSource source;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public PlayMode defaultPlayMode = PlayMode.SEQUENTIAL;
		public RepeatMode defaultRepeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String name;
		public String author;
		public String description;
		public String genre;

		private final Context context;
		private final ArrayList<AudioItem> tracks = new ArrayList<>();
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistBuilder(Context context) {
			rememberContext(context);
			this.context = appContext;
		}

		public PlaylistBuilder(String id, BuilderSource source) {
			this.context = appContext;
			this.playlistId = id;
			this.source = source;
		}

		/** Adds one track per entry (title defaults to the file name). **/
		public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; files != null && i < files.length; ++i)
				tracks.add(track(files[i], at(titles, i), at(descriptions, i), at(types, i)));
			return this;
		}

		/**
		 * Adds the entries like setTracks, except that an entry that lists other tracks (an m3u
		 * list) is replaced by the tracks it lists. A list that cannot be read fails the build.
		 */
		public PlaylistBuilder setEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; files != null && i < files.length && !cancelled && !failed; ++i) {
				String type = at(types, i);
				if (!isListEntry(files[i], type)) {
					tracks.add(track(files[i], at(titles, i), at(descriptions, i), type));
					continue;
				}
				try {
					readList(files[i], at(descriptions, i));
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
			}
			return this;
		}

		private void readList(String uri, String listDescription) throws IOException {
			AudioItem list = new AudioItem(uri, null, null, null);
			InputStream in;
			if (list.isRemote())
				in = new URL(uri).openStream();
			else if (list.isAsset()) {
				if (context == null)
					throw new FileNotFoundException("no context to open asset " + uri);
				in = context.getAssets().open(uri);
			} else
				in = new FileInputStream(AudioItem.normalizeUri(uri));
			String base = uri.substring(0, uri.lastIndexOf('/') + 1);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String pendingTitle = null;
				for (String line; (line = reader.readLine()) != null && !cancelled; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String trackUri = (line.contains("://") || line.startsWith("/")) ? line : base + line;
						tracks.add(track(trackUri, pendingTitle, listDescription, URLConnection.guessContentTypeFromName(line)));
						pendingTitle = null;
					}
				}
			} finally {
				in.close();
			}
		}

		private static AudioItem track(String uri, String title, String description, String type) {
			if (title == null || title.length() == 0)
				title = uri.substring(uri.lastIndexOf('/') + 1);
			return new AudioItem(uri, title, description, type);
		}

		private static String at(String[] values, int i) {
			return (values != null && i < values.length) ? values[i] : null;
		}

		/** The playlist, starting on its first track; null when cancelled or a list failed. **/
		public Playlist build() {
			if (cancelled || failed)
				return null;
			Playlist p = new Playlist();
			p.playlistId = playlistId;
			p.source = source;
			p.loadMode = loadMode;
			p.name = name;
			p.title = name;
			p.author = author;
			p.description = description;
			p.genre = genre;
			p.tracks = new ArrayList<>(tracks);
			p.startIndex = p.tracks.isEmpty() ? -1 : 0;
			p.index = p.startIndex;
			p.playMode = defaultPlayMode != null ? defaultPlayMode : PlayMode.SEQUENTIAL;
			p.defaultRepeatMode = defaultRepeatMode != null ? defaultRepeatMode : RepeatMode.OFF;
			p.repeatMode = p.defaultRepeatMode;
			p.shuffle();
			return p;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Reads a playlist from, and writes it to, its JSON file in the app's private files.
	 */
	public static class PlaylistHelper {

		public enum LoadState {NONE, LOADING, LOADED, SAVING, SAVED, CANCELLED, INVALID}

		/** Written by the manager's main thread on cancel, read by its worker. **/
		public volatile LoadState state = LoadState.NONE;
		/** Modification time of the file last loaded. **/
		public long lastModified;

		private Playlist playlist;

		public PlaylistHelper() {
		}

		/** A helper to write list. **/
		public PlaylistHelper(Playlist list) {
			playlist = list;
		}

		public boolean isBusy() {
			return state == LoadState.LOADING || state == LoadState.SAVING;
		}

		/**
		 * Reads the playlist from the private file fileName: ends LOADED, INVALID (content that is
		 * not a playlist) or CANCELLED. A missing file throws FileNotFoundException.
		 */
		public void load(Context context, String fileName) throws FileNotFoundException, IOException {
			rememberContext(context);
			if (state == LoadState.CANCELLED)
				return;
			state = LoadState.LOADING;
			byte[] bytes;
			try {
				File file = context.getFileStreamPath(fileName);
				InputStream in = context.openFileInput(fileName);
				lastModified = file.lastModified();
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1 && state != LoadState.CANCELLED; )
						out.write(buffer, 0, n);
					bytes = out.toByteArray();
				} finally {
					in.close();
				}
			} catch (IOException e) {
				if (state != LoadState.CANCELLED)
					state = LoadState.INVALID;
				throw e;
			}
			if (state == LoadState.CANCELLED)
				return;
			try {
				playlist = fromJson(new JSONObject(new String(bytes, "UTF-8")));
				state = LoadState.LOADED;
			} catch (JSONException | RuntimeException e) {
				playlist = null;
				state = LoadState.INVALID;
			}
		}

		/** Writes the playlist as JSON (UTF-8). **/
		public void writeTo(DataOutputStream stream) throws IOException {
			try {
				stream.write(toJson(playlist).toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject o = new JSONObject();
			o.put("playlistId", p.playlistId);
			o.put("title", p.title);
			o.put("folder", p.folder);
			o.put("name", p.name);
			o.put("author", p.author);
			o.put("description", p.description);
			o.put("genre", p.genre);
			o.put("loadMode", p.loadMode != null ? p.loadMode.name() : null);
			o.put("source", p.source != null ? p.source.name() : null);
			o.put("startIndex", p.startIndex);
			o.put("currentIndex", p.currentIndex());
			o.put("playMode", p.playMode != null ? p.playMode.name() : null);
			o.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
			o.put("defaultRepeatMode", p.defaultRepeatMode != null ? p.defaultRepeatMode.name() : null);
			JSONArray tracks = new JSONArray();
			for (int i = 0; i < p.size(); ++i) {
				AudioItem item = p.tracks.get(i);
				JSONObject t = new JSONObject();
				t.put("uri", item.uri);
				t.put("title", item.title);
				t.put("description", item.description);
				t.put("type", item.type);
				t.put("album", item.album);
				t.put("artist", item.artist);
				t.put("genre", item.genre);
				tracks.put(t);
			}
			o.put("tracks", tracks);
			o.put("shuffleOrder", new JSONArray(p.shuffleOrder != null ? p.shuffleOrder : new ArrayList<Integer>()));
			return o;
		}

		private static Playlist fromJson(JSONObject o) throws JSONException {
			Playlist p = new Playlist();
			p.playlistId = str(o, "playlistId");
			p.title = str(o, "title");
			p.folder = o.optString("folder", "");
			p.name = str(o, "name");
			p.author = str(o, "author");
			p.description = str(o, "description");
			p.genre = str(o, "genre");
			if (!o.isNull("loadMode"))
				p.loadMode = LoadMode.valueOf(o.getString("loadMode"));
			if (!o.isNull("source"))
				p.source = PlaylistBuilder.BuilderSource.valueOf(o.getString("source"));
			if (!o.isNull("playMode"))
				p.playMode = PlayMode.valueOf(o.getString("playMode"));
			if (!o.isNull("repeatMode"))
				p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
			if (!o.isNull("defaultRepeatMode"))
				p.defaultRepeatMode = RepeatMode.valueOf(o.getString("defaultRepeatMode"));
			JSONArray tracks = o.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); ++i) {
				JSONObject t = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(t.getString("uri"), str(t, "title"), str(t, "description"), str(t, "type"));
				item.album = str(t, "album");
				item.artist = str(t, "artist");
				item.genre = str(t, "genre");
				p.tracks.add(item);
			}
			p.startIndex = o.optInt("startIndex", -1);
			p.setIndex(o.optInt("currentIndex", -1));
			JSONArray order = o.optJSONArray("shuffleOrder");
			for (int i = 0; order != null && i < order.length(); ++i)
				p.shuffleOrder.add(order.getInt(i));
			// Not a permutation of the track indices: make a fresh one.
			if (p.shuffleOrder.size() != p.size() || !p.shuffleOrder.containsAll(p.indices()))
				p.shuffle();
			return p;
		}

		private static String str(JSONObject o, String key) throws JSONException {
			return o.isNull(key) ? null : o.getString(key);
		}
	}
}

package com.mivorio.tiyarty09.dev786971.app893457;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset (relative to the playlist folder), a local file or a
 * remote URL.
 */
public class AudioItem implements Parcelable {

	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String genre;
	/** MIME type of the track, e.g. audio/x-wav. **/
	public String type;
	public final StreamInfo streamInfo;

	/** What is known about the stream behind the uri. **/
	public static class StreamInfo {
		private final boolean liveStream;

		StreamInfo(boolean liveStream) {
			this.liveStream = liveStream;
		}

		/** A live stream is a remote uri whose path names no file (a server mount point). **/
		public boolean isLiveStream() {
			return liveStream;
		}
	}

	public AudioItem(String uri, String title, String description, String type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		this.streamInfo = new StreamInfo(isRemote() && !lastSegment(uri).contains("."));
	}

	private AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		type = in.readString();
		album = in.readString();
		artist = in.readString();
		genre = in.readString();
		streamInfo = new StreamInfo(in.readInt() != 0);
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", "");
	}

	public boolean isRemote() {
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	/** True for a path into the app's assets: neither remote nor an absolute path or file: uri. **/
	public boolean isAsset() {
		return !TextUtils.isEmpty(uri) && !isRemote() && !uri.startsWith("/") && !uri.regionMatches(true, 0, "file:", 0, 5);
	}

	/**
	 * The asset path of this track: asset tracks live under the playlist folder when one is set,
	 * so folder "music" and uri "a.mp3" give "music/a.mp3".
	 */
	public String assetPath(String folder) {
		return TextUtils.isEmpty(folder) ? uri : folder + "/" + uri;
	}

	/** A remote track; callers that download also check that it is no live stream. **/
	public boolean isDownloadable() {
		return isRemote();
	}

	/** Trimmed uri with a file:// scheme dropped, "" for null; compare the results ignoring case. **/
	public static String normalizeUri(String uri) {
		if (uri == null)
			return "";
		String result = uri.trim();
		if (result.regionMatches(true, 0, "file://", 0, 7))
			result = result.substring(7);
		return result;
	}

	/** Whether both items name the same track (same normalized uri). **/
	public static boolean sameTrack(AudioItem a, AudioItem b) {
		if (a == null || b == null)
			return false;
		String uri = normalizeUri(a.uri);
		return uri.length() > 0 && uri.equalsIgnoreCase(normalizeUri(b.uri));
	}

	private static String lastSegment(String uri) {
		String path = uri.replaceFirst("^[a-zA-Z]+://[^/]*", "");
		int query = path.indexOf('?');
		if (query >= 0)
			path = path.substring(0, query);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
				&& TextUtils.equals(description, other.description) && TextUtils.equals(type, other.type)
				&& TextUtils.equals(album, other.album) && TextUtils.equals(artist, other.artist)
				&& TextUtils.equals(genre, other.genre);
	}

	@Override
	public int hashCode() {
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(genre);
		dest.writeInt(streamInfo.isLiveStream() ? 1 : 0);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

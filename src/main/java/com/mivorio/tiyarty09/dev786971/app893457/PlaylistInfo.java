package com.mivorio.tiyarty09.dev786971.app893457;

/**
 * A live stream's status as its SHOUTcast server reports it in {@code 7.html}:
 * {@code current,status,peak,max,unique,bitrate,song title}.
 */
public class PlaylistInfo {

	private static final PlaylistInfo EMPTY = new PlaylistInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero while the server has a source, that is, the stream is online. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbps. */
	public final int bitrate;
	private final String description;

	PlaylistInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String description) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.description = description;
	}

	/**
	 * The song title now playing, never null.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * The one shared "no info" instance: callers compare with ==.
	 */
	public static PlaylistInfo empty() {
		return EMPTY;
	}
}

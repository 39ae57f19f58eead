package com.mivorio.tiyarty09.dev786971.app893457;

/**
 * A track's artist, album and year tags.
 */
class SaveResult {
	String artist;
	String album;
	String year;
}

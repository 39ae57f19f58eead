package com.mivorio.tiyarty09.dev786971.app893457;

/**
 * Receives a track's tags; a null result means none.
 */
interface PlaylistCallback {
	void onResult(SaveResult result);
}

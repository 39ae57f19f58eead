package com.mivorio.tiyarty09.dev786971.app893457;

/**
 * Step or outcome of the playlist manager's last request, persisted by the manager.
 */
public enum PlaylistManagerStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	SAVED,
	EXPANDED,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	ERROR_SAVING,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}

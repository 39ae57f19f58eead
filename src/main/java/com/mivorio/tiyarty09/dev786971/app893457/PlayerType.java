package com.mivorio.tiyarty09.dev786971.app893457;

/**
 * How the audio service plays a track: STREAM plays it from its source.
 */
public enum PlayerType {
	STREAM
}

package com.mivorio.tiyarty09.dev786971.app893457;

/**
 * A request to stop work running on another thread.
 */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}

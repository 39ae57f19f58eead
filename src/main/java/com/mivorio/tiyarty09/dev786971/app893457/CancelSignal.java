package com.mivorio.tiyarty09.dev786971.app893457;

/**
 * A Cancelable that one thread trips and another polls.
 */
public class CancelSignal implements Cancelable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}

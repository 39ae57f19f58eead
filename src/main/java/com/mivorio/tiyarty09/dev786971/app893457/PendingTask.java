package com.mivorio.tiyarty09.dev786971.app893457;

/**
 * Work waiting for the cache service connection. The screen only holds one and drops it when the
 * connection is lost.
 */
final class PendingTask {
}

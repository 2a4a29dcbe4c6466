package com.soldanor.mpn;

/**
 * What a retry task works on: the command queue and the registry its commands apply to.
 */
class QueueProcessor {

    final CommandQueue queue;
    final Object request;

    QueueProcessor(CommandQueue queue, Object request) {
        this.queue = queue;
        this.request = request;
    }
}

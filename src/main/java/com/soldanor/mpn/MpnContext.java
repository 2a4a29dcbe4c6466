package com.soldanor.mpn;

/**
 * What a clear task works with: the module and the size of its batches.
 */
class MpnContext {

    final MpnManager application;
    final Object settings;

    MpnContext(MpnManager application, Object settings) {
        this.application = application;
        this.settings = settings;
    }
}

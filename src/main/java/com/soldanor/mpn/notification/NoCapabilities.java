/*
 * Reports every session capability as off. Security, compression and buffering each return false,
 * whatever service is held.
 */
package com.soldanor.mpn.notification;

import com.soldanor.core.session.SessionCapabilities;

/**
 * Session level capabilities, all of them disabled.
 */
class NoCapabilities implements SessionCapabilities {

    final MpnService service;

    NoCapabilities(MpnService service) {
        this.service = service;
    }

    public boolean isSecure() {
        return false;
    }

    public boolean isCompressed() {
        return false;
    }

    public boolean isBuffered() {
        return false;
    }
}

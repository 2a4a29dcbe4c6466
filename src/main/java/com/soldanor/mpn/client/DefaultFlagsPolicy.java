/*
 * Supplies session flags that report disabled, not mandatory and inactive, whatever the stored
 * MpnService is, since none of the three methods reads it.
 */
package com.soldanor.mpn.client;

import com.soldanor.mpn.notification.MpnService;
import com.soldanor.push.session.SessionFlags;

class DefaultFlagsPolicy implements SessionFlags {

    final MpnService owner;

    DefaultFlagsPolicy(MpnService owner) {
        this.owner = owner;
    }

    public boolean isEnabled() {
        return false;
    }

    public boolean isMandatory() {
        return false;
    }

    public boolean isActive() {
        return false;
    }

}

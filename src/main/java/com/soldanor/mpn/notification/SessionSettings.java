package com.soldanor.mpn.notification;

import com.soldanor.core.session.SessionOptions;

/**
 * The options of the MPN service's internal session: the module's settings.
 */
class SessionSettings extends SessionOptions {

    SessionSettings(Object settings) {
        super(settings);
    }
}

/*
 * Logs to the mpn.session logger when the MPN service's internal session opens and closes, naming
 * it by the session id held in the stream setup.
 */
package com.soldanor.mpn.client;

import com.soldanor.init.Logger;
import com.soldanor.push.session.SessionCallback;
import com.soldanor.push.stream.StreamSetup;

/**
 * Logs the opening and closing of the MPN service's internal session.
 */
class SessionListener implements SessionCallback {

    private static final Logger log = Logger.getLogger("mpn.session");

    final SessionHandler handler;
    final StreamSetup setup;

    SessionListener(SessionHandler handler, StreamSetup setup) {
        this.handler = handler;
        this.setup = setup;
    }

    @Override
    public void onOpen() {
        // The id is read at each call, so the log shows whatever the setup holds then.
        log.info("Internal session " + setup.sessionId + " open");
    }

    @Override
    public void onClose() {
        log.info("Internal session " + setup.sessionId + " closed");
    }
}

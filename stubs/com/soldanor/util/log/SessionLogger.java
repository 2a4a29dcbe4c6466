/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the logger of one client session.
 */
package com.soldanor.util.log;

import com.soldanor.api.Session;
import com.soldanor.init.Logger;

public class SessionLogger {

    private final Logger logger;

    public SessionLogger(Session session) {
        this.logger = Logger.getLogger("session." + (session == null ? "" : session.getId()));
    }

    public void warn(String message, Throwable error) {
        logger.warn(message, error);
    }
}

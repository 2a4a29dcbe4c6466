/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a client request refused with a message.
 */
package com.soldanor.errors;

import com.soldanor.api.Session;

public class RequestException extends Exception {

    private final transient Session session;

    public RequestException(String message, Session session) {
        super(message);
        this.session = session;
    }

    public Session getSession() {
        return session;
    }
}

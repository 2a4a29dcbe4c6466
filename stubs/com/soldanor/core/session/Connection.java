/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the description of the connection a session is opened on.
 */
package com.soldanor.core.session;

import java.net.InetAddress;

import com.soldanor.protocol.Protocol;

public interface Connection {

    Protocol getProtocol();

    InetAddress getAddress();

    int getPort();

    SessionOptions createSession();
}

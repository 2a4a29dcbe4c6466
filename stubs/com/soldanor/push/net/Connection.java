/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the network end of a session.
 */
package com.soldanor.push.net;

import java.net.InetAddress;

public class Connection {

    public final InetAddress address;
    public final int port;

    public Connection(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }
}

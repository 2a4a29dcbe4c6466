/*
 * Supplies fixed connection settings for sessions the push service opens for itself. The protocol
 * is looked up from a name built once when the class loads. The address is the service's shared
 * local address. Port, keep-alive and retries are all off, and createSession wraps the held
 * service's settings.
 */
package com.soldanor.mpn.notification;

import com.soldanor.core.session.Connection;
import com.soldanor.core.session.SessionOptions;
import com.soldanor.protocol.Protocol;

import java.net.InetAddress;

/**
 * Client-server connection settings.
 */
class ConnectionInfo implements Connection {

    private static final String protocolName;
    static {
        char[] buf = "".toCharArray();
        int bound = buf.length;
        int pos = 0;
        int xorKey = 19;
        boolean check = bound != 1;
        // Each round either runs the bounds test, which stores the interned result and stops, or
        // rewrites one character by XORing it with xorKey combined with a key picked by position
        // modulo 7. The starting value of check lets a one-character buffer skip the first bounds
        // test.
        while (true) {
            if (!check) {
                int key;
                switch (pos % 7) {
                    case 0:
                        key = 125;
                        break;
                    case 1:
                        key = 98;
                        break;
                    case 2:
                        key = 48;
                        break;
                    case 3:
                        key = 20;
                        break;
                    case 4:
                        key = 12;
                        break;
                    case 5:
                        key = 116;
                        break;
                    default:
                        key = 46;
                        break;
                }
                buf[pos] = (char) (buf[pos] ^ (xorKey ^ key));
                pos++;
                check = true;
                continue;
            }
            if (bound <= pos) {
                protocolName = new String(buf).intern();
                break;
            }
            check = false;
        }
    }

    final MpnService service;

    ConnectionInfo(MpnService service) {
        this.service = service;
    }

    public Protocol getProtocol() {
        return Protocol.forName(protocolName);
    }

    public InetAddress getAddress() {
        return MpnService.localAddress;
    }

    public int getPort() {
        return 0;
    }

    public boolean isKeepAlive() {
        return false;
    }

    public int getMaxRetries() {
        return 0;
    }

    /**
     * The settings are read from the service at call time, so each call returns a new
     * SessionSettings.
     */
    public SessionOptions createSession() {
        return new SessionSettings(MpnService.settings(service));
    }
}

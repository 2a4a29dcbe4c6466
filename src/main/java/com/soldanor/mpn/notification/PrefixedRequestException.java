/*
 * A request exception whose message is always the class's fixed prefix followed by the caller's
 * text, attached to the given session. The prefix is computed and interned once when the class
 * loads, using a character-by-character XOR pass.
 */
package com.soldanor.mpn.notification;

import com.soldanor.api.Session;
import com.soldanor.errors.RequestException;

public class PrefixedRequestException extends RequestException {

    
    private static final String messagePrefix;
    static {
        char[] buf = "".toCharArray();
        int bound = buf.length;
        int pos = 0;
        int xorKey = 49;
        boolean check = bound != 1;
        // Each round either checks whether every character has been processed, storing the result
        // and stopping, or transforms the current character using xorKey and the key for its
        // position modulo 7.
        while (true) {
            if (!check) {
                int key;
                switch (pos % 7) {
                    case 0:
                        key = 76;
                        break;
                    case 1:
                        key = 36;
                        break;
                    case 2:
                        key = 109;
                        break;
                    case 3:
                        key = 6;
                        break;
                    case 4:
                        key = 62;
                        break;
                    case 5:
                        key = 40;
                        break;
                    default:
                        key = 107;
                        break;
                }
                buf[pos] = (char) (buf[pos] ^ (xorKey ^ key));
                pos++;
                check = true;
                continue;
            }
            if (bound <= pos) {
                messagePrefix = new String(buf).intern();
                break;
            }
            check = false;
        }
    }

    public PrefixedRequestException(String message, Session session) {
        // String concatenation turns a null message into the text null instead of failing.
        super(messagePrefix + message,session);
    }
    


}

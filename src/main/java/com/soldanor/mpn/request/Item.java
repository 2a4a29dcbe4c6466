package com.soldanor.mpn.request;

import com.soldanor.mpn.MpnStatusEvent;

/**
 * An event that a request raised, told to the metadata provider once the request is committed.
 */
public class Item {

    public final MpnStatusEvent kind;
    public final String key;
    public final String subKey;

    Item(MpnStatusEvent kind, String key, String subKey) {
        this.kind = kind;
        this.key = key;
        this.subKey = subKey;
    }

    public MpnStatusEvent getKind() {
        return kind;
    }
}

package com.soldanor.mpn.status_adapters;

import com.soldanor.init.Logger;
import com.soldanor.interfaces.metadata.ItemsException;
import com.soldanor.interfaces.metadata.SchemaException;
import com.soldanor.metadata.provider.MetadataProvider;
import com.soldanor.metadata.provider.MetadataProviderException;
import com.soldanor.mpn.MpnStatusEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * The server's metadata provider, as the MPN module installs it: it answers as the wrapped one
 * and keeps the keys of the devices it is told of. A device key is kept 60 seconds unless a
 * subscription registers under it; it goes when its last subscription does.
 */
public class MpnMetadataProviderWrapper extends MetadataProvider {

    private static final Logger log = Logger.getLogger("mpn.metadata");

    private final MetadataProvider provider;
    private final Timer timer = new Timer("mpn-keys", true);
    private final Map<String, TimedKeyEntry> subKeyEntries = new HashMap<>();
    private final Map<String, TimedKeyEntry> keyEntries = new HashMap<>();

    public MpnMetadataProviderWrapper(MetadataProvider provider) {
        this.provider = provider;
    }

    static Timer getTimer(MpnMetadataProviderWrapper wrapper) {
        return wrapper.timer;
    }

    static Map<String, TimedKeyEntry> getSubKeyEntries(MpnMetadataProviderWrapper wrapper) {
        return wrapper.subKeyEntries;
    }

    static Map<String, TimedKeyEntry> getKeyEntries(MpnMetadataProviderWrapper wrapper) {
        return wrapper.keyEntries;
    }

    @Override
    public String[] resolveFieldNames(String user, String adapterSet, String group, String schema, String fieldName)
            throws MetadataProviderException, ItemsException, SchemaException {
        return provider.resolveFieldNames(user, adapterSet, group, schema, fieldName);
    }

    /** Takes an event of a device (key) or of one of its subscriptions (subKey). */
    public void onEvent(MpnStatusEvent event, String key, String subKey) {
        switch (RegistrationOrdinalMap.registrationOrdinals[event.ordinal()]) {
            case 1:
                synchronized (this) {
                    keyEntries.put(key, new TimedKeyEntry(this, key));
                }
                return;
            default:
                break;
        }
        TimedKeyEntry entry;
        switch (EventOrdinalMap.statusOrdinals[event.ordinal()]) {
            case 3:
            case 4:
                synchronized (this) {
                    entry = keyEntries.get(key);
                }
                if (entry != null) {
                    entry.register(subKey);
                }
                break;
            case 6:
                synchronized (this) {
                    entry = subKeyEntries.get(subKey);
                }
                if (entry != null) {
                    entry.unregister(subKey);
                }
                break;
            default:
                log.info(event + " " + key + (subKey == null ? "" : " " + subKey));
                break;
        }
    }

    public void close() {
        timer.cancel();
    }
}

/*
 * Tracks sub-keys registered under one key of an MpnMetadataProviderWrapper. The constructor
 * schedules an ExpiryTask for 60000 ms; register cancels it, and unregister drops the key once its
 * last sub-key leaves.
 */
package com.soldanor.mpn.status_adapters;

import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

class TimedKeyEntry {
    public TimedKeyEntry(MpnMetadataProviderWrapper wrapper, String key) {
        this.wrapper = wrapper;
        this.key = key;
        keys = new HashSet<>();
        expiryTask = new ExpiryTask(this, wrapper, key);
        MpnMetadataProviderWrapper.getTimer(wrapper).schedule(expiryTask, 60000L);
    }

    public void register(String subKey) {
        // Once cancelled before firing, the task does not run, so later removal of the key is left
        // to unregister.
        expiryTask.cancel();
        synchronized (this) {
            keys.add(subKey);
        }
        synchronized (wrapper) {
            MpnMetadataProviderWrapper.getSubKeyEntries(wrapper).put(subKey, this);
        }
    }

    
    public void unregister(String subKey) {
        int size;
        synchronized (this) {
            keys.remove(subKey);
            // Read under the entry lock so the check below uses the count left by this removal.
            size = keys.size();
        }
        synchronized (wrapper) {
            MpnMetadataProviderWrapper.getSubKeyEntries(wrapper).remove(subKey);
            if (size == 0) {
                MpnMetadataProviderWrapper.getKeyEntries(wrapper).remove(key);
            }
        }
    }

    // Gives the expiry task access to the registered sub-keys
    static Set<String> keysOf(TimedKeyEntry entry) {
        return entry.keys;
    }
    
    
    public final String key;
    final MpnMetadataProviderWrapper wrapper;
    public boolean active;
    private final Set<String> keys;
    private TimerTask expiryTask;

   
}

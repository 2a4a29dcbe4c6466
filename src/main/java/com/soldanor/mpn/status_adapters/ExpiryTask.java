/*
 * Timer task that, when it fires, removes its key from the wrapper's key map and each sub-key of
 * the owning TimedKeyEntry from the sub-key map.
 */
package com.soldanor.mpn.status_adapters;

import com.soldanor.init.BaseException;

import java.util.Iterator;
import java.util.TimerTask;

class ExpiryTask extends TimerTask {
     ExpiryTask(TimedKeyEntry owner, MpnMetadataProviderWrapper wrapper, String key) {
        this.owner = owner;
        this.wrapper = wrapper;
        this.key = key;
    }
    
    @Override
    public void run() {
      int guard = BaseException.guardValue();
      // Locks the wrapper, then the entry inside it, the same monitors TimedKeyEntry uses for
      // these maps and its key set.
      synchronized (owner.wrapper) {
          MpnMetadataProviderWrapper.getKeyEntries(owner.wrapper).remove(this.key);
          
          synchronized (owner) {
              Iterator<String> keyIter = TimedKeyEntry.keysOf(owner).iterator();
              while (keyIter.hasNext()) {
                  String subKey = keyIter.next();
                  MpnMetadataProviderWrapper.getSubKeyEntries(owner.wrapper).remove(subKey);
                  if (guard != 0) {
                      break;
                  }
              }
          }
  
      }
    
    }



    final TimedKeyEntry owner;
    final MpnMetadataProviderWrapper wrapper;
	final String key;
}

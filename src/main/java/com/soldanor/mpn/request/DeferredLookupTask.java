/*
 * Timer task that, when it fires, calls process(key) on the registry that Dispatcher.getRegistry
 * returns for the owning dispatcher.
 */
package com.soldanor.mpn.request;

import java.util.TimerTask;

class DeferredLookupTask extends TimerTask {

    final String key;
    final Dispatcher owner;

    DeferredLookupTask(Dispatcher owner, String key) {
        this.owner = owner;
        this.key = key;
    }

    /**
     * @see java.util.TimerTask#run()
     */
    @Override
    public void run() {
        Dispatcher.getRegistry(owner).process(key);
    }

}

/*
 * Timer task with the same run body as DeferredLookupTask: the owner's registry processes the key,
 * so only the class type tells them apart.
 */
package com.soldanor.mpn.request;

import java.util.TimerTask;

class DeferredUnlookupTask extends TimerTask {

    final String key;

    final Dispatcher owner;

    DeferredUnlookupTask(Dispatcher owner, String key) {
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

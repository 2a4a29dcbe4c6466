/*
 * Timer task that calls flush on its owning Session2 each time it fires.
 */
package com.soldanor.mpn.request;

import java.util.TimerTask;

class FlushTask extends TimerTask {

    final Session2 owner;

    FlushTask(Session2 owner) {
        this.owner = owner;
    }

    /**
     * @see java.util.TimerTask#run()
     */
    @Override
    public void run() {
        owner.flush();
    }

}

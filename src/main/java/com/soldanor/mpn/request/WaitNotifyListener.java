/*
 * Listener that turns each of its seven request callbacks into one notify on a shared lock, waking
 * a thread that waits on it. It ignores the request and event arguments and records nothing, so a
 * woken waiter has to learn what happened elsewhere; owner is stored but never read here.
 */
package com.soldanor.mpn.request;

import com.soldanor.requests.RequestListener;
import com.soldanor.requests.RequestOutcome;
import com.soldanor.requests.SubscriptionData;
import com.soldanor.requests.SubscriptionException;
import com.soldanor.requests.SubscriptionFailureException;
import com.soldanor.requests.SubscriptionRequest;

class WaitNotifyListener implements RequestListener {

    final Session2 owner;

    final Object lock;

    WaitNotifyListener(Session2 owner, Object lock) {
        this.owner = owner;
        this.lock = lock;
    }

    @Override
    public void onData(SubscriptionRequest request, SubscriptionData data) {
        // Calling notify requires holding the lock's monitor; notify wakes at most one waiter, and
        // a notify sent before anyone waits is not kept.
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void onFailure(SubscriptionRequest request, SubscriptionFailureException exc) {
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void onOutcome(SubscriptionRequest request, RequestOutcome status) {
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void onException(SubscriptionRequest request, SubscriptionException exc) {
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void onMessage(SubscriptionRequest request, String nick) {
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void onError(SubscriptionRequest request, Throwable exc) {
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void onComplete(SubscriptionRequest request) {
        synchronized (lock) {
            lock.notify();
        }
    }

}

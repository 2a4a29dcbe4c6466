package com.soldanor.mpn.request;

/**
 * The states of a request, from creation to its outcome.
 */
public enum RequestState {
    Created,
    Submitted,
    Completed,
    FailedForControlExc,
    FailedForRequestExc,
    FailedForInternalExc,
    FailedForDisposal,
    Aborted,
    TimedOut
}

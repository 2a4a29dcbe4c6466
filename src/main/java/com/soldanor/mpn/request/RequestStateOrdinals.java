/*
 * Maps each RequestState ordinal to a fixed case number in the order written: Created 1, Submitted
 * 2, Completed 3, the four failure states 4 to 7, Aborted 8 and TimedOut 9.
 */
package com.soldanor.mpn.request;

class RequestStateOrdinals {
    /**
     * Length equals the number of RequestState constants; any constant not assigned below reads as
     * 0.
     */
    static final int[] stateOrdinals = new int[RequestState.values().length];
    static {
        try {
            stateOrdinals[RequestState.Created.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
        try {
            stateOrdinals[RequestState.Submitted.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
        try {
            stateOrdinals[RequestState.Completed.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
        // Each failure cause gets its own number, from control at 4 to disposal at 7, so a switch
        // can handle each cause separately.
        try {
            stateOrdinals[RequestState.FailedForControlExc.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
        try {
            stateOrdinals[RequestState.FailedForRequestExc.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
        try {
            stateOrdinals[RequestState.FailedForInternalExc.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
        // As with every entry, if this constant is missing at run time the error is swallowed and
        // its slot stays 0.
        try {
            stateOrdinals[RequestState.FailedForDisposal.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
        try {
            stateOrdinals[RequestState.Aborted.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
        try {
            stateOrdinals[RequestState.TimedOut.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
    }
}

package com.soldanor.interfaces;

/**
 * The result of an activation or modification: the subscription, whether it changed, and whether
 * it changed as a whole.
 */
public class UpdateResult implements RequestResult {

    public final boolean changed;
    public final boolean complete;
    public final String value;

    public UpdateResult(boolean changed, boolean complete, String value) {
        this.changed = changed;
        this.complete = complete;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}

package com.soldanor.interfaces;

import java.util.List;

/**
 * The result of a request on a list of subscriptions: their identifiers.
 */
public class ItemListResult implements RequestResult {

    public final List<String> items;

    public ItemListResult(List<String> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return String.join(" ", items);
    }
}

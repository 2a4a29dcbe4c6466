/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * one item of a table.
 */
package com.soldanor.session.tables;

public class ItemInfo {

    public final String name;

    public ItemInfo(String name) {
        this.name = name;
    }

    public ItemInfo getItem() {
        return this;
    }
}

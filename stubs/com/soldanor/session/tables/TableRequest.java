/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a client's request for a table.
 */
package com.soldanor.session.tables;

public class TableRequest {

    private final TableInfo info;

    public TableRequest(TableInfo info) {
        this.info = info;
    }

    public TableInfo getTableInfo() {
        return info;
    }
}

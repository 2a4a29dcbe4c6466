/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the item tables that a client request names.
 */
package com.soldanor.protocol;

import java.util.Iterator;
import java.util.List;

import com.soldanor.session.tables.TableRequest;

public class TableList {

    private final List<TableRequest> tables;

    public TableList(List<TableRequest> tables) {
        this.tables = tables;
    }

    public Iterator<?> getTables() {
        return tables.iterator();
    }
}

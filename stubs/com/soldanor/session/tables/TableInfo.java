/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a table of a client request: item group, items, schema and fields.
 */
package com.soldanor.session.tables;

public class TableInfo {

    /** A schema as the client wrote it. */
    public static class Expression {
        public final String expression;

        public Expression(String expression) {
            this.expression = expression;
        }
    }

    private final String dataAdapter;
    private final String group;
    private final ItemInfo[] items;
    private final String schema;
    private final String[] fields;

    public TableInfo(String dataAdapter, String group, ItemInfo[] items, String schema, String[] fields) {
        this.dataAdapter = dataAdapter;
        this.group = group;
        this.items = items;
        this.schema = schema;
        this.fields = fields;
    }

    public String getDataAdapter() {
        return dataAdapter;
    }

    public String getGroup() {
        return group;
    }

    public ItemInfo[] getItems() {
        return items;
    }

    public String getSchema() {
        return schema;
    }

    public String[] getFields() {
        return fields;
    }

    public Expression getSchemaExpression() {
        return new Expression(schema);
    }

    /** MPN tables never ask for a snapshot. */
    public Integer getSnapshotLength() {
        return null;
    }

    public boolean isSnapshotRequested() {
        return false;
    }
}

package com.soldanor.mpn.format;

/**
 * A reference to a field in a template: ${name} names the field, ${n} gives its position, from 1.
 */
public class Placeholder {

    public enum Kind {
        FIELD_NAME,
        FIELD_ORDINAL
    }

    public final Kind kind;
    public final int index;
    public final String fieldName;
    final int start;
    final int end;

    Placeholder(String reference, int start, int end) {
        this.start = start;
        this.end = end;
        if (reference.matches("[0-9]{1,9}")) {
            kind = Kind.FIELD_ORDINAL;
            index = Integer.parseInt(reference);
            fieldName = null;
        } else {
            kind = Kind.FIELD_NAME;
            index = 0;
            fieldName = reference;
        }
    }
}

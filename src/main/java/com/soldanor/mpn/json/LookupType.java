package com.soldanor.mpn.json;

/**
 * How a template refers to a field: by name or by position.
 */
public enum LookupType {
    Named,
    Indexed
}

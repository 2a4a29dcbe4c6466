/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the metadata provider. It resolves a field name against the
 * schema, a space-separated list of field names.
 */
package com.soldanor.metadata.provider;

import com.soldanor.interfaces.metadata.ItemsException;
import com.soldanor.interfaces.metadata.SchemaException;

public class MetadataProvider {

    public String[] resolveFieldNames(String user, String adapterSet, String group, String schema, String fieldName)
            throws MetadataProviderException, ItemsException, SchemaException {
        if (group == null || group.trim().isEmpty()) {
            throw new ItemsException("No items");
        }
        if (schema == null || schema.trim().isEmpty()) {
            throw new SchemaException("No fields");
        }
        for (String field : schema.trim().split("\\s+")) {
            if (field.equals(fieldName)) {
                return new String[] { field };
            }
        }
        return new String[0];
    }
}

/*
 * Opens the MPN database from a configuration folder and tells, for a request value, the length of
 * the column that stores it, read from the Hibernate metadata of that database, so load must run
 * before getMaxLength.
 */
package com.soldanor.mpndb;

import com.soldanor.mpndb.types.SizeableProperty;

import java.io.File;

import org.hibernate.MappingException;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.Value;

/**
 * Loads the MPN database and tells the length limits that its mapping sets.
 */
public class MpndbConfig implements ConfigLoader {

    private MpnDatabase database;

    @Override
    public MpnDatabase load(File baseDir) throws MpnDbException {
        database = new MpnDatabase(baseDir);
        return database;
    }

    /**
     * The length of the column that holds the property; for FIELD, that of a field name.
     */
    public int getMaxLength(SizeableProperty property) throws MpnDbException {
        // The first entity, in binding order, that maps the property gives the length; ITEM_NAME
        // and GROUP_ID both name groupId and so share one length.
        for (PersistentClass entity : database.metadata.getEntityBindings()) {
            Property mapped;
            try {
                mapped = entity.getProperty(property.getPropertyName());
            } catch (MappingException e) {
                continue;
            }
            Value value = mapped.getValue();
            // A constant that the table maps to 1 is a collection property, and its length is that
            // of its element column.
            switch (SizeablePropertyOrdinalMap.propertyOrdinals[property.ordinal()]) {
                case 1:
                    value = ((Collection) value).getElement();
                    break;
                default:
                    break;
            }
            return ((Column) value.getColumnIterator().next()).getLength();
        }
        throw new MpnDbException("No column holds " + property.getPropertyName());
    }
}

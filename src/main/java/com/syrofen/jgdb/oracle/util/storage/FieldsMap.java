package com.syrofen.jgdb.oracle.util.storage;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The hash table class.
 * This class is using for save some information about objects
 */
public class FieldsMap {

    /**
     * Returned by the lookup getters when a name is absent, so callers must compare against it
     * rather than test for null.
     */
    private static final String m_eFieldNotFound = "Error: Fields not found";
    /**
     * Table of fields
     */
    private final Hashtable m_fields = new Hashtable();

    /**
     * insert field into container
     * @param name the name of the field
     * @param field value of the field
     */
    public final void setField(String name, final BeanField field) {
        // Replaces any field already stored under the same name.
        m_fields.put(name, field);
    }

    /**
     * get field from container
     * @param name the name of the field
     * @return value of the field
     */
    public final BeanField getField(String name) {
        return (BeanField)m_fields.get(name);
    }

    /**
     * return enumeration of keys.
     * @return enumeration of keys
     */
    public final Enumeration keys() {
        return m_fields.keys();
    }

    /**
     * Get discription of field.
     * @param field name of field into container
     */
    public final String getDiscription(String field) {
        final BeanField obj = getField(field);
        if (obj == null)
            return m_eFieldNotFound;

        return obj.discription();
    }

    /**
     * Get type of field.
     * @param field name of field into container
     */
    public final String getType(String field) {
        final BeanField obj = getField(field);
        if (obj == null)
            return m_eFieldNotFound;

        return obj.type();
    }

    /**
     * Get field.
     * @param field name of field into container
     */
    public final Object getValue(String field) {
        // On a missing name this returns the error string as the value.
        final BeanField obj = getField(field);
        if (obj == null)
            return m_eFieldNotFound;

        return obj.value();
    }


    /**
     * Set field.
     * @param field name of field into container
     */
    public final void setField(String field, Object value) {
        // Unknown names are ignored; this overload never creates a field.
        final BeanField obj = getField(field);
        if (obj != null) {
            obj.setValue(value);
        }
    }

}

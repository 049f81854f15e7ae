/*
 * Tree element carrying an object, ordered by the id stored as its param.
 */
package com.syrofen.jgdb.oracle.util.storage;

public class ItemIDElement extends TreeElement {

    /**
     * Object for keeping.
     */
    public final Object m_object;

    public ItemIDElement(Object vertex, long id)
    {
        m_param = id;
        m_object = vertex;

    }

}

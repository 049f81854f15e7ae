package com.syrofen.jgdb.api.pstorage;

/**
 *
 * This interface represents an API template for Priority storage.
 */
public interface PStorage {

    /**
     * Priority storage contract: items carry a double priority, and popMin takes the item with the
     * smallest one.
     */
    public void createFrom();
    public int size();
    public Object popMin();
    public void setPriority(Object object, double newPriority);
    public void addItem(Object object, double priority);
    public Object removeItem(double priority);

}

package com.syrofen.jgdb.oracle.util.storage;

import com.syrofen.jgdb.api.gdb.MeshItem;
import com.syrofen.jgdb.api.gdb.User;

import java.util.Vector;

/**
 * Stores mesh items in slots and records each item's 0-based slot as its user data under the given
 * user.
 */
public class ObjectManager {

    /**
     * array of Object.
     */
    private final Vector m_objects;

    /**
     * Integer list for free positions.
     */
    private final IntegerList m_positions;

    public ObjectManager()
    {
        m_objects = new Vector();
        m_positions = new IntegerList();
    }

    /**
     * Add object into array.
     * @param item object for appending
     * @param user current user
     */
    public final void addObject(final MeshItem item, final User user)
    {
        // A freed slot is reused before appending.
        final int p = m_positions.pop();
        if (p == IntegerList.IntegerList_EVALUE) {
            m_objects.add(item);
            final int index = m_objects.size() - 1;
            item.setUserData(user, new Integer(index));
        } else {
            m_objects.setElementAt(item, p);
            item.setUserData(user, new Integer(p));
        }
    }

    /**
     * Remove object from array.
     * @param item object for removing
     * @param user current user
     */
    public final void removeObject(final MeshItem item, final User user)
    {
        // The item must have been added with the same user; an item holding no slot is ignored.
        final Integer vOb = (Integer)item.userData(user);
        if (vOb == null) {
            return;
        }
        final int index = vOb.intValue();
        m_objects.setElementAt(null, index);
        item.setUserData(user, null);
        m_positions.push(index);
    }

    /**
     * Get object from array by id.
     * @param id id of object
     * @return Object corresponent this id
     */
    public final Object get(int id)
    {

        // Ids are 1-based: id 1 is slot 0.
        return m_objects.elementAt(id - 1);

    }

    /**
     * Get object id from array by id.
     * @param item object for getting id
     * @param user current user
     * @return id of object
     */
    public final int get(final MeshItem item, final User user)
    {
        final Integer Int = (Integer)item.userData(user);
        if (Int == null) {
            return -1;
        }
        // Slot + 1, so an item with no slot gives -1 and a valid one gives at least 1.
        return Int.intValue() + 1;
    }

}

/*
 * Holds one user's data keyed by mesh item, and registers itself with the item through addUser
 * when put finds no earlier value for that key.
 */
package com.syrofen.jgdb.oracle.gdb;

import com.syrofen.jgdb.api.gdb.User;

import java.util.HashMap;

public class RUser implements User {

    private final HashMap m_userData = new HashMap();

    protected RUser() {
    }

    protected void setUserData(RMeshItem key, Object data) {
        if (m_userData.put(key, data) == null) {
            key.addUser(this);
        }
    }

    protected Object userData(RMeshItem key) {
        return m_userData.get(key);
    }

    protected void deleteUserData(RMeshItem key) {
        m_userData.remove(key);
        key.removeUser(this);
    }

    /**
     * Unlike deleteUserData, this does not call removeUser on the item.
     */
    protected void deleteUserDataMy(RMeshItem key) {
        m_userData.remove(key);
    }

    protected void clearUserData() {
        m_userData.clear();
    }
}

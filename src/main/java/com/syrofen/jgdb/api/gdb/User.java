/*
 * Empty marker type; Mesh.registerUser returns one and MeshItem uses it as the key for user data.
 */
package com.syrofen.jgdb.api.gdb;

public interface User{
    
}

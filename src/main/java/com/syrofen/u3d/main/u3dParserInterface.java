/*
 * Contract for parsing a U3D input stream into traverser callbacks.
 */
package com.syrofen.u3d.main;

import java.io.InputStream;

public interface u3dParserInterface {
    public void parseU3D(InputStream buffer, u3dTraverse traverse) throws Exception;
    
}

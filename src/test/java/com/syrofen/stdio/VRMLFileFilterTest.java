/*
 * Checks both accept overloads of VRMLFileFilter. By name, .wrl and .wrz pass in any letter case,
 * while other extensions and a bare "wrl" fail. By File, a directory passes and a .txt path does
 * not.
 */
package com.syrofen.stdio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrofen.stdio.utils.VRMLFileFilter;

import java.io.File;

import org.junit.Test;

public class VRMLFileFilterTest {

    @Test
    public void acceptsVrmlNamesAndFoldersOnly() {
        VRMLFileFilter filter = new VRMLFileFilter();
        File dir = new File(System.getProperty("java.io.tmpdir"));
        assertTrue(filter.accept(dir, "model.wrl"));
        assertTrue(filter.accept(dir, "MODEL.WRZ"));
        assertFalse(filter.accept(dir, "model.u3d"));
        assertFalse(filter.accept(dir, "wrl"));
        assertTrue(filter.accept(dir));
        assertFalse(filter.accept(new File(dir, "notes.txt")));
    }
}

/*
 * Builds an 8 x 8 grid mesh and runs the PriorityOptimizer bean on it with a Protocol unit
 * attached. It checks that the triangle count drops below half. It then sets the protocol's move
 * field to the size it recorded, which must bring back all 128 triangles. Setting move to the
 * recorded position must give the optimized count again. Size and position are read only after
 * run, since the optimization fills them.
 */
package com.syrofen.jgdb.oracle.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrofen.jgdb.api.gdb.Database;
import com.syrofen.jgdb.api.gdb.DatabaseBean;
import com.syrofen.jgdb.api.gdb.DatabaseUnit;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.Vertex;

import org.junit.Test;

public class PriorityOptimizerTest {

    /** An n x n grid of unit squares in the z = 0 plane, two triangles a square. */
    static Mesh grid(Database db, int n) {
        Mesh mesh = db.newMesh();
        // (n+1)² vertices are made once and shared, so neighbouring squares share corners and the
        // grid is one connected surface.
        Vertex[][] v = new Vertex[n + 1][n + 1];
        for (int i = 0; i <= n; i++)
            for (int j = 0; j <= n; j++)
                v[i][j] = mesh.newVertex(db.newPoint(new double[] { i, j, 0 }));
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) {
                // Both triangles of square (i,j) share the diagonal v[i][j] to v[i+1][j+1]. Both
                // turn counter-clockwise in the xy plane.
                mesh.newTriangle(new Vertex[] { v[i][j], v[i + 1][j], v[i + 1][j + 1] });
                mesh.newTriangle(new Vertex[] { v[i][j], v[i + 1][j + 1], v[i][j + 1] });
            }
        return mesh;
    }

    @Test
    public void optimizerLowersTriangleCountAndProtocolRestoresIt() {
        Database db = Database.create("oracle");
        Mesh mesh = grid(db, 8);
        int before = mesh.triangleCount();
        // An n x n grid holds 2·n² triangles: 2·64 = 128 for n = 8.
        assertEquals(128, before);

        DatabaseBean bean = DatabaseBean.createBean("oracle.optimizer", "PriorityOptimizer");
        DatabaseUnit priority = DatabaseUnit.createUnit("oracle.optimizer.priority", "BederovPriority2");
        DatabaseUnit protocol = DatabaseUnit.createUnit("oracle.Beans", "Protocol");
        bean.setField("protocol", protocol);
        bean.setField("priority", priority);
        bean.setField("ratio", Double.valueOf(1.0));
        bean.setField("quality", Boolean.TRUE);
        bean.run(new Mesh[] { mesh });

        int after = mesh.triangleCount();
        // Integer division gives before / 2 = 64, so at most 63 triangles may remain.
        assertTrue("optimized to " + after, after < before / 2);
        int size = ((Integer) protocol.getField("size")).intValue();
        Integer position = (Integer) protocol.getField("position");
        assertTrue(size > 0);

        // Moving to size must restore the original 128 triangles, and moving back to position must
        // reproduce the optimized count.
        protocol.setField("move", Integer.valueOf(size));
        assertEquals(before, mesh.triangleCount());
        protocol.setField("move", position);
        assertEquals(after, mesh.triangleCount());
    }
}

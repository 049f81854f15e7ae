/*
 * Wraps a position vector and counts how many vertices refer to it through addMe and removeMe. The
 * point reports itself as garbage whenever that count is zero.
 */
package com.syrofen.jgdb.oracle.gdb;

import com.syrofen.jgdb.api.gdb.Database;
import com.syrofen.jgdb.api.gdb.Point;
import com.syrofen.jgdb.api.gdb.Vec;

public class RPoint implements Point
{
  public final Database database()
  {
    return null;
  }

  public final void deleteThis()
  {
  }

  public final boolean isGarbage()
  {
    return m_ref == 0;
  }

  public final Vec position()
  {
    return m_xyz;
  }

  protected final void addMe(RVertex vertex) {
    m_ref++;
  }

  protected final void removeMe(RVertex vertex) {
    m_ref--;

    deleteThis();
  }

  private int m_ref = 0;
  private final Vec m_xyz;

  public RPoint(RDatabase database, Vec xyz) {
    m_xyz = xyz;
  }

}

/*
 * Callback given to DatabaseBean.setProgressClient; notify takes a float progress value and
 * returns a boolean.
 */
package com.syrofen.jgdb.api.gdb;

public interface ProgressClient {

  public boolean notify(float progress);
}

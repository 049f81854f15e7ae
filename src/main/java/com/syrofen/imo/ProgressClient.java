package com.syrofen.imo;

/**
 * Progress client is used to receive conversion progress.
 */
public interface ProgressClient extends com.syrofen.jgdb.api.gdb.ProgressClient {
  /**
   * Called by converter when file writing or reading is started
   * @param isWriting true if writing, false when reading.
   */
  void activate(boolean isWriting);
  
  /**
   * Called by converter to report progress. Converter may send messages to explain
   * progress reason.
   * @param value progress value from 0 to 1
   * @param message progress message
   */
  boolean notify( float value, String message );
}

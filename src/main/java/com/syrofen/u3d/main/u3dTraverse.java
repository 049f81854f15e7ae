/*
 * Writes a scene as XML-like text: each callback prints one tag or element to the PrintWriter.
 * Callers must nest startBlock/finishBlock and startFieldGroup/finishFieldGroup so the tags
 * balance. Byte arrays are printed as hex and matrices as sixteen space-separated floats. The
 * no-argument constructor leaves output null, so that form works only through a subclass that
 * overrides every output method, as u3dScene does.
 */
package com.syrofen.u3d.main;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeMap;

public class u3dTraverse {
  private final PrintWriter output;

  public Map blockInfo;
  public Map textureLayers = new TreeMap();
  public int declarationDataSize = 11;
  public int continuationDataSize = 16;

  public u3dTraverse() {
    this.output = null;
    blockInfo = new TreeMap();
  }

  public u3dTraverse(OutputStream out) {
    output = new PrintWriter(out);
    blockInfo = new TreeMap();
  }

  public void startScene() {
    output.println("<u3dScene>");
  }

  public void finishScene() {
    output.println("</u3dScene>");
    output.flush();
  }

  public void startBlock(int iType, String type) {
    // Left-pads the uppercase hex to eight digits: 255 gives "000000FF", and -236 prints its full
    // two's-complement form "FFFFFF14".
    String hex = "00000000" + Integer.toHexString(iType).toUpperCase();
    output.println(
        "<block type=\""
            + type
            + "\" hex=\"0x"
            + hex.substring(hex.length() - 8)
            + "\">");
  }

  public void putField(String name, String value) {
    output.println("<field name=\"" + name + "\" value=\"" + value + "\"/>");
  }

  public void putField(String name, long value) {
    output.println("<field name=\"" + name + "\" value=\"" + value + "\"/>");
  }

  public void putField(String name, double value) {
    output.println("<field name=\"" + name + "\" value=\"" + value + "\"/>");
  }

  public void putField(String name, byte[] value) {
    output.print("<field name=\"" + name + "\" value=\"");
    for (int i = 0; i < value.length; i++) {
      // OR-ing in 0x100 forces three hex digits so that substring(1) keeps two: byte 10 gives
      // "10a", then "0a". Digits are lowercase.
      output.print(Integer.toHexString((value[i] & 0xFF) | 0x100).substring(1));
    }
    output.println("\"/>");
  }

  public void putVec(String name, float x, float y, float z) {
    output.println(
        "<field name=\""
            + name
            + "\" x=\""
            + x
            + "\" y=\""
            + y
            + "\" z=\""
            + z
            + "\" />");
  }

  public void putRGBA(String name, float r, float g, float b) {
    output.println(
        "<field name=\""
            + name
            + "\" r=\""
            + r
            + "\" g=\""
            + g
            + "\" b=\""
            + b
            + "\" />");
  }

  public void putRGBA(String name, float r, float g, float b, float a) {
    output.println(
        "<field name=\""
            + name
            + "\" r=\""
            + r
            + "\" g=\""
            + g
            + "\" b=\""
            + b
            + "\" a=\""
            + a
            + "\" />");
  }

  /**
   * Prints exactly the first 16 elements, so a shorter array throws.
   */
  public void putMatrix(String name, float[] matrix) {
    output.print("<" + name + ">");
    for (int i = 0; i < 16; i++) {
      output.print(matrix[i]);
      if (i < 15) {
        output.print(" ");
      }
    }
    output.println("</" + name + ">");
  }

  /**
   * Output is flushed only here and in finishScene, so the text of an unfinished block may stay
   * buffered.
   */
  public void finishBlock() {
    output.println("</block>");
    output.flush();
  }

  public void startFieldGroup(String name) {
    output.println("<" + name + ">");
  }

  public void finishFieldGroup(String name) {
    output.println("</" + name + ">");
  }
}

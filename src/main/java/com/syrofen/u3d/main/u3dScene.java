/*
 * Collects a parsed scene in memory instead of printing it. Every block becomes a TreeMap from
 * field name to a Vector of the values put under that name. finishBlock files each finished block
 * into a palette map chosen by its type name. Callers must call startScene first, then balanced
 * startBlock/finishBlock pairs with at most one open field group at a time; finishScene throws if
 * any block is still open. A stack of open blocks lets a finished nested block hand control back
 * to the block that encloses it.
 */
package com.syrofen.u3d.main;

import java.util.TreeMap;
import java.util.Vector;

/** A classe u3dScene é uma subclasse de u3dTraverse.
 *
 */
public class u3dScene extends u3dTraverse {
  /**
   * Holds the maps of Model Node and Group Node blocks in the order they finish.
   */
  public Vector modelPalette; // Vector de Tree Map's.
  /**
   * Keyed by name, so a later shader with the same name replaces an earlier one; the material and
   * declaration maps behave the same way.
   */
  public TreeMap shaderPalette; // TreeMap
  public TreeMap materialPalette; // TreeMap
  public TreeMap meshDeclarations;
  /**
   * Holds both base and progressive continuation blocks under one key space, so two continuations
   * with the same name keep only the later one.
   */
  public TreeMap baseMeshes;
  /**
   * Holds two entries per open block, its map followed by its type string, so the enclosing block
   * of the innermost one sits four entries from the end.
   */
  private Vector stack;
  /**
   * The map that put writes into; while a field group is open it is the group's map, not the
   * block's.
   */
  private TreeMap curBlock;
  private String curBlockType;
  private boolean fieldGroup;
  /**
   * The most recently finished Model or Group Node; a Shading Modifier attaches to it, and
   * finishing a Modifier Chain clears it.
   */
  private TreeMap lastModel;

  /** Inicializa as estruturas da cena.
   **/
  public void startScene() {
    modelPalette = new Vector();
    shaderPalette = new TreeMap();
    materialPalette = new TreeMap();
    meshDeclarations = new TreeMap();
    baseMeshes = new TreeMap();
    stack = new Vector();
    curBlock = null;
    fieldGroup = false;
    lastModel = null;
  }

  /** Método que verifica se o stack não está vázio. Se não estiver gera uma RunTimeException.
   ***/
  public void finishScene() {
    if (!stack.isEmpty()) {
      throw new RuntimeException(
          "finishScene: not all blocks finished");
    }
  }

  /**
   * fieldGroup is reset, so the new block starts outside any field group; iType is not stored.
   */
  public void startBlock(int iType, String type) {
    curBlock = new TreeMap();
    stack.add(curBlock);
    stack.add(type);
    fieldGroup = false;
    curBlockType = type;
  }

  public void putField(String name, String value) {
    put(name, value);
  }

  public void putField(String name, long value) {
    put(name, new Long(value));
  }

  public void putField(String name, double value) {
    put(name, new Double(value));
  }

  public void putField(String name, byte[] value) {
    put(name, value);
  }

  public void putVec(String name, float x, float y, float z) {
    put(name, new float[] {x, y, z});
  }

  public void putRGBA(String name, float r, float g, float b) {
    put(name, new float[] {r, g, b});
  }

  public void putRGBA(String name, float r, float g, float b, float a) {
    put(name, new float[] {r, g, b, a});
  }

  public void putMatrix(String name, float[] matrix) {
    put(name, matrix);
  }

  public void finishBlock() {
    int s = stack.size();
    if (s == 0) {
      throw new RuntimeException(
          "finishBlock: all blocks already finished");
    }

    // Only these seven types must carry a name field, and the first value put under "name" becomes
    // the palette key.
    if (curBlockType.equals("Model Node")
        || curBlockType.equals("Group Node")
        || curBlockType.equals("Lit Texture Shader")
        || curBlockType.equals("Material Resource")
        || curBlockType.equals("CLOD Mesh Declaration")
        || curBlockType.equals("CLOD Base Mesh Continuation")
        || curBlockType.equals(
            "CLOD Progressive Mesh Continuation")) {
      Vector vec = (Vector) curBlock.get("name");
      if (vec == null) {
        throw new RuntimeException(
            "finishBlock: block \""
                + curBlockType
                + "\" without name");
      }
      String name = (String) vec.get(0);
      if (curBlockType.equals("Model Node")
          || curBlockType.equals("Group Node")) {
        modelPalette.add(curBlock);
      }
      if (curBlockType.equals("Lit Texture Shader")) {
        shaderPalette.put(name, curBlock);
      }
      if (curBlockType.equals("Material Resource")) {
        materialPalette.put(name, curBlock);
      }
      if (curBlockType.equals("Model Node")
          || curBlockType.equals("Group Node")) {
        lastModel = curBlock;
      }
      if (curBlockType.equals("CLOD Mesh Declaration")) {
        meshDeclarations.put(name, curBlock);
      }
      if (curBlockType.equals("CLOD Base Mesh Continuation")
          || curBlockType.equals(
              "CLOD Progressive Mesh Continuation")) {
        baseMeshes.put(name, curBlock);
      }
    }

    // The modifier map is stored directly under "shadingModifier" rather than in a Vector like
    // other fields, so a second modifier for the same model replaces the first.
    if (curBlockType.equals("Shading Modifier")) {
      if (lastModel == null) {
        throw new RuntimeException(
            "finishBlock: ShadingModifier without a model defined");
      }
      lastModel.put("shadingModifier", curBlock);
    }

    if (curBlockType.equals("Modifier Chain")) {
      lastModel = null;
    }

    // Worked case: with two open blocks, s is 4. The stack drops to 2, and entries 0 and 1, the
    // outer map and its type, become current again.
    stack.setSize(s - 2);

    if (s == 2) {
      curBlock = null;
      curBlockType = "";
    } else {
      curBlock = (TreeMap) stack.get(s - 4);
      curBlockType = (String) stack.get(s - 3);
    }
  }

  /**
   * Only one level is allowed. The group's map is added as a value of the current block under
   * name, and later puts go into it until finishFieldGroup.
   */
  public void startFieldGroup(String name) {
    if (fieldGroup) {
      throw new RuntimeException(
          "startFieldGroup: already in a field group");
    }
    fieldGroup = true;
    TreeMap map = new TreeMap();
    put(name, map);
    curBlock = map;
  }

  public void finishFieldGroup(String name) {
    if (!fieldGroup) {
      throw new RuntimeException(
          "finishFieldGroup: not in a field group");
    }
    fieldGroup = false;
    // Restores the open block's map, which sits second from the end of the stack; name is not
    // checked.
    curBlock = (TreeMap) stack.get(stack.size() - 2);
  }

  /**
   * Every field is stored in a Vector, so repeated names keep all their values in put order.
   * Calling it with no block open throws.
   */
  private void put(String name, Object value) {
    if (curBlock == null) {
      throw new RuntimeException(
          "put(\""
              + name
              + "\",\""
              + value
              + "\"): no block available");
    }
    Vector vec = (Vector) curBlock.get(name);
    if (vec == null) {
      vec = new Vector();
      curBlock.put(name, vec);
    }
    vec.add(value);
  }
}

/*
 * Parses one block of a progressive byte stream per call. readBlock reads a three-value header
 * (type, data size, metadata size), pulls the fields that its type carries, then reads the
 * remaining data bytes and optional metadata and wraps them in a u3dProgressiveBlock. A running
 * count of unread block bytes is reduced after every field, so the data read at the end is exactly
 * what is left. A modifier-chain block calls readBlock again for each contained block and files
 * the results into the caller's maps. readParents and readMetadata read from the same shared
 * stream, so all calls must follow the block's byte order.
 */
package com.syrofen.u3d.main;

import com.syrofen.u3d.blocks.u3dProgressiveBlock;
import com.syrofen.u3d.memory.datatypes.U32;
import com.syrofen.u3d.memory.u3dByteStream;

import java.util.TreeMap;

public class u3dProgressiveReader {
  /**
   * Shared by every read; each helper advances it, so reads must happen in the order the bytes
   * appear in the block.
   */
  private final u3dByteStream m_stream;

  /**
   * Length of the fixed byte run that readTexFirstdata reads for type -173; it is subtracted from
   * the remaining count and copied to the front of that block's data.
   */
  private static final int textureFirstDataSize = 28;

  private static final int modChainFirstDataSz = 4;

  public u3dProgressiveReader(u3dByteStream stream) {
    m_stream = stream;
  }

  /**
   * Returns null when the first header value comes back null. hasObject is an out-flag. It is set
   * true only when a block is fully parsed and its metadata had no "type" item. childs, shaders
   * and declarations are filled only inside a modifier chain and are keyed by block name, so a
   * later block with the same name replaces an earlier one. Types -235 and 4469589, and types
   * without a case, are skipped whole and returned with only their type set.
   */
  public u3dProgressiveBlock readBlock(
      boolean[] hasObject,
      TreeMap childs,
      TreeMap shaders,
      TreeMap declarations
	   ) {

    u3dProgressiveBlock block = new u3dProgressiveBlock();
    U32 strangeType = m_stream.getU32();
    // A null first value ends the call before any size values are read.
    if(strangeType == null) {
      return null;
    }
    int type = strangeType.intValue();
    strangeType = m_stream.getU32();
    int dataSize = strangeType.intValue();
    strangeType = m_stream.getU32();
    int metadataSize = strangeType.intValue();
    // Each section is padded to a multiple of four: a dataSize of 10 gives (4 - 2) % 4 = 2, while
    // 8 gives (4 - 0) % 4 = 0 rather than 4.
    int dataPadding = (4 - (dataSize % 4)) % 4;
    int metadataPadding = (4 - (metadataSize % 4)) % 4;

    // Negative sizes are rejected, and the sum is widened to long so that a total past
    // Integer.MAX_VALUE is caught instead of wrapping.
    if (dataSize < 0 || metadataSize < 0
        || (long) dataSize + metadataSize + dataPadding + metadataPadding
            > Integer.MAX_VALUE) {
      throw new RuntimeException(
          "A block has an invalid size.");
    }

    // fullSize counts the block bytes not yet read, covering data and metadata with their padding;
    // every case below subtracts what it consumes.
    int fullSize =
        dataSize + metadataSize + dataPadding + metadataPadding;
    String name = "";
    String modelRes = "";
    String shader = "";
    String mater = "";
    byte[] tempdata = new byte[0];

    // One-element out-parameter: getString and readParents report through sz[0] how many bytes
    // they consumed.
    int[] sz = new int[1];

    // Cleared up front so the caller never sees a value left from a previous block.
    hasObject[0] = false;

    block.type = type;
    // Stays null unless a node case reads a parent list, and readParents itself returns null when
    // that list is empty.
    parentInfo par = null;

    switch(type) {
      case -236: // modifier chain: the contained blocks are read recursively
        name = m_stream.getString(sz).stringValue();
        // The name's byte count is kept to realign the stream after the optional attribute fields:
        // a 13-byte name later gives (4 - 1) % 4 = 3 skipped bytes.
        int chainPadding = sz[0];
        fullSize -= sz[0];
        m_stream.padding(4);
        int attrType = m_stream.getI32().intValue();
        // Bit 0x1 of the attribute word skips 16 bytes and bit 0x2 skips 24; both may be set.
        if ((attrType & 0x1) != 0) {
          m_stream.padding(16);
        }
        if ((attrType & 0x2) != 0) {
          m_stream.padding(24);
        }

        chainPadding = (4 - (chainPadding % 4)) % 4;
        m_stream.padding(chainPadding);

        // Each contained block is read by a recursive call on the same stream. Node, shading and
        // declaration blocks are filed in the caller's maps and get their type zeroed. The method
        // returns the last block read, or the chain's own block when the count is zero or
        // negative.
        int blCount = m_stream.getI32().intValue();
        for (int i = 0; i < blCount; i++) {
          block = readBlock(hasObject, childs, shaders, declarations);
          if (block.type == -222 || block.type == -223) {
            childs.put(block.name, block);
            block.type = 0;
          } else if (block.type == -187) {
            shaders.put(block.name, block);
            block.type = 0;
          } else if (block.type == -207) {
            declarations.put(block.name, block);
            block.type = 0;
          }
        }
        return block;
      case -235:
        // The remaining fullSize bytes are consumed so the next call starts at the following
        // block.
        m_stream.padding(fullSize);
        return block;
      case -223: // group node: name and parent
        name = m_stream.getString(sz).stringValue();
        fullSize -= sz[0];
        // readParents overwrites sz[0] with the total bytes of the parent list, including its
        // 4-byte count.
        par = readParents(sz);
        fullSize -= sz[0];
        break;
      case -222: // model node: name, parent and model resource name
        name = m_stream.getString(sz).stringValue();
        fullSize -= sz[0];
        par = readParents(sz);
        fullSize -= sz[0];
        modelRes = m_stream.getString(sz).stringValue();
        fullSize -= sz[0];
        break;
      case -207:
        name = m_stream.getString(sz).stringValue();
        fullSize -= sz[0];
        break;
      case -197:
        name = m_stream.getString(sz).stringValue();
        fullSize -= sz[0];
        break;
      case -187: // shading modifier: the last listed shader name is kept
        name = m_stream.getString(sz).stringValue();
        fullSize -= sz[0];

        // These two 4-byte values are read only to advance the stream, but they still count
        // against fullSize.
        m_stream.getU32().intValue();
        fullSize -= 4;

        m_stream.getU32().intValue();
        fullSize -= 4;

        // n lists follow, each prefixed by its own count m. Every name read replaces shader, so
        // the block keeps the last name of the last non-empty list, or "" when none is read.
        int n = m_stream.getU32().intValue();
        fullSize -= 4;
        for (int i = 0; i < n; i++) {
          int m = m_stream.getU32().intValue();
          fullSize -= 4;
          for (int j = 0; j < m; j++) {
            shader = m_stream.getString(sz).stringValue();
            fullSize -= sz[0];
          }
        }

        break;
      case -173: // lit texture shader: fixed-size attributes, then material name
        name = m_stream.getString(sz).stringValue();
        fullSize -= sz[0];
        // The fixed 28-byte run comes before the material name; it is held in tempdata and later
        // placed in front of the trailing data.
        tempdata = readTexFirstdata();
        fullSize -= textureFirstDataSize;
        mater = m_stream.getString(sz).stringValue();
        fullSize -= sz[0];
        break;
      case -172:
        name = m_stream.getString(sz).stringValue();
        fullSize -= sz[0];
        break;
      case 4469589:
        m_stream.padding(fullSize);
        return block;
      default:
        m_stream.padding(fullSize);
        return block;
    }

    // After the typed fields, the bytes left must still cover the metadata section; a negative
    // remainder means the fields ran past the data section.
    if (fullSize - metadataSize - metadataPadding < 0) {
      throw new RuntimeException(
          "A block has an invalid size.");
    }

    byte[] data;

    // Worked case: dataSize 30 and metadataSize 12 give paddings 2 and 0 and a fullSize of 44. A
    // name using 10 bytes leaves 34, so 34 - 12 - 0 = 22 bytes are read here, data padding
    // included.
    if (tempdata.length != 0) {
      // For the texture case, the 28-byte prefix goes first in data and the rest of the data
      // section follows it at offset 28.
      byte[] temp2 =
          m_stream.dataReading((fullSize - metadataSize - metadataPadding));
      data = new byte[fullSize + tempdata.length];
      System.arraycopy(tempdata, 0, data, 0, textureFirstDataSize);
      System.arraycopy(temp2, 0, data, textureFirstDataSize, temp2.length);
    } else {
      data = m_stream.dataReading((fullSize - metadataSize - metadataPadding));
    }

    boolean[] hasType = new boolean[1];
    hasType[0] = false;
    boolean[] ignor = new boolean[1];
    ignor[0] = false;
    // A default MetaData is kept when the header declares no metadata; otherwise readMetadata
    // supplies it and sets both flags.
    MetaData metaData = new MetaData();
    if (metadataSize != 0) {
      metaData = readMetadata(hasType, ignor);
    }
    // Metadata padding is consumed last so the next readBlock call starts after this block's final
    // byte.
    m_stream.padding(metadataPadding);

    // For type -221, a raised ignore flag returns the bare block with only its type set; otherwise
    // the metadata type is forced to "lightNode".
    if (type == -221) {
      if (ignor[0]) {
        return block;
      }
      metaData.type = "lightNode";
    }

    // This includes blocks with no metadata at all, since hasType then stays false.
    if (!hasType[0]) {
      hasObject[0] = true;
    }
    // The size argument is the count of bytes read from the data section after the typed fields.
    block =
        new u3dProgressiveBlock(
            type, name, fullSize - metadataSize - metadataPadding,
            metaData, modelRes, mater, data, par, shader);
    return block;
  }

  /**
   * Reads a parent list of at most one entry and reports its byte length through size[0]: 4 for
   * the count, plus the name's bytes and 64 for sixteen floats when a parent is present. Returns
   * null for a count of zero and throws for more than one.
   */
  private parentInfo readParents(int[] size) {

    size[0] = 0;
    int count = m_stream.getU32().intValue();
    size[0] += 4;

    parentInfo unit = new parentInfo("", null);

    if (count > 1) {
      throw new RuntimeException(
          "A block has more than one parent.");
    }

    int i = 0;

    if (i < count) {

      int[] sz = new int[1];
      sz[0] = 0;

      String parentName = m_stream.getString(sz).stringValue();
      unit.name = parentName;

      size[0] += sz[0];

      float[] matrix = new float[16];
      for (int j = 0; j < 16; j++) {
        matrix[j] = m_stream.getF32().floatValue();
        size[0] += 4;
      }

      // Keeps 12 of the 16 floats in this order: indices 12 to 14, then 0 to 2, 4 to 6 and 8 to
      // 10. Indices 3, 7, 11 and 15 are dropped.
      unit.matrix =
          new float[] {
            matrix[12], matrix[13], matrix[14], matrix[0], matrix[1],
            matrix[2], matrix[4], matrix[5], matrix[6], matrix[8],
            matrix[9], matrix[10]
          };
      return unit;
    }

    return null;
  }

  /**
   * Reads textureFirstDataSize bytes and returns whatever dataReading gives back, null included.
   */
  private byte[] readTexFirstdata() {
    byte[] temp = new byte[textureFirstDataSize];
    temp = m_stream.dataReading(textureFirstDataSize);
    if (temp != null) {
      return temp;
    }
    return null;
  }

  /**
   * Reads a count, then that many items, each made of a 4-byte type, a name and a value. The low
   * bit of the type selects a string value (0) or a length-prefixed byte value (1). Recognised
   * names fill fields of the result, and other names are read and ignored. A geometry.solid, DEF,
   * type or whichChoice item with a missing or wrong-length value makes the whole result null, but
   * reading continues so the stream still passes every item.
   */
  private MetaData readMetadata(boolean[] hasType, boolean[] ignore) {
    int items_count = m_stream.getU32().intValue();
    int type = -1;
    String name = "";
    String valueStr = null;
    byte[] binVal = null;
    boolean valid = true;

    MetaData unit = new MetaData();
    // Cleared first so that both flags describe only this metadata.
    hasType[0] = false;
    ignore[0] = false;

    for (int i = 0; i < items_count; i++) {

      type = m_stream.getU32().intValue();

      name = m_stream.getString().stringValue();

      int typeCode = type & 1;
      if (typeCode == 0) {
        valueStr = m_stream.getString().stringValue();
      } else if (typeCode == 1) {
        int binaryValSize = m_stream.getU32().intValue();
        // A zero or negative length reads no bytes.
        if (binaryValSize > 0) {
          binVal = m_stream.getData(binaryValSize);
        }
      }
      if (name.equals("geometry.solid")) {

        if (binVal == null) { valid = false; continue; }
        if (binVal.length != 4) { valid = false; continue; }
        // geometry.solid needs exactly 4 bytes; solid is set false only when the last two are both
        // zero, and otherwise keeps MetaData's default.
        if (binVal[2] == 0 && binVal[3] == 0) unit.solid = false;
      } else if (name.equals("DEF")) {
        if (valueStr == null) { valid = false; continue; }
        unit.DEF = valueStr;
      } else if (name.equals("type")) {

        if (valueStr == null) { valid = false; continue; }
        hasType[0] = true;
        unit.type = valueStr;
      } else if (name.equals("whichChoice")) {

        if (binVal == null) { valid = false; continue; }
        if (binVal.length != 6) { valid = false; continue; }

        // whichChoice needs exactly 6 bytes. When the first two are 3 and 0, the last four form a
        // big-endian int, so {3,0,0,0,1,2} gives 0x0102 = 258. Any other prefix gives 0.
        int l = 0;
        if (binVal[0] == 3 && binVal[1] == 0) {
          l = binVal[2] << 24;
          l |= (binVal[3] & 0xff) << 16;
          l |= (binVal[4] & 0xff) << 8;
          l |= binVal[5] & 0xff;
        }

        unit.whichChoice = l;
      } else if (name.equals("ignore")) {
        // A 4-byte value whose last two bytes are zero raises the ignore flag; any other value is
        // passed over without making the result null.
        if (binVal != null && (binVal.length == 4)) {
          if (binVal[2] == 0 && binVal[3] == 0) {
            ignore[0] = true;
          }
        }
      }
    }

    return valid ? unit : null;
  }
}

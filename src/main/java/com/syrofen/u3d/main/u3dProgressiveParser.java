/*
 * Converts a U3D block stream into a VRML scene. parseU3D reads blocks one by one, files resource
 * blocks into name-keyed maps by block type, and then links the node blocks into a parent/child
 * tree whose top-level nodes go into noParents. writeToVRML must run after parseU3D. It walks that
 * tree depth-first through a VRMLTraverse, emitting a node per block. For each block it adds a
 * transform from the parent matrix, a Material built from the shader→lit-shader→material chain,
 * and an IndexedFaceSet decoded from the mesh declaration and continuation blocks. The maps filled
 * during parsing are the shared state that ties the two phases together.
 */
package com.syrofen.u3d.main;

import com.syrofen.jgdb.oracle.util.math.Pos;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.u3d.blocks.u3dProgressiveBlock;
import com.syrofen.u3d.memory.datatypes.U32;
import com.syrofen.u3d.memory.u3dByteStream;
import com.syrofen.u3d.u3decode.BitStreamRead;

import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Holds the resource maps and node tree between parseU3D and writeToVRML, so one instance
 * describes the most recently parsed stream.
 */
public class u3dProgressiveParser {
    public Vector blocksCollection  = null;

    /**
     * Shader blocks keyed by block name; a Shape node looks its shader up under its own node name.
     */
    public TreeMap shaderTree;
    
    /**
     * Material blocks keyed by block name, reached through a lit shader's materialName.
     */
    public TreeMap materialTree;
    
    /**
     * Mesh declaration blocks keyed by block name and matched against a node's modelRes; also
     * handed to readBlock during parsing.
     */
    public TreeMap meshDeclarationTree;
    
    /**
     * Mesh continuation blocks keyed by block name and matched against the same modelRes as the
     * declaration.
     */
    public TreeMap meshContTree;
    
    /**
     * Lit shader blocks keyed by block name, reached through a shader's litShaderName.
     */
    public TreeMap texShader;
    
    /**
     * Set when readBlock reports an object through its out flag; it decides whether writeToVRML
     * emits the ObjectVM prototype.
     */
    private boolean blockHasObject;
    
    /**
     * Node blocks keyed by name, filled by readBlock and then used to resolve each block's parent
     * name.
     */
    private TreeMap children;
    
    /**
     * Blocks with an empty parent name; these are the roots that readChildren(null, ...) writes.
     */
    private Vector noParents;
    
    /**
     * Added to each element count to form the context value passed to readCompressedU32 when face
     * indices are read.
     */
    private static final int staticFull = 1024;
    

    /**
     * Rebuilds all maps on each call, so a second parse discards the results of the first.
     */
    public void parseU3D(InputStream buffer) {
        
        children = new TreeMap();
        
        blockHasObject = false;
        
        u3dByteStream stream = new u3dByteStream(buffer);
        
        u3dProgressiveReader reader = new u3dProgressiveReader(stream);
        
        this.materialTree = new TreeMap();
        this.shaderTree = new TreeMap();
        this.meshDeclarationTree = new TreeMap();
        this.meshContTree = new TreeMap();
        this.texShader = new TreeMap();
        
        // One-element array used as an out-parameter so readBlock can report whether the block it
        // returned carries an object.
        boolean hasObject[] = new boolean[1];
        
        // The reader fills children, shaderTree and meshDeclarationTree itself; every block it
        // returns is also filed by type in addToTree. A null return ends the stream.
        u3dProgressiveBlock block = reader.readBlock(hasObject, children,shaderTree,meshDeclarationTree);

        while (block != null) {
            
            this.addToTree(block);
            
            block = reader.readBlock(hasObject, children,shaderTree,meshDeclarationTree);
            if (hasObject[0]) {
                blockHasObject = true;
            }

        }
       
        // parent childrens connection
        
        noParents = new Vector();
        // TreeMap values come back in key order, so the children lists and noParents are ordered
        // by block name, not by stream position.
        Collection coll = children.values();
        Iterator i = coll.iterator();
        u3dProgressiveBlock parentBlock = new u3dProgressiveBlock();
        while (i.hasNext()) {
            block = (u3dProgressiveBlock)i.next();
            String parName = block.parent.name;
            // An empty parent name marks a root. Any other name must belong to a block read from
            // this stream, otherwise parsing fails here after all blocks have been read.
            if (!parName.equals("")) {
                if (children.containsKey(parName)){
                    parentBlock = (u3dProgressiveBlock)children.get(parName);
                    parentBlock.children.add(block);
                }
                else {
                    throw new RuntimeException("No such block in a child tree." + parName);
                }
            }
            else {
                noParents.add(block);
            }
        }
        
       
        
    }

    
    /**
     * Emits a complete scene. Nodes with an empty metadata type are written as ObjectVM instances,
     * which depend on the PROTO that writeProto declares.
     */
    public void writeToVRML(VRMLTraverse trav) {
        trav.startScene();
        if (blockHasObject) {
            // prototypes:
            writeProto(trav);
        }
        
        // A null parent selects the root list noParents.
        readChildren(null, trav);
        
        trav.finishScene();
    }
    
    /**
     * Recursive depth-first writer. For each block it starts a node, writes its fields, and opens
     * a children (or choice, for Switch) MF value. It then recurses into the block's own children,
     * closes the MF value, and finishes the node, so child nodes nest inside their parent's field.
     */
    private void readChildren(u3dProgressiveBlock parentBlock,VRMLTraverse trav) {
        
        Vector blocks;
        
        if (parentBlock == null) {
            blocks = noParents;
        }
        else {
        blocks = parentBlock.children;
        }
        children = null;
        
        u3dProgressiveBlock block = null;
        if (blocks != null) {
            for (int i = 0; i < blocks.size(); i++) {            
                block = (u3dProgressiveBlock)blocks.get(i);
                // A block of type "lightNode" takes the DirectionalLight branch.
                if (!"lightNode".equals(block.metadata.type)) {
                BitStreamRead bitStream = null;
                // A group node has no visibility in its data: it reads as 0.
                if (block.dataSize == 0) {
                    bitStream = new BitStreamRead(new int[0]);
                }
                else {
                    // Block data is read as 32-bit words. The first word is taken as the
                    // visibility code, where 2 means clockwise winding and 3 means not solid.
                    int[] dataArray = setData(block.blockData, 0);
                    bitStream = new BitStreamRead(dataArray);
                }
                int vis = bitStream.readInt32();
                String name = block.name;
                if (block.metadata != null) {
                    // A metadata solid flag of false overrides whatever visibility the data held
                    // and forces the not-solid case (3).
                    if (!block.metadata.solid) {
                        vis = 3;
                    }
                    // A non-empty DEF name replaces the block name as the VRML node name.
                    if (!block.metadata.DEF.equals("")) {
                        name = block.metadata.DEF;
                    } 
                    // node name
                    if (!"".equals(block.metadata.type)) {
                        if (!block.metadata.type.equals("lightNode")) {
                        trav.startNode(block.metadata.type, name);
                        }
                    }
                    else {
                        // An empty type means an object node, written as an instance of the
                        // ObjectVM prototype.
                        trav.startNode("ObjectVM", name);
                    }
                    // A whichChoice of -1 means no field is written.
                    if (block.metadata.whichChoice != -1) {
                        trav.startField("whichChoice");
                        trav.putInt(block.metadata.whichChoice);
                        trav.finishField();
                    }
                // Transform fields are written for Transform nodes and for ObjectVM instances,
                // which expose the same transform fields through the prototype.
                if (block.metadata.type.equals("Transform") || block.metadata.type.equals("")) {
                        float[] trans = new float[3];
                        float[] rot = new float[4];
                        float[] sc = new float[3];
                        float[] scaleOr= new float[4];
                
                    // Pos.PosToTransform fills the four output arrays from the parent matrix:
                    // translation, axis-angle rotation, scale and scaleOrientation. Without a
                    // matrix, no transform fields are written and the VRML defaults apply.
                    if (block.parent.matrix != null) {
                        Pos.PosToTransform(block.parent.matrix,trans,rot,sc,scaleOr);
                        
                        trav.startField("rotation");
                        trav.putRotation(rot[0],rot[1],rot[2],rot[3]);
                        trav.finishField();
                        
                        trav.startField("translation");
                        trav.putVec3f(trans[0], trans[1], trans[2]);
                        trav.finishField();
                        
                        trav.startField("scale");
                        trav.putVec3f(sc[0], sc[1], sc[2]);
                        trav.finishField();
                        
                        trav.startField("scaleOrientation");
                        trav.putRotation(scaleOr[0],scaleOr[1],scaleOr[2],scaleOr[3]);
                        trav.finishField();
                        
                    }
                }
                // Shape and ObjectVM nodes get appearance and geometry; each part is skipped when
                // any block in its lookup chain is absent.
                if (block.metadata.type.equals("Shape") || block.metadata.type.equals("")) {
                // shape node appearance + shader                    
                u3dProgressiveBlock shader = null;
                if (shaderTree.containsKey(block.name)) {
                    shader = (u3dProgressiveBlock)shaderTree.get(block.name);
                    
                
//                  binding lighting shader to "real" shader
                    u3dProgressiveBlock litShader = null;
                    u3dProgressiveBlock material = null;
                    // Material resolution takes three lookups: shader by node name, lit shader by
                    // litShaderName, and material by the lit shader's materialName.
                    if (texShader.containsKey(shader.litShaderName)) {
                        litShader = (u3dProgressiveBlock)texShader.get(shader.litShaderName);
                        
                        if (litShader != null) {
                            
                        if (materialTree.containsKey(litShader.materialName)) {
                            material = (u3dProgressiveBlock)materialTree.get(litShader.materialName);
                        }
                        }
                    }
                    if (material != null) {
                        
//                      parsing material data
                        int[] materArray = setData(material.blockData, 0);
                        bitStream = new BitStreamRead(materArray);
                        float[] amb = new float[3];
                        float[] diff = new float[3];
                        float[] spec = new float[3];
                        float[] emiss = new float[3];
                        float aInt;
                        
                        // The material data starts with one skipped word, then ambient, diffuse,
                        // specular and emissive RGB triples, then reflectivity and opacity.
                        bitStream.readInt32();
                        readRGB(amb, bitStream);
                        readRGB(diff,bitStream);
                        readRGB(spec,bitStream);
                        readRGB(emiss,bitStream);
                        float reflect = bitStream.readFloat32();
                        float opacit = bitStream.readFloat32();
                        
                        
//                      writing appearance data                      
                        trav.startField("appearance");
                        trav.startNode("Appearance","");
                        
                        trav.startField("material");
                        trav.startNode("Material","");
                        
                        trav.startField("diffuseColor");
                        trav.putColor(diff[0],diff[1],diff[2]);
                        trav.finishField();
                        
                        trav.startField("specularColor");
                        trav.putColor(spec[0],spec[1],spec[2]);
                        trav.finishField();
                        
                        trav.startField("emissiveColor");
                        trav.putColor(emiss[0],emiss[1],emiss[2]);
                        trav.finishField();
                        
                        // VRML has a single ambient intensity, so it is the ambient sum over the
                        // diffuse sum; for example, ambient 0.2 each and diffuse 0.8 each give
                        // 0.6/2.4 = 0.25. A zero diffuse sum falls back to 1 to avoid dividing by
                        // zero.
                        if (diff[0] + diff[1] + diff[2] != 0) {
                        aInt = (amb[0] + amb[1] + amb[2]) / ( diff[0] + diff[1] + diff[2]);
                        }
                        else {
                            aInt = (float)1;
                        }
                        trav.startField("ambientIntensity");
                        trav.putFloat(aInt);
                        trav.finishField();
                        
                        
                        
                        trav.startField("shininess");
                        trav.putFloat(reflect);
                        trav.finishField();
                        
                        trav.startField("transparency");
                        // Transparency is the complement of opacity, so an opacity of 0.75 is
                        // written as 0.25.
                        trav.putFloat(1-opacit);
                        trav.finishField();
                        
                        trav.finishNode();
                        trav.finishField();
                        
                        trav.finishNode();
                        trav.finishField();
                        }
                    }
                            

                u3dProgressiveBlock declaration = null;
                            
                // Geometry comes from the declaration and continuation blocks that share the
                // node's modelRes; the declaration alone writes nothing.
                if (meshDeclarationTree.containsKey(block.modelRes)) {
                    declaration = (u3dProgressiveBlock)meshDeclarationTree.get(block.modelRes);
                } 
                if (declaration != null) {

//                  parsing geometry declaration data
                    int[] declArray = setData(declaration.blockData, 0);
                    bitStream = new BitStreamRead(declArray);
                    
                    // The declaration layout is two skipped words, then face, position, normal,
                    // diffuse, specular and texture counts, then one more skipped word.
                    bitStream.readInt32();
                    bitStream.readInt32();
                    
                    int faceCount = bitStream.readInt32();
                    int posCount = bitStream.readInt32();
                    int normCount = bitStream.readInt32();
                    int diffCount = bitStream.readInt32();
                    int specCount = bitStream.readInt32();
                    int texCount = bitStream.readInt32();
                    
                    bitStream.readInt32();
                    
                    
//                  parse continuation data
                    int cShading = 1;
                    u3dProgressiveBlock continuation = null;
                    if (meshContTree.containsKey(block.modelRes)) {
                        continuation = (u3dProgressiveBlock)meshContTree.get(block.modelRes);
                    }
                    if( continuation != null) {
                        
                        int[] contArray = setData(continuation.blockData, 0);
                        // Validates the declared counts against the continuation size before any
                        // array is allocated from them, so negative or oversized counts throw
                        // instead of allocating huge arrays or overrunning the data.
                        checkMeshCounts(contArray, faceCount, posCount, normCount, diffCount, specCount, texCount);
                        bitStream = new BitStreamRead(contArray);
                        
                        // The seven header words of the continuation are skipped; this is the same
                        // 7 that checkMeshCounts adds to its word count.
                        bitStream.readInt32();
                        bitStream.readInt32();
                        bitStream.readInt32();
                        
                        bitStream.readInt32();
                        bitStream.readInt32();
                        bitStream.readInt32();
                        
                        bitStream.readInt32();
                        
                        U32 out = new U32(0);
                        
                        // The vertex data follows in order: positions as xyz, normals as xyz, then
                        // diffuse colours, specular colours and texture coordinates as four floats
                        // each.
                        float[][] poses = new float[posCount][3];
                        float[][]  norms = new float[normCount][3];
                        float[][] diffs = new float[diffCount][4];
                        float[][] specs = new float[specCount][4];
                        float[][] texes = new float[texCount][4];
                        
                        read3dFloatArray(poses,bitStream,posCount);
                        read3dFloatArray(norms,bitStream,normCount);
                        read4dFloatArray(diffs,bitStream,diffCount);
                        read4dFloatArray(specs,bitStream,specCount);
                        read4dFloatArray(texes,bitStream,texCount);

                        
//                      writing geometry data
                        
                        trav.startField("geometry");
                        trav.startNode("IndexedFaceSet", "");
                        
//                      check for ccw 
                        if (vis == 2) {
                            trav.startField("ccw");
                            trav.putBool(false);
                            trav.finishField();
                        }
//                      check for solid
                        if (vis == 3) {
                            trav.startField("solid");
                            trav.putBool(false);
                            trav.finishField();
                        }
                        
                        trav.startField("coord");
                        trav.startNode("Coordinate","");
                        
                        trav.startField("point");
                        trav.startMFValue();
                        
                        if (poses != null) {
                            for (int k = 0;k < posCount; k++) {
                                trav.putVec3f(poses[k][0],poses[k][1],poses[k][2]);
                            }
                        }
                        trav.finishMFValue();
                        trav.finishField();
                        
                        trav.finishNode();
                        trav.finishField();
                        

                        trav.startField("normal");
                        trav.startNode("Normal","");

                        trav.startField("vector");
                        trav.startMFValue();

                        if (norms != null) {
                            for (int k = 0;k < normCount; k++) {
                                if (vis != 2) {
                                    trav.putVec3f(norms[k][0],norms[k][1],norms[k][2]);
                                }
                                else {
                                    trav.putVec3f(-norms[k][0],-norms[k][1],-norms[k][2]);
                                }
                            }
                        }
                        
                        trav.finishMFValue();
                        trav.finishField();

                        trav.finishNode();
                        trav.finishField();
                        
                        
                        // Each face has three corners, so every index array holds faceCount*3
                        // entries; face f's corners sit at 3f, 3f+1 and 3f+2.
                        int[] points = new int[faceCount*3];
                        int[] normals = new int[faceCount*3];
                        int[] textures = new int[faceCount*3];
                        
                        int k = 0; 
                        for (int f =0; f < faceCount;f++) {
                            // For each face the shading id is read first, then, per corner, one
                            // index for each attribute whose count is non-zero. The read order
                            // must match the stream even for diffuse and specular indices, which
                            // are read only to advance past them.
                            bitStream.readCompressedU32(cShading, out);

                            for (int v = 0; v<3;v++) {
                                
                                if (posCount != 0) {
                                    // The context is the element count plus 1024; for example, 8
                                    // positions give context 1032.
                                    bitStream.readCompressedU32(posCount+staticFull,out);
                                    points[k] = out.intValue();
                                }
                                if (normCount != 0) {
                                    bitStream.readCompressedU32(normCount+staticFull,out);
                                    normals[k] = out.intValue();
                                }
                                if (diffCount != 0) {
                                    bitStream.readCompressedU32(diffCount+staticFull,out);
                                }
                                if (specCount != 0) {
                                    bitStream.readCompressedU32(specCount+staticFull,out);
                                }
                                if (texCount != 0) {
                                    bitStream.readCompressedU32(texCount+staticFull,out);
                                    textures[k] = out.intValue();
                                }
                                k++;                                
                            }                           
                        }
                        
                        trav.startField("coordIndex");
                        trav.startMFValue();
                        
                        write3Ints(trav,points);
                        
                        trav.finishMFValue();
                        trav.finishField();
                        
                        trav.startField("normalIndex");
                        trav.startMFValue();
                        
                        write3Ints(trav,normals);
                        
                        trav.finishMFValue();
                        trav.finishField();
                        
                        trav.finishNode();
                        trav.finishField(); 
                    }
                }
                }
                // Switch nodes hold their children in the choice field; every other node uses
                // children.
                if (block.hasChildren()) {
                    if (block.metadata.type.equals("Switch")) {
                        trav.startField("choice");
                    }
                    else {
                        trav.startField("children");
                    }
                    trav.startMFValue();
                }
                }

                    // Recurses even when the block has no children; the empty list then writes
                    // nothing.
                    readChildren(block,trav);
                if (block.metadata != null) {    
                if (block.hasChildren()) {
                    trav.finishMFValue();
                }
                }
                }
                else {
//                    light nodes are written as DirectionalLight
                    trav.startNode("DirectionalLight", block.name);
                    
                }
                trav.finishNode();
                            
            }

        }
    }
    
    // the counts of a mesh declaration must fit the continuation data
    private void checkMeshCounts(int[] contArray, int faceCount, int posCount, int normCount,
            int diffCount, int specCount, int texCount) {
        // Counts come straight from block data, so negative values are rejected before they reach
        // array sizes.
        if (faceCount < 0 || posCount < 0 || normCount < 0 || diffCount < 0 || specCount < 0 || texCount < 0) {
            throw new RuntimeException("Invalid mesh counts in a block.");
        }
        // Every continuation value is a 32-bit word. The header takes 7 words, each position or
        // normal 3, and each diffuse, specular or texture entry 4. For example, 4 positions and 4
        // normals need 7 + 12 + 12 = 31 words.
        long floatsNeeded = 7L + 3L * posCount + 3L * normCount
                + 4L * diffCount + 4L * specCount + 4L * texCount;
        if (floatsNeeded > contArray.length) {
            throw new RuntimeException("Mesh counts exceed the block data.");
        }
        // 3*faceCount must fit in an int because the index arrays are sized by it. faceCount is
        // also capped at the number of bits in the data; the arithmetic is done in long so the
        // checks cannot overflow.
        if (3L * faceCount > Integer.MAX_VALUE || faceCount > (long) contArray.length * 32L) {
            throw new RuntimeException("Face count exceeds the block data.");
        }
    }

    // packs the bytes into big-endian ints
    private int[] setData(byte[] data, int offset) {

        // Trailing bytes that do not fill a whole word are dropped; for example, 10 bytes give 2
        // ints and the last 2 bytes are ignored.
        int[] newData = new int[(data.length - offset) / 4];
        if (newData.length == 0) {
            return newData;
        }

        for (int j = 0; j < newData.length; j++) {
            int firstNum = offset + (j * 4);
            // Java bytes are signed, so each lower byte is masked after shifting to stop sign
            // extension overwriting the higher bytes. For example, bytes 01 02 03 FF pack to
            // 0x010203FF. The top byte needs no mask because its extended bits are shifted out.
            newData[j] = data[firstNum] << 24
                    | data[firstNum + 1] << 16 & 0x00FF0000
                    | data[firstNum + 2] << 8 & 0x0000FF00
                    | data[firstNum + 3] & 0x000000FF;
        }

        return newData;
    }
     /**
      * Declares ObjectVM: a Switch whose choice holds a Transform wrapping a Shape and a Group.
      * Each field forwards to the inner nodes through IS, and the default values are written as
      * integer components.
      */
     private void writeProto(VRMLTraverse trav) {
        
        trav.startProto("ObjectVM", false);
        
        trav.startProtoField("exposedField","SFInt32","whichChoice");
        trav.putInt(0);
        trav.finishProtoField();
        
        trav.startProtoField("exposedField","SFNode","appearance");
        trav.putNULL();
        trav.finishProtoField();

        trav.startProtoField("exposedField","SFNode","geometry");
        trav.putNULL();
        trav.finishProtoField();

        trav.startProtoField("exposedField","MFNode","children");
        trav.startMFValue();
        trav.finishMFValue();
        trav.finishProtoField();

        trav.startProtoField("exposedField","SFVec3f","translation");
        trav.putInt(0);
        trav.putInt(0);
        trav.putInt(0);
        trav.finishProtoField();
        
        trav.startProtoField("exposedField","SFRotation","rotation");
        trav.putInt(0);
        trav.putInt(0);
        trav.putInt(1);
        trav.putInt(0);
        trav.finishProtoField();

        trav.startProtoField("exposedField","SFVec3f","center");
        trav.putInt(0);
        trav.putInt(0);
        trav.putInt(0);
        trav.finishProtoField();

        trav.startProtoField("exposedField","SFVec3f","scale");
        trav.putInt(1);
        trav.putInt(1);
        trav.putInt(1);
        trav.finishProtoField();

        trav.startProtoField("exposedField","SFRotation","scaleOrientation");
        trav.putInt(0);
        trav.putInt(0);
        trav.putInt(1);
        trav.putInt(0);
        trav.finishProtoField();
        
        trav.startProtoField("exposedField","SFNode","parent");
        trav.putNULL();
        trav.finishProtoField();
        
        trav.startProtoField("eventIn","MFNode","addChildren");
        trav.finishProtoField();
        
        trav.startProtoField("eventIn","MFNode","removeChildren");
        trav.finishProtoField();
        
        trav.startProtoField("exposedField","SFString","name");
        trav.putString("");
        trav.finishProtoField();
        
        trav.startProtoBody(false);

        // whichChoice selects the single Transform in the choice list, so the proto's default of 0
        // shows the object.
        trav.startNode("Switch","");
        trav.startField("choice");
        trav.startMFValue();
        
        trav.startNode("Transform","");
        trav.startField("center");
        trav.putIs("center");
        trav.finishField();
        trav.startField("children");
        trav.startMFValue();
        
        trav.startNode("Shape","");
        trav.startField("appearance");
        trav.putIs("appearance");
        trav.finishField();
        trav.startField("geometry");
        trav.putIs("geometry");
        trav.finishField();
        trav.finishNode();
        
        trav.startNode("Group","");
        trav.startField("addChildren");
        trav.putIs("addChildren");
        trav.finishField();
        trav.startField("removeChildren");
        trav.putIs("removeChildren");
        trav.finishField();
        trav.startField("children");
        trav.putIs("children");
        trav.finishField();       
        trav.finishNode();

        trav.finishMFValue();
        trav.finishField();
        trav.startField("rotation");
        trav.putIs("rotation");
        trav.finishField();
        trav.startField("scale");
        trav.putIs("scale");
        trav.finishField();
        trav.startField("scaleOrientation");
        trav.putIs("scaleOrientation");
        trav.finishField();
        trav.startField("translation");
        trav.putIs("translation");
        trav.finishField();

        trav.finishNode();
        trav.finishMFValue();
        trav.finishField();
        trav.startField("whichChoice");
        trav.putIs("whichChoice");
        trav.finishField();
        trav.finishNode();

        trav.finishProto(false);
    }
    
    /**
     * Files each block under its name in the map for its type code; blocks with any other type are
     * ignored. A later block with the same name replaces the earlier one.
     */
    private void addToTree(u3dProgressiveBlock block) {
        switch (block.type) {    
            case -187 : {
                            shaderTree.put(block.name, block);
                            break;
                        }                
            case -173 :{
                            texShader.put(block.name, block);
                            break;
                        }
            case -172 : {
                            materialTree.put(block.name, block);
                            break;
            }
            case -207 : {
                            meshDeclarationTree.put(block.name, block); 
                            break;
                        }
            case -197 : {
                            meshContTree.put(block.name, block); 
                            break;
                        }                    
            default       : {
            }                           
                        
                        
        }            
    }
    
    /**
     * Reads three floats; an array shorter than 3 is left untouched and the stream is not
     * advanced, which would shift every later read.
     */
    private void readRGB(float[] array, BitStreamRead data) {
        if (array.length < 3) {
            return;
        }
        for (int i = 0; i<3; i++) {
            array[i] = data.readFloat32();
        }
    }
    
    private void readRGBA(float[] array, BitStreamRead data) {
        if (array.length < 4) {
            return;
        }
        for (int i= 0; i < 4; i++) {
            array[i] = data.readFloat32();
        }
    }
    
    /**
     * Fills rows 0 to count-1 in stream order; count must not exceed the number of rows.
     */
    private void read3dFloatArray(float[][] array, BitStreamRead data,int count) {
        
        for (int i = 0; i < count; i++) {
            readRGB(array[i],data);
        }
    }    
    
    private void read4dFloatArray(float[][] array, BitStreamRead data,int count) {
  
        for (int i = 0; i < count; i++) {
            readRGBA(array[i],data);
        }
    }
    
    /**
     * Writes each triangle's three indices followed by -1, the VRML face terminator; for example,
     * [0,1,2,2,1,3] becomes 0 1 2 -1 2 1 3 -1.
     */
    private void write3Ints(VRMLTraverse trav, int[] array) {
        
        for( int i = 0;i < array.length/3; i++) {
            trav.putInt(array[(3*i)]);
            trav.putInt(array[((3*i)+1)]);
            trav.putInt(array[((3*i)+2)]);
            trav.putInt(-1);
        }
    }
}

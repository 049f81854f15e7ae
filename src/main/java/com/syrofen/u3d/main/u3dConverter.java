/*
 * Turns a parsed U3D scene into VRML traverser calls. ConvertU3D indexes every model by name and
 * files a ChildInfo with a repacked matrix under each parent the model lists. processChildren then
 * walks that index depth first, starting from the empty name. For each child, visibility and
 * byte-encoded metadata choose a Switch wrapper, node type, winding and solidity. It then writes a
 * Transform or typed node, a Shape whose Material comes through the shader and material palettes,
 * and an IndexedFaceSet from the base mesh. An already_Saved marker in each model map turns repeat
 * visits into USE references.
 */
package com.syrofen.u3d.main;

import com.syrofen.jgdb.oracle.util.math.Pos;
import com.syrofen.stdio.VRMLTraverse;

import java.util.TreeMap;
import java.util.Vector;

public class u3dConverter
{
    /**
     * One parent-to-child link: the child model's name and its 12-float matrix taken from that
     * parent entry.
     */
    private class ChildInfo
    {
        public String name;
        public float[] matrix;
    };
    /**
     * Maps a parent name to a Vector of ChildInfo in the order the links were met; a model with
     * two parents appears in two lists.
     */
    private TreeMap nodes = new TreeMap();
    /**
     * Maps a model name to its field map; a later model with the same name replaces the earlier
     * one.
     */
    private TreeMap modelMap = new TreeMap();

    public void ConvertU3D(u3dScene scene, VRMLTraverse trav) throws Exception
    {
        // Both maps are instance state reused across calls, so each conversion starts from empty
        // indexes.
        nodes.clear();
        modelMap.clear();
        int n = scene.modelPalette.size();
        for (int i = 0; i < n; i++) {       
            TreeMap model = (TreeMap) scene.modelPalette.get(i);
            String nodeName = (String)getSingle(model, "name", true);
            modelMap.put(nodeName, model);
            // A model with no parentData entries is filed under no parent and is never reached by
            // the walk.
            Vector vec = (Vector) model.get("parentData");
            if (vec != null)
                for (int j = 0; j < vec.size(); j++)
                {
                    TreeMap parentData = (TreeMap)vec.get(j);
                    String parentName = (String)getSingle(parentData, "name", true);
                    Vector children = (Vector) nodes.get(parentName);
                    if ( children == null)
                    {      
                        children = new Vector();
                        nodes.put(parentName, children);
                    }
                    ChildInfo info = new ChildInfo();
                    info.name = nodeName;
                    // Get the transform matrix
                    float[] matrix = (float[])getSingle(parentData, "transform", true);
                    // Packs the 16 elements into 12: elements 12-14 first, then 0-2, 4-6 and 8-10,
                    // dropping 3, 7, 11 and 15; this is the layout passed to Pos.PosToTransform.
                    // An identity matrix with 5, 6, 7 in elements 12-14 gives
                    // 5,6,7,1,0,0,0,1,0,0,0,1.
                    info.matrix = new float[12];
                    info.matrix[0] = matrix[12]; 
                    info.matrix[1] = matrix[13]; 
                    info.matrix[2] = matrix[14]; 
                    info.matrix[3] = matrix[0];
                    info.matrix[4] = matrix[1];
                    info.matrix[5] = matrix[2];
                    info.matrix[6] = matrix[4];
                    info.matrix[7] = matrix[5];
                    info.matrix[8] = matrix[6];
                    info.matrix[9] = matrix[8];
                    info.matrix[10] = matrix[9];
                    info.matrix[11] = matrix[10];
                    children.add(info);                            
                }
        }            
        trav.startScene();
        // Top-level nodes are the children filed under the empty parent name.
        processChildren("", trav, scene);
        trav.finishScene();
    }
    
    /**
     * Each field in these maps is a Vector of values, and this method returns the first one. A
     * missing field throws when except is true and gives null otherwise, while an empty Vector
     * throws from get(0).
     */
    private Object getSingle(TreeMap map, String name, boolean except) throws Exception
    {
        Vector vec = (Vector)map.get(name);
        if ( vec == null )
        {
            if ( except ) throw new Exception("No field \"" + name + "\" in the map");
            return null;
        }
        return vec.get(0);
    }
    /**
     * Writes every child filed under name, then recurses into that child's own name, so output
     * nesting follows the parent links. The scratch arrays are refilled by Pos.PosToTransform for
     * each child.
     */
    private void processChildren(String name, VRMLTraverse T, u3dScene Sc) throws Exception
    {
        Vector V = (Vector)nodes.get(name);
        float[] rot = new float[4];
        float[] trans = new float[3];
        float[] sc = new float[3];
        float[] scaleOr = new float[4];
        if ( V != null )
            for (int i = 0; i < V.size(); i++)
            {
                int vis = -1;
                float crAngle = -1.0f;
                ChildInfo chInfo = (ChildInfo)V.get(i);
                TreeMap model1 = (TreeMap)modelMap.get(chInfo.name);
                Integer sv = (Integer)model1.get("already_Saved");
                // The first visit marks the model and writes it in full; later visits from other
                // parents write USE references instead.
                boolean needToWrite = (sv == null);
                if ( needToWrite ) model1.put("already_Saved",new Integer(1));
                Vector visib = (Vector)model1.get("visibility");
                TreeMap metadata = (TreeMap)getSingle(model1, "Metadata",false);
                Vector val = null;
                Vector val1 = null;
                String strVal = "";
                int l = -1;
                // visibility is stored as a Long, and vis stays -1 when it is absent; the values
                // 0, 2 and 3 change the output below.
                if ( visib != null ) vis = ((Long)visib.get(0)).intValue();
                String blocktype = "";
                if ( metadata != null)
                {
                    if (metadata.containsKey("geometry.solid") )
                    {
                        val = (Vector)metadata.get("geometry.solid");
                        byte [] rez = (byte[])val.get(0);
                        // Zero bytes at offsets 2 and 3 set vis to 3, which later writes solid
                        // FALSE and overrides the visibility value.
                        if ( rez[2] == 0 && rez[3] == 0)vis=3;
                    }
                    if (metadata.containsKey("geometry.creaseAngle") )
                    {
                        val = (Vector)metadata.get("geometry.creaseAngle");
                        byte [] rez = (byte[])val.get(0);
                        // Bytes 2 to 5 are assembled low byte first into float bits; for example
                        // 0x00,0x00,0x80,0x3F gives 0x3F800000, which is 1.0.
                        int ifl = ((rez[2]&0xFF)<<0) + ((rez[3]&0xFF)<<8) + ((rez[4]&0xFF)<<16) + ((rez[5]&0xFF)<<24);
                        crAngle = Float.intBitsToFloat(ifl);
                    }
                    if (metadata.containsKey("type") )
                    {
                        // A typed model seen before becomes a bare USE with no transform or Switch
                        // wrapper, and its subtree is not walked again.
                        if ( !needToWrite )
                        {
                            T.useNode(chInfo.name);
                            continue;
                        }
                        val = (Vector)metadata.get("type");
                        // When several types are listed, the last one is kept.
                        for (int j = 0; j < val.size(); j++)
                        {
                            blocktype = (String)val.get(j);
                            if (blocktype.equals("Switch"))
                            {
                                vis = 0;
                                if (metadata.containsKey("whichChoice") )
                                {
                                    val1 = (Vector)metadata.get("whichChoice");
                                    byte [] rez = (byte[])val1.get(0);
                                    // Only when bytes 0 and 1 are 3 and 0 are bytes 2 to 5 read
                                    // high byte first as a signed value, otherwise whichChoice
                                    // stays -1; bytes 2-5 of 0,0,0,2 give 2.
                                    if (rez[0] == 3 && rez[1] == 0)
                                    {
                                        l = rez[2]<<24;
                                        l |= (rez[3]&0xFF)<<16;
                                        l |= (rez[4]&0xFF)<<8;
                                        l |= (rez[5]&0xFF);
                                    }
                                }
                            }
                        }
                    }
                }
                // vis 0 comes either from the Switch type or from a stored visibility of 0; in
                // both cases the node becomes the only entry of a Switch choice list.
                if ( vis == 0)//The node is of type switch
                {
                    T.startNode("Switch", "");
                    T.startField("whichChoice");     
                    T.putInt(l);
                    T.finishField();
                    T.startField("choice");
                    T.startMFValue();
                }
                
                // A typed node carries the model name as its DEF label; an untyped one gets an
                // unnamed Transform, and the name goes on its Shape instead.
                if ( !blocktype.equals("") )
                {
                    T.startNode(blocktype, chInfo.name);
                }
                else
                {// No type
                   T.startNode("Transform", "");
                }
                // Only Transform or untyped nodes get the matrix split into rotation, translation,
                // scale and scale orientation.
                if ( blocktype.equals("Transform") || blocktype.equals("") ){
                    Pos.PosToTransform(chInfo.matrix, trans, rot, sc, scaleOr);
                    T.startField("rotation");
                    T.putRotation(rot[0], rot[1], rot[2], rot[3]);
                    T.finishField();
                    T.startField("translation");             
                    T.putVec3f(trans[0], trans[1], trans[2]);
                    T.finishField();
                    T.startField("scale");
                    T.putVec3f(sc[0], sc[1], sc[2]);
                    T.finishField();
                    T.startField("scaleOrientation");     
                    T.putRotation(scaleOr[0], scaleOr[1], scaleOr[2], scaleOr[3]);
                    T.finishField();
                }
                // A Shape takes no children list, so appearance and geometry go straight into it;
                // any other node opens children here and closes it after the recursion.
                if ( !blocktype.equals("Shape"))
                { 
                    T.startField("children");
                    T.startMFValue();
                }
                String modelRes = (String)getSingle(model1, "modelResource", false);
                // Only repeat untyped models reach here, so this writes USE of the name inside a
                // fresh Transform that carries this parent's matrix, matching the DEF given to the
                // untyped Shape below.
                if ( !needToWrite)
                {
                    T.useNode(chInfo.name);
                }
                else
                {                
                    if ( modelRes != null && !modelRes.equals("") )
                    {
                        // No extra Shape is opened when the node itself is a Shape, and a typed
                        // parent's Shape stays unnamed because the DEF is already on the parent.
                        if ( !blocktype.equals("Shape") )
                        { 
                            if ( !blocktype.equals("") )T.startNode("Shape","");
                            else 
                               T.startNode("Shape", chInfo.name);
                        }
                        // shadingModifier is held directly as a map, not a Vector. Only the first
                        // shaderName of the first list is used; it is resolved through the shader
                        // palette to a material name, then through the material palette to
                        // colours. A name missing from either palette makes the conversion fail.
                        TreeMap ShadMod = (TreeMap)model1.get("shadingModifier");
                        if ( ShadMod != null )
                        {                        
                            Vector vr = (Vector)ShadMod.get("shaderList");
                            if ( vr != null )
                            {
                                TreeMap first = (TreeMap)vr.get(0);
                                String nameS = (String)getSingle(first, "shaderName", true);
                                TreeMap SPalette = (TreeMap)Sc.shaderPalette.get(nameS);
                                nameS = (String)getSingle(SPalette, "material", true);  
                                TreeMap MatRes = (TreeMap)Sc.materialPalette.get(nameS);
                                float[] amb = (float[])getSingle(MatRes, "ambientColor", true);
                                float[] diff = (float[])getSingle(MatRes, "diffuseColor", true);
                                float[] spec = (float[])getSingle(MatRes, "specularColor", true);
                                float[] emiss = (float[])getSingle(MatRes, "emissiveColor", true);
                                // Reflectivity and opacity are held in the map as Double values.
                                float reflect = ((Double)getSingle(MatRes, "reflectivity", true)).floatValue();
                                float opacit = ((Double)getSingle(MatRes, "opacity", true)).floatValue();
                                T.startField("appearance");
                                T.startNode("Appearance","");
                                T.startField("material");
                                T.startNode("Material", "");
                                T.startField("diffuseColor");
                                T.putColor(diff[0], diff[1], diff[2]);
                                T.finishField();
                                T.startField("specularColor");
                                T.putColor(spec[0], spec[1], spec[2]);
                                T.finishField();
                                T.startField("emissiveColor");
                                T.putColor(emiss[0], emiss[1], emiss[2]);
                                T.finishField();
                                float aInt;
                                // The ambient colour becomes a ratio of channel sums: ambient
                                // 0.2,0.2,0.2 over diffuse 0.8,0.8,0.8 gives 0.6/2.4 = 0.25, and
                                // an all-zero diffuse gives 1.
                                if (diff[0] + diff[1] + diff[2] != 0) aInt = (amb[0] + amb[1] + amb[2])/(diff[0]+ diff[1] + diff[2]);
                                else aInt = 1.0f;
                                T.startField("ambientIntensity");
                                T.putFloat(aInt);
                                T.finishField();
                                T.startField("shininess");
                                T.putFloat(reflect);
                                T.finishField();
                                T.startField("transparency");
                                // An opacity of 0.75 becomes a transparency of 0.25.
                                T.putFloat(1.0f-opacit);
                                T.finishField();
                                T.finishNode();
                                T.finishField();
                                T.finishNode();
                                T.finishField();
                            }
                        }

                        T.startField("geometry");
                        T.startNode("IndexedFaceSet","");

                        TreeMap MeshDecl = (TreeMap)Sc.meshDeclarations.get(modelRes);
                        TreeMap MeshCont = (TreeMap)Sc.baseMeshes.get(modelRes);

                        // vis 2 writes ccw FALSE, and each normal is negated below.
                        if ( vis == 2 )
                        {
                            T.startField("ccw");
                            T.putBool(false);
                            T.finishField();
                        }
                        if ( vis == 3 )
                        {
                            T.startField("solid");
                            T.putBool(false);
                            T.finishField();
                        }
                        // Without a base mesh under this resource name, coord and normal are left
                        // out and both index lists stay empty.
                        if ( MeshCont != null )
                        {                        
                            T.startField("coord");
                            T.startNode("Coordinate","");
                            Vector points = (Vector)MeshCont.get("position");
                            T.startField("point");
                            T.startMFValue();
                            if ( points != null )
                                for(int k = 0 ; k < points.size(); k++)
                                {
                                    float[] point = (float[])points.get(k);
                                    T.putVec3f(point[0], point[1], point[2]);
                                }                            
                            T.finishMFValue();
                            T.finishField();                        
                            T.finishNode();
                            T.finishField();                        
                            T.startField("normal");
                            T.startNode("Normal","");
                            Vector normals = (Vector)MeshCont.get("normal");
                            T.startField("vector");
                            T.startMFValue();
                            if ( normals != null )
                                for(int k = 0 ; k < normals.size(); k++)
                                {
                                    float[] normal = (float[])normals.get(k);
                                    if ( !( vis == 2) )
                                        T.putVec3f(normal[0], normal[1], normal[2]);     
                                    else
                                        T.putVec3f(-normal[0], -normal[1], -normal[2]);
                                }
                            T.finishMFValue();
                            T.finishField();                   
                            T.finishNode();
                            T.finishField();                    
                        }
                        T.startField("coordIndex");
                        T.startMFValue();

                        if ( MeshCont != null )
                        {
                            Vector coordIndex = (Vector)MeshCont.get("positionIndex");                    
                            if ( (MeshCont != null) && (coordIndex != null) )
                                for(int k = 0 ; k < coordIndex.size(); k += 3 )
                                {
                                    T.putInt(((Long)coordIndex.get(k)).intValue());
                                    T.putInt(((Long)coordIndex.get(k+1)).intValue());
                                    T.putInt(((Long)coordIndex.get(k+2)).intValue());
                                    T.putInt(-1);
                                }  
                        }
                        T.finishMFValue();
                        T.finishField();
                        T.startField("normalIndex");
                        T.startMFValue();

                        if ( MeshCont != null )
                        {
                            Vector normIndex = (Vector)MeshCont.get("normalIndex");                    
                            if ( (MeshCont != null) && (normIndex != null) )
                                for(int k = 0 ; k < normIndex.size(); k += 3 )
                                {
                                    T.putInt(((Long)normIndex.get(k)).intValue());
                                    T.putInt(((Long)normIndex.get(k+1)).intValue());
                                    T.putInt(((Long)normIndex.get(k+2)).intValue());
                                    T.putInt(-1);
                                }  
                        }
                        T.finishMFValue();
                        T.finishField();
                        // Written only when metadata supplied a crease angle.
                        if ( crAngle != -1 )
                        {
                            T.startField("creaseAngle");
                            T.putFloat(crAngle);
                            T.finishField();
                        }
                        T.finishNode();
                        T.finishField();                  
                        // Closes the separately opened Shape; a node that is itself a Shape closes
                        // after the recursion.
                        if ( !blocktype.equals("Shape") ) T.finishNode();
                    }
                }
                // The recursion runs on both first and repeat visits, so the children of a model
                // with several parents are listed again under each parent, as USE after the first
                // time.
                processChildren(chInfo.name, T, Sc);
                if ( !blocktype.equals("Shape") ) 
                {
                        T.finishMFValue();
                        T.finishField();
                }
                T.finishNode();
                if ( vis == 0 )
                {
                    T.finishMFValue();
                    T.finishField();
                    T.finishNode();
                }
            }                
    }
}

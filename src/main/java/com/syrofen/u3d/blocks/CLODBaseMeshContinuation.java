/*
 * Decodes a mesh continuation block and joins it with the declaration that a CLODMeshBlock stored
 * under the same name in trav.blockInfo. Positions and normals are plain F32 values, and faces
 * come from a bit reader; all are appended to lists that may already hold data from earlier
 * continuations. Once the accumulated position count reaches the declared count the whole mesh is
 * emitted and the lists cleared; otherwise the lists, database and user are appended to the
 * declaration list and stored back for the next continuation.
 */
package com.syrofen.u3d.blocks;

import com.syrofen.jgdb.api.gdb.Database;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.User;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.u3d.main.u3dTraverse;
import com.syrofen.u3d.memory.datatypes.U32;
import com.syrofen.u3d.memory.u3dBlock;
import com.syrofen.u3d.u3decode.BitStreamRead;

import java.util.Arrays;
import java.util.Vector;

public class CLODBaseMeshContinuation extends BlockInstance
{

    /**
     * Added to each count to form the context for compressed index reads; with 8 base positions
     * the position context is 1032.
     */
    private final static int staticFull = 1024;
    
    /**
     * Faces, positions and normals gathered so far for the current mesh, possibly across several
     * continuation blocks.
     */
    Vector m_vFaces;
    Vector m_vPositions;
    Vector m_vNormals;
    /**
     * Database, mesh and user travel with the lists between blocks; the user is the key for each
     * triangle's extra data.
     */
    Database m_db;
    Mesh m_mesh;
    User m_user;

    public class Normal extends CLODProgressiveMeshContinuation.Normal
    {
    }

    public CLODBaseMeshContinuation(u3dBlock new_block)
    {
        super(new_block);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void read(u3dTraverse trav) throws Exception
    {
        trav.startBlock(this.m_blockType.intValue(), "CLOD Base Mesh Continuation");
        this.SetData(this.m_data);
        
        String name= m_stream.getString().stringValue();
        trav.putField("name", name);
        
        // Removed up front so a failed read leaves no entry; it is put back only when more
        // positions are still expected.
        Vector blockData = (Vector) trav.blockInfo.get(name);
        trav.blockInfo.remove(name);
        
        if (blockData == null)
            throw new Exception("The blockData for mesh " + name + " is not found.");
        
        // The size tells whether this is the first continuation or a later one; sizes other than
        // the traverser's two accepted values are rejected.
        if (!((blockData.size()==(trav.declarationDataSize)) || (blockData.size()==trav.continuationDataSize)))
        throw new Exception("Illegal declaration info size.");
        
        // Index 1 is the declared position count, after the face count at index 0.
        int posCount = ((Integer)blockData.get(1)).intValue();
        

        int pos_count;
        int normal_count;
        int face_count;
        int dcolor_count;
        int scolor_count;
        int tcolor_count;
        
        
        trav.putField("chain_index", m_stream.getU32().intValue());        
        
        // Counts for this block only, in stream order: faces, positions, normals, diffuse,
        // specular, texture coordinates.
        face_count = m_stream.getU32().intValue();
        pos_count = m_stream.getU32().intValue();
        normal_count = m_stream.getU32().intValue();
        dcolor_count = m_stream.getU32().intValue();
        scolor_count = m_stream.getU32().intValue();
        tcolor_count = m_stream.getU32().intValue();
        
        // Later continuation: take the five objects at indices 11 to 15, then remove them from the
        // highest index down so lower indices do not shift mid-removal.
        if (!(blockData.size()==trav.declarationDataSize))
        {
            if (!(blockData.size()==trav.continuationDataSize))
                System.out.println("Illegal blockdata size!");
            m_vFaces = (Vector) blockData.get(11);
            m_vPositions =  (Vector) blockData.get(12);
            m_vNormals =  (Vector) blockData.get(13);
            m_db = (Database) blockData.get(14);
            m_mesh = ((Mesh) m_db.meshFirst().nextElement());
            m_user = (User) blockData.get(15);
            blockData.remove(15);
            blockData.remove(14);
            blockData.remove(13);
            blockData.remove(12);
            blockData.remove(11);
        }
        else
        {
            // First continuation: start empty lists and a new database with one mesh and a
            // registered user.
            m_vFaces=new Vector();
            m_vPositions=new Vector();
            m_vNormals=new Vector();
            m_db = Database.create("oracle");
            m_mesh = m_db.newMesh();
            m_user = m_mesh.registerUser();
        }

        for (int i=0; i<pos_count; i++){
            double [] dblArr  = {0,0,0};
            dblArr[0]=m_stream.getF32().floatValue();
            dblArr[1]=m_stream.getF32().floatValue();
            dblArr[2]=m_stream.getF32().floatValue();
            // Each position is widened to double and stored as a vertex, so an index into
            // m_vPositions counts positions across all blocks so far.
            m_vPositions.add(m_mesh.newVertex(m_db.newPoint(dblArr)));
        }

        for (int i=0; i<normal_count; i++){
            Normal n = new Normal();
            double [] _pos = {0,0,0};
            _pos[0]=m_stream.getF32().floatValue();
            _pos[1]=m_stream.getF32().floatValue();
            _pos[2]=m_stream.getF32().floatValue();
            n.Set((float)_pos[0], (float)_pos[1], (float)_pos[2]);
            m_vNormals.add(n);
        }


        // Texture coordinates, four F32 each, are read only to move the stream past them.
        for (int i=0; i<tcolor_count; i++)
        {
            m_stream.getF32();
            m_stream.getF32();
            m_stream.getF32();
            m_stream.getF32();
        }

        long shading_ID =0;
        int cShading = 1 + 0;

        int rBasePositionCount = pos_count;
        int rBaseNormalCount = normal_count;
        int rBaseDiffColorCnt = dcolor_count;
        int rBaseSpecColorCnt = scolor_count;
        int rBaseTexCoordCnt = tcolor_count;

        int [] data = m_stream.dataEx();
        BitStreamRead reader = new BitStreamRead(data);
        U32 out = new U32(0L);

        for( int f = 0; f < face_count; f++)
        {
            Vertex[] vs = new Vertex[3];
            // Per-face record: [0] orientation, always 0, [1] shading ID, [2..4] normal indices,
            // [5..7] position indices, [8] this face's index in m_vFaces.
            Vector additionalInfo = new Vector();

            reader.readCompressedU32(cShading, out);
            
            shading_ID=out.longValue();
            int orientation=0;

            additionalInfo.add(new Integer(orientation));
            additionalInfo.add(new Long(shading_ID));
            
            int[] vertexes = new int[3];
            int[] normals = new int[3];
            
            for( int v = 0; v < 3; v++)
            {
                // Each corner has compressed reads: position, normal, then one texture coordinate
                // per texture layer of the face's shading. The texture values are dropped but
                // still have to be read to stay aligned.
                reader.readCompressedU32(rBasePositionCount + CLODBaseMeshContinuation.staticFull, out);
                vertexes[v]=out.intValue();
                // Checked against all positions accumulated so far, so a face may use positions
                // from an earlier block.
                if (vertexes[v] < 0 || vertexes[v] >= m_vPositions.size())
                    throw new Exception("Illegal file format: position index in mesh \"" + name + "\" is out of range.");
                vs[v] = (Vertex)m_vPositions.get(vertexes[v]);

                reader.readCompressedU32(rBaseNormalCount + CLODBaseMeshContinuation.staticFull, out);
                // Normal indices are not range-checked here; that happens when the mesh is
                // emitted.
                normals[v]=out.intValue();

                // The layer count comes from the declaration's per-shading array; a shading ID at
                // or past its length throws ArrayIndexOutOfBoundsException.
                for (int t = 0; t < ((int[]) trav.textureLayers.get(name))[(int) shading_ID]; t++)
                    reader.readCompressedU32(rBaseTexCoordCnt + CLODBaseMeshContinuation.staticFull, out);

            }

            Triangle tr = m_mesh.newTriangle(vs);
            
            additionalInfo.add(new Integer(normals[0]));
            additionalInfo.add(new Integer(normals[1]));
            additionalInfo.add(new Integer(normals[2]));
            additionalInfo.add(new Integer(vertexes[0]));
            additionalInfo.add(new Integer(vertexes[1]));
            additionalInfo.add(new Integer(vertexes[2]));
            // Taken before the add, so this is the face's own zero-based index.
            additionalInfo.add(new Integer(m_vFaces.size()));

            tr.setUserData(this.m_user, additionalInfo);
            m_vFaces.add(tr);
        }
        
        // Emit only when the declared position count is reached; declared 100 with 60 positions in
        // the first block and 40 in the second gives output after the second.
        if( posCount == m_vPositions.size() )
        {
            trav.putField("face_count", m_vFaces.size());
            trav.putField("pos_count", m_vPositions.size());
            trav.putField("normal_count", m_vNormals.size());
            trav.putField("dcolor_count", 0L);
            trav.putField("scolor_count", 0L);
            trav.putField("texturec_count", 0L);
            
            for (int i=0; i<m_vPositions.size(); i++)
            {
                Vertex pos = (Vertex)m_vPositions.get(i);
                trav.putVec("position", (float)(pos.getPoint()).position().x(), (float)(pos.getPoint()).position().y(), (float)(pos.getPoint()).position().z());
            }

            int[] newNrmInds;
            // Maps original normal indices to new ones numbered by first use, so unused normals
            // are dropped from the output.
            newNrmInds=new int[m_vNormals.size()];
            // -1 marks normals that have not been remapped yet
            Arrays.fill(newNrmInds, -1);
            int newNInd=0;
            Vector normals = new Vector();
            
            for (int i=0; i<m_vFaces.size(); i++)
            {
                Triangle face = (Triangle) m_vFaces.get(i);
                Vector addInf = (Vector) face.userData(this.m_user);
                trav.putField("shadingID", ((Long)addInf.get(1)).longValue());
                for (int v=0; v<3; v++)
                {
                    trav.putField("positionIndex", ((Integer)addInf.get(5+v)).intValue());
                    //normals
                    int oldNInd = ((Integer)addInf.get(2+v)).intValue();
                    if (oldNInd < 0 || oldNInd >= newNrmInds.length)
                        throw new Exception("Illegal file format: normal index in mesh \"" + name + "\" is out of range.");
                    
                    // Corners using old normals 5, 2, 5 get new indices 0, 1, 0, and the output
                    // list holds normal 5 then normal 2.
                    if (newNrmInds[oldNInd]==-1)
                    {
                        newNrmInds[oldNInd]=newNInd;
                        normals.add(m_vNormals.get(oldNInd));
                        newNInd++;
                    }
                    trav.putField("normalIndex", newNrmInds[oldNInd]);
                    
                    //texcoord;
                    trav.putField("texColorIndex", 0L);
                }
            }
            
            //put normal data

            Normal norm;

            // Normals go out in their new order, so each emitted normalIndex points into this
            // list.
            for (int i=0; i<normals.size();i++)
             {
                norm = (Normal) normals.get(i);
                trav.putVec("normal", norm.X, norm.Y, norm.Z);
             }
            
            // The database, mesh and user are dropped with blockData here, since nothing stores
            // them back.
            m_vFaces.clear();
            m_vPositions.clear();
            m_vNormals.clear();
            
            this.readMetadata(trav);
            
            trav.finishBlock();
        }
        else
        {
            // Appended in order at indices 11 to 15, matching the indices the next continuation
            // reads.
            blockData.add(m_vFaces);
            blockData.add(m_vPositions);
            blockData.add(m_vNormals);
            blockData.add(m_db);
            blockData.add(m_user);

            // Stored back under the same name; the next block's size check relies on these five
            // extra entries.
            trav.blockInfo.put(name, blockData);

            this.readMetadata(trav);

            trav.finishBlock();
        }
    }
}

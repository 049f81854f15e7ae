package com.syrofen.u3d.blocks;

import com.syrofen.jgdb.api.gdb.Database;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.User;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.u3d.main.u3dTraverse;
import com.syrofen.u3d.memory.datatypes.U16;
import com.syrofen.u3d.memory.datatypes.U32;
import com.syrofen.u3d.memory.datatypes.U8;
import com.syrofen.u3d.memory.u3dBlock;
import com.syrofen.u3d.u3decode.BitStreamRead;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Inherits m_data, m_stream, m_blockType, SetData and readMetadata, which read uses for the block
 * header, payload and trailing metadata.
 */
public class CLODProgressiveMeshContinuation extends BlockInstance {
	
	/**
	 * Context numbers passed to the BitStreamRead read calls to select the model for each kind of
	 * value; cStayMove is used with an added prediction of 0 to 4, so values 21 through 25 all
	 * belong to it and the numbering resumes at 26.
	 */
	static int cZero = 1, cFaceCnt = 2, cShading = 3, cFaceOrnt = 4, cThrdPosType = 5, cLocal3rdPos = 6,
			  cDiffuseCount = 7, cDiffuseColorSign = 8, cSpecularCount = 9, cSpecularColorSign = 10,
			  cColorDiffR = 11, cColorDiffG = 12, cColorDiffB = 13, cColorDiffA = 14,	 
			  cTexCoordCount = 15, cTexCoordSign = 16, cTexCDiffU = 17, cTexCDiffV = 18, cTexCDiffS = 19, cTexCDiffT = 20,
			  cStayMove = 21, cPosDiffSign = 26, cPosDiffX = 27, cPosDiffY = 28, cPosDiffZ = 29,
			  cDiffuseKeepChange = 30, cDiffuseChangeType = 31, cDiffuseChangeIndexNew = 32,
			  cDiffuseChangeIndexLocal = 33, cDiffuseChangeIndexGlobal = 34,
			  cSpecularKeepChange = 35, cSpecularChangeType = 36, cSpecularChangeIndexNew = 37,
			  cSpecularChangeIndexLocal = 38, cSpecularChangeIndexGlobal = 39,
			  cTCKeepChange = 40, cTCChangeType = 41, cTCChangeIndexNew = 42,
			  cTCChangeIndexLocal = 43, cTCChangeIndexGlobal = 44,
			  cColorDup = 45, cColorIndexType = 46, cColorIndexLocal = 47, cColorIndexGlobal = 48,
			  cTexCDup = 49, cTexCIndexType = 50, cTextureIndexLocal = 51, cTextureIndexGlobal = 52,
     		  cNormlCnt = 53, cDiffNormalX = 54, cDiffNormalY = 55, cDiffNormalZ = 56,
		      cNormlIdx = 57, cDiffNormalSign = 58;
	
	/**
	 * Threshold for treating an edge vector or cross product as zero in CalculateFaceNormalX;
	 * every component must be strictly below it.
	 */
	float IFX_LEN_EPSILON = 0.0000001f;	
	/**
	 * When 1 minus the cosine between two quaternions is not above this value, Interpolate falls
	 * back to linear weights instead of dividing by a sine close to zero.
	 */
	float IFXSLERP_DELTA = 0.000001f;

	/**
	 * Geometry database, the mesh built in it, and the user handle under which every triangle
	 * keeps its user-data vector; all three are created at resolution 0 or restored from
	 * blockData.
	 */
	Database m_db;
	Mesh m_mesh;
	User m_user;
	
	/**
	 * Bit reader over the block's remaining payload; every per-step reader pulls its next values
	 * from it, so the call order in read fixes the bit layout.
	 */
	BitStreamRead m_reader;
	
	/**
	 * Shared output holders that each read call overwrites, so a value has to be copied out
	 * (intValue, shortValue) before the next read.
	 */
	U8 out8 = new U8();
	U16 out16 = new U16();
	U32 out32 = new U32(0);
	
	/**
	 * Faces in creation order; each face's user-data entry 8 equals its slot here, and
	 * moveFacesPositions replaces faces in place to keep that true.
	 */
	Vector m_vFaces;
	/**
	 * Vertices by position index; step i appends exactly one vertex, so a position's index is the
	 * step that created it.
	 */
	Vector m_vPositions;
	/**
	 * Decoded normals; face corners refer to them by index through user-data entries 2 to 4.
	 */
	Vector m_vNormals;	
	
	/**
	 * Faces chosen in the current step to move from the split position to the new one; filled by
	 * readStayMoveInfo and emptied by moveFacesPositions.
	 */
	Vector m_facesToMove;
	
	/**
	 * The current step's new vertex, created at the origin and given its coordinates by
	 * readNewPositionInfo.
	 */
	Vertex m_vNewPos;
	
	/**
	 * m_nNewPos is the current step number and also the new vertex's position index, m_splitPos is
	 * the decoded index of the position being split, and m_newFacesCnt is how many faces this step
	 * appended to m_vFaces.
	 */
	int m_nNewPos, m_splitPos, m_newFacesCnt, m_faceCnt, m_posCnt,
		m_normalCnt, m_diffCnt, m_specCnt, m_texCnt;
	
	/**
	 * Inverse quantization factors for position and normal deltas, loaded from blockData entries 6
	 * and 7.
	 */
	float m_posIQ, m_fInverseQuantNormal;
	float m_texIQ, m_diffIQ, m_specIQ;

	/**
	 * Added to a running count (the step number or the position count) to form the context passed
	 * to readCompressedU32 when an index is read.
	 */
	private static final int staticFull = 1024;

	public CLODProgressiveMeshContinuation(u3dBlock b){
		super(b);
	}
	
    /**
     * Decodes resolutions start_res up to end_res of the named mesh. It either starts new state
     * (start 0) or takes over the state a previous block saved, runs every step, and then either
     * writes the whole mesh out (end equals the total position count) or saves the state back for
     * the next block.
     */
    @Override
    public void read(u3dTraverse traverse) throws Exception {
        m_facesToMove = new Vector();
        m_nNewPos = -1;

        SetData(m_data);
        String name = m_stream.getString().stringValue();
        // The declaration block or an earlier continuation stored this data under the mesh name;
        // it is removed here and put back at the end only if the mesh is still incomplete.
        Vector blockData = (Vector) traverse.blockInfo.get(name);
        traverse.blockInfo.remove(name);

        if (blockData == null)
            throw new Exception("The blockData for mesh " + name + " is not found.");
        // Only the two layouts traverse defines are accepted: the declaration size, or the
        // continuation size that also holds the five carried-over state entries.
        if (blockData.size()!=traverse.declarationDataSize && blockData.size()!=traverse.continuationDataSize) 
            throw new Exception("Unexpected error.");

        // Entries 6 and 7 are the position and normal inverse quantization factors; entry 1 is the
        // total position count that the last resolution must reach.
        m_posIQ = (Float) blockData.get(6);
        m_fInverseQuantNormal = (Float) blockData.get(7);

        int pos_count = (Integer) blockData.get(1);
        int chIndex = m_stream.getU32().intValue();
        if (chIndex!=0) throw new Exception("Unexpected error.");
        int start_res = m_stream.getU32().intValue();
        int end_res = m_stream.getU32().intValue();
        // Example: start 3 and end 7 with 10 positions passes; an end of 11, or a start above the
        // end, throws.
        if (start_res < 0 || end_res < start_res || end_res > pos_count)
            throw new Exception("Illegal resolution range: " + start_res + " - " + end_res);

        // Output is opened only by the block that completes the mesh; earlier blocks only extend
        // the stored state.
        if (pos_count == end_res) {
        	traverse.startBlock(m_blockType.intValue(), "CLOD Progressive Mesh Continuation");
        	traverse.putField("name", name);
        	traverse.putField("chain_index", chIndex);
        }

        // A nonzero start continues a mesh left by an earlier block, so the saved state in entries
        // 11 to 15 must be present.
        if (start_res != 0) {

            if (blockData.size() != traverse.continuationDataSize)
                throw new Exception("Illegal blockdata size!");

            m_vFaces = (Vector) blockData.get(11);
            m_vPositions = (Vector) blockData.get(12);
            m_vNormals = (Vector) blockData.get(13);
            m_db = (Database) blockData.get(14);
            // The mesh is taken as the first one in the restored database.
            m_mesh = (Mesh) m_db.meshFirst().nextElement();
            m_user = (User) blockData.get(15);
            // Removed from the highest index down so that no removal shifts an entry still to be
            // removed; this returns blockData to the size it had before the state was appended.
            blockData.remove(15);
            blockData.remove(14);
            blockData.remove(13);
            blockData.remove(12);
            blockData.remove(11);
        } else {
            // Resolution 0 starts from empty lists with a new database, mesh and user handle.
            m_vFaces = new Vector();
            m_vPositions = new Vector();
            m_vNormals = new Vector();
            m_db = Database.create("oracle");
            m_mesh = m_db.newMesh();
            m_user = m_mesh.registerUser();
        }

        // The rest of the block payload is the bit stream for all the steps of this block.
        int[] data = m_stream.dataEx();
        m_reader = new BitStreamRead(data);

        // Each step i adds position i. Its reads run in stream order: split index, color and
        // texture counts, new faces, stay/move flags, new position, then normals. The step's index
        // equals its slot in m_vPositions only when the steps run in order from the count the
        // previous block reached.
        for (int i = start_res; i < end_res; i++) {
            m_nNewPos = i;
            double[] dZero3 = new double[]{0,0,0};
            // Starts at the origin; readNewPositionInfo sets its real coordinates once the split
            // position is known.
            m_vNewPos = m_mesh.newVertex(m_db.newPoint(dZero3));

            // The context for the split index depends on the step: cZero for the first, otherwise
            // i + staticFull, where i is the number of positions that exist to choose from.
            if (i == 0)
                m_reader.readCompressedU32(cZero, out32);
            else
                m_reader.readCompressedU32(i + staticFull, out32);

            m_splitPos = out32.intValue();
            // Captured before this step's faces are added, so sFaces holds only the older faces
            // that may stay or move.
            Vector sFaces = getFacesWithPos(m_splitPos);
            readDiffuseColorInfo();
            readSpecularColorInfo();
            readTextureCoordInfo();
            m_reader.readCompressedU32(cFaceCnt, out32);
            m_newFacesCnt = out32.intValue();

            readNewFacePositionInfo(m_newFacesCnt);
            // The prediction reads the faces just appended, which are the last m_newFacesCnt
            // entries of m_vFaces.
            Vector preds = predictStayOrMove(sFaces, m_newFacesCnt);
            // A fresh queue, so only this step's moves are collected by readStayMoveInfo.
            m_facesToMove = new Vector();
            readStayMoveInfo(sFaces, preds);
            readMoveFaceInfo();
            readNewFaceInfo();
            readNewPositionInfo();
            // Appended before readNewNormalInfo, which looks the new vertex up by its index
            // m_nNewPos.
            m_vPositions.add(m_vNewPos);
            readNewNormalInfo();
        }

        if (pos_count == end_res) {

        	// The counts are taken from the full state after the last step.
        	traverse.putField("face_count", m_vFaces.size());
        	traverse.putField("pos_count", m_vPositions.size());
        	traverse.putField("normal_count", m_vNormals.size());

        	// The per-step readers reject any diffuse, specular or texture coordinate count above
        	// zero, so these counts are written as zero.
        	traverse.putField("dcolor_count", 0L);
        	traverse.putField("scolor_count", 0L);
        	traverse.putField("texturec_count", 0L);
        	
        	// Positions are written in index order, which is the order their steps created them.
        	for (int i = 0; i < m_vPositions.size(); i++) {
        		Vertex pos = (Vertex) m_vPositions.get(i);
        		traverse.putVec("position", (float) pos.getPoint().position().x(), (float) pos.getPoint().position().y(), (float) pos.getPoint().position().z());
        	}

        	// renumber normals in order of first use
        	int[] newNrmInds = new int[m_vNormals.size()];
        	// -1 marks a normal not yet seen; for example, if corners refer to old normals 4, 4,
        	// 1, 0 in that order, they are written as 0, 0, 1, 2, and normals no corner refers to
        	// are not written.
        	Arrays.fill(newNrmInds, -1);
        	int newNInd = 0;
        	Vector normals = new Vector();

        	for (int i = 0; i < m_vFaces.size(); i++) {
        		Triangle face = (Triangle) m_vFaces.get(i);
        		Vector addInf = (Vector) face.userData(m_user);
        		// Per face the output is its shading id followed, for each of its three corners,
        		// by position index, renumbered normal index and a zero texture/color index.
        		traverse.putField("shadingID", ((Long) addInf.get(1)).longValue());

        		for (int v = 0; v < 3; v++) {
        			traverse.putField("positionIndex", ((Integer) addInf.get(5 + v)).intValue());
        			int oldNInd = (Integer) addInf.get(2 + v);
        			if (newNrmInds[oldNInd] == -1) {
        				newNrmInds[oldNInd] = newNInd;
        				normals.add((Normal) m_vNormals.get(oldNInd));
        				newNInd++;
        			}
        			traverse.putField("normalIndex", newNrmInds[oldNInd]);
        			traverse.putField("texColorIndex", 0L);
        		}
        	}

        	// Normals follow all faces, in first-use order so they match the renumbered indices.
        	for (int i = 0; i < normals.size(); i++) {
        		Normal norm = (Normal) normals.get(i);
        		traverse.putVec("normal", norm.X, norm.Y, norm.Z);
        	}

        	// The state is dropped once written, since no later block continues a completed mesh.
        	m_vFaces.clear();
        	m_vPositions.clear();
        	m_vNormals.clear();

        	readMetadata(traverse);
        	traverse.finishBlock();
        }else{
            // The mesh is still incomplete: the state is appended so it sits at entries 11 to 15
            // for the next continuation block, and the data is stored again under the same name.
            blockData.add(m_vFaces);
            blockData.add(m_vPositions);
            blockData.add(m_vNormals);
            blockData.add(m_db);
            blockData.add(m_user);

            traverse.blockInfo.put(name, blockData);
        }
    }

    /**
     * Predicts for each face around the split position a value of 0, 1 or 2, in face order. The
     * third corners (user-data 7) of the new faces are gathered without duplicates into thsl for
     * orientation 1 and thsr for any other. For each old face the corners after and before the
     * split corner in the cyclic order 5, 6, 7 are tested: next corner in thsr gives 1, previous
     * in thsr gives 2, next in thsl gives 2, previous in thsl gives 1; thsr is tested first and no
     * match gives 0.
     */
    private Vector predictStayOrMove(Vector faces, int nfc) throws Exception{
		Vector thsl = new Vector();
		Vector thsr = new Vector();

		for (int j = 0; j < nfc; j++) {
			// The new faces are the last nfc entries, for example entries 18 and 19 when there are
			// 20 faces and nfc is 2.
			Triangle fc = (Triangle)m_vFaces.get(m_vFaces.size() - nfc + j);
			Vector addData = (Vector)fc.userData(m_user);
			Vector ths;
			if (((Integer)addData.get(0)).intValue() == 1)
				ths = thsl;
			else
				ths = thsr;
			boolean needToAdd = true;
			for (int k = 0; k < ths.size(); k++) {
				if (((Integer)ths.get(k)).intValue() == ((Integer)addData.get(7)).intValue()) {
					needToAdd = false;
					break;
				}
			}
			if (needToAdd)
				ths.add(new Integer(((Integer)addData.get(7)).intValue()));
		}

		Vector prs = new Vector();
		for (int j = 0; j < faces.size(); j++) {
			Triangle fc = (Triangle)faces.get(j);
			Vector addData = (Vector)fc.userData(m_user);

			int prediction = 0;
			// Worked case: split 4, face corners (4, 9, 2); thsr holding 9 gives 1, while thsr
			// holding only 2 gives 2.
			if (((Integer)addData.get(5)).intValue() == m_splitPos) {
				if (getElPos((Integer)addData.get(6), thsr) >= 0)
					prediction = 1;
				else if (getElPos((Integer)addData.get(7), thsr) >= 0)
					prediction = 2;
				else if (getElPos((Integer)addData.get(6), thsl) >= 0)
					prediction = 2;
				else if (getElPos((Integer)addData.get(7), thsl) >= 0)
					prediction = 1;
			} else if (((Integer)addData.get(6)).intValue() == m_splitPos) {
				if (getElPos((Integer)addData.get(7), thsr) >= 0)
					prediction = 1;
				else if (getElPos((Integer)addData.get(5), thsr) >= 0)
					prediction = 2;
				else if (getElPos((Integer)addData.get(7), thsl) >= 0)
					prediction = 2;
				else if (getElPos((Integer)addData.get(5), thsl) >= 0)
					prediction = 1;
			} else if (((Integer)addData.get(7)).intValue() == m_splitPos) {
				if (getElPos((Integer)addData.get(5), thsr) >= 0)
					prediction = 1;
				else if (getElPos((Integer)addData.get(6), thsr) >= 0)
					prediction = 2;
				else if (getElPos((Integer)addData.get(5), thsl) >= 0)
					prediction = 2;
				else if (getElPos((Integer)addData.get(6), thsl) >= 0)
					prediction = 1;
			} else {
				// Every face here came from the split position's face list, so one corner has to
				// be the split position.
				throw new Exception("Illegal vertex numbers!");
			}

			prs.add(prediction);
		}

		return prs;
	}

    /**
     * Reads one stay/move flag per face around the split position in sFs order and queues faces
     * whose flag is 1. A face with prediction 0 takes a context from faces already decided in this
     * call: 3 if it shares a non-split corner with a moved face, otherwise 4 if it shares one with
     * a staying face. The context used is cStayMove plus the prediction, so 21 to 25. The return
     * value is always 1.
     */
    private int readStayMoveInfo(Vector sFs, Vector prs){
    	Vector vStayPoses = new Vector();
    	Vector vMovePoses = new Vector();

    	for(int j = 0; j < sFs.size(); j++){
    		int StayMovePrediction = (Integer) prs.get(j);
    		Triangle face = (Triangle)  sFs.get(j);
    		Vector ainf = (Vector)  face.userData(m_user);

    		// The moved corners are checked first, so a face touching both moved and staying
    		// corners gets 3.
    		if (StayMovePrediction == 0){
    			for (int k = 0; k < vMovePoses.size(); k++) {
    				Integer tInt = (Integer)vMovePoses.get(k);
    				for (int l = 0; l < 3; l++) {
    					if (((Integer)ainf.get(5 + l)).intValue() == tInt) {
    						StayMovePrediction = 3;
    						break;
    					}
    				}
    			}
    		}

    		if (StayMovePrediction == 0) {
    			for (int k = 0; k < vStayPoses.size(); k++) {
    				Integer tInt = (Integer)vStayPoses.get(k);
    				for (int l = 0; l < 3; l++) {
    					if (((Integer)ainf.get(5 + l)).intValue() == tInt.intValue()) {
    						StayMovePrediction = 4;
    						break;
    					}
    				}
    			}
    		}

    		// A flag of 1 means move; any other value counts as stay.
    		m_reader.readCompressedU8(cStayMove + StayMovePrediction, out8);
    		if (out8.shortValue() == 1) {
    			m_facesToMove.add(face);

                // Only non-split corners are recorded, since the split corner belongs to every
                // face in sFs.
                for (int k = 0; k < 3; k++) {
                    if (((Integer)ainf.get(5 + k)).intValue() != m_splitPos) {
                        vMovePoses.add(new Integer(((Integer)ainf.get(5 + k)).intValue()));
                    }
                }

            } else {
                for (int k = 0; k < 3; k++) {
                    if (((Integer)ainf.get(5 + k)).intValue() != m_splitPos) {
                        vStayPoses.add(new Integer(((Integer)ainf.get(5 + k)).intValue()));
                    }
                }
            }
    	}
    	return 1;
    }
    
    /**
     * Linear search returning the first index of elVal in v, or -1; callers only test whether the
     * result is at least 0.
     */
    private int getElPos(int elVal, Vector v) {
    	for (int i = 0; i < v.size(); i++) {
    			Integer I = (Integer)v.get(i);
    			if (I.intValue() == elVal) {
    					return i;
    				}
    	} 
    	return -1;
    }

    /**
     * Moves each queued face from the split position to the new one. The first corner (user-data
     * 5, 6, 7) equal to m_splitPos gets m_nNewPos in the user data, a new triangle is built with
     * m_vNewPos in that corner and the other two vertices kept, it takes the same user-data vector
     * and the slot trPos in m_vFaces, and the old triangle is removed from the mesh. The queue is
     * emptied afterwards, so anything that reads m_facesToMove for this step has to run first.
     */
    private int moveFacesPositions() throws Exception{    	
    	for (int i = 0; i < m_facesToMove.size(); i++) {
    			Triangle face = (Triangle) m_facesToMove.get(i);
    			Vector vUsData = (Vector) face.userData(m_user);
    			Vertex vs[] = new Vertex[3];
    			int trPos = ((Integer)vUsData.get(8)).intValue();
    			
    			if (((Integer)vUsData.get(5)).intValue() == m_splitPos) {
    						vUsData.set(5, m_nNewPos);
    						vs[0] = m_vNewPos;
                            vs[1] = face.getVertex(1);
                            vs[2] = face.getVertex(2);

                            Triangle newTr = m_mesh.newTriangle(vs);
                            // The same user-data vector is attached, so entry 8 still matches the
                            // slot trPos.
                            newTr.setUserData(m_user,vUsData);
                            m_vFaces.set(trPos,newTr);
                            m_mesh.removeTriangle(face);
                        }
                else if (((Integer)vUsData.get(6)).intValue() == m_splitPos) {
                    				vUsData.set(6, m_nNewPos);
                                    vs[0] = face.getVertex(0);
                                    vs[1] = m_vNewPos;
                                    vs[2] = face.getVertex(2);
                                    Triangle newTr = m_mesh.newTriangle(vs);
                                    newTr.setUserData(m_user,vUsData);
                                    m_vFaces.set(trPos,newTr);
                                    m_mesh.removeTriangle(face);
                    			}
                else if (((Integer)vUsData.get(7)).intValue() == m_splitPos) {
                    				vUsData.set(7, m_nNewPos);
                                    vs[0] = face.getVertex(0);
                                    vs[1] = face.getVertex(1);
                                    vs[2] = m_vNewPos;
                                    Triangle newTr = m_mesh.newTriangle(vs);
                                    newTr.setUserData(m_user,vUsData);
                                    m_vFaces.set(trPos,newTr);
                                    m_mesh.removeTriangle(face);
                    			}
                else
                	throw new Exception("Illegal face in vector of faces to move.");
            }
    	m_facesToMove.clear();
    	return 1;
    }
    
	/**
	 * Returns the faces around position sPos ordered by descending face index (user-data 8); for
	 * example, faces 2, 7 and 4 come back as 7, 4, 2. A position not yet created (sPos at or
	 * beyond the count) yields an empty vector, which is always the case in the first step.
	 */
	private Vector getFacesWithPos(int sPos){
    	Vector fWithPos = new Vector();
    	if(sPos >= m_vPositions.size())
    		return new Vector();
    	Vertex pos = (Vertex)m_vPositions.get(sPos);
    	Enumeration en = pos.triangleFirst();
    	Triangle temp;
    	Vector inf;
    	Integer npos;
    	// The TreeMap keyed by face index sorts in ascending order, and the loop below walks it
    	// backwards.
    	TreeMap mapfaces = new TreeMap();
    	for (int i = 0; i < pos.triangleCount(); i++) {
    		temp = (Triangle)en.nextElement();
    		inf = (Vector)temp.userData(m_user);
			npos = (Integer)inf.get(8);
			mapfaces.put(npos,temp);
    	}
		if(pos.triangleCount() > 0){
			Triangle[] trArr = (Triangle[])mapfaces.values().toArray(new Triangle[0]);
			for(int i = mapfaces.size() - 1; i >= 0; i--)
				fWithPos.add(trArr[i]);
		}

    	return fWithPos;
    }
    
	/**
	 * Collects, in descending order without duplicates, every corner position of the faces around
	 * nPos and of the queued faces to move. nPos itself is kept only when withNPos is set, and the
	 * new position m_nNewPos only when withNewPos is set.
	 */
	private Vector getNeighbourhoodPositions(int nPos, boolean withNewPos, boolean withNPos){
		Vector vPoses = new Vector();
		Vertex nVertex = (Vertex)m_vPositions.get(nPos);

		Enumeration en = nVertex.triangleFirst();
		for (int i = 0; i < nVertex.triangleCount(); i++){
			Triangle tr = (Triangle)en.nextElement();
			Vector addInf = (Vector) tr.userData(m_user);
			for(int j = 0; j < 3; j++){
				int num = ((Integer)addInf.get(j + 5)).intValue();
				if((withNPos || num != nPos) && (withNewPos || num != m_nNewPos)){							
					putPosToVec(vPoses, num);
				}
			}
		}

		for(int j = 0; j < m_facesToMove.size(); j++){
			Triangle f = (Triangle) m_facesToMove.get(j);
			Vector addInf = (Vector) f.userData(m_user);
			for(int i = 0; i < 3; i++){
				int num = ((Integer)addInf.get(i + 5)).intValue();
				if((num != m_nNewPos || withNewPos) && (num != nPos || withNPos)){
					putPosToVec(vPoses, num);
				}
			}
		}
		return vPoses;
	}

	/**
	 * Inserts nPos into a vector kept in descending order and skips duplicates: 5 into [9, 4, 2]
	 * gives [9, 5, 4, 2], 4 leaves it unchanged, and 1 is appended. The vector passed in is
	 * changed and returned.
	 */
	private Vector putPosToVec(Vector poses, int nPos){
		for (int i = 0; i < poses.size(); i++) {
			if (nPos == ((Integer)poses.get(i)).intValue()) {
				return poses;
			}
			if (nPos > ((Integer)poses.get(i)).intValue()) {
				poses.add(i, new Integer(nPos));
				return poses;
			}
		}
		poses.add(new Integer(nPos));
		return poses;
	}

	/**
	 * Creates the nfCount new faces of this step, each joining the split position, the new
	 * position and a third position. For each face it reads a shading id, an orientation and a
	 * third-position type. Orientation 1 orders the corners (split, new, third) and orientation 2
	 * (new, split, third), so the third corner is always user-data entry 7.
	 */
	private int readNewFacePositionInfo(int nfCount) throws Exception{
    	Vertex vSplit = null;
    	// vSplit stays null when the split index is not yet a created position.
    	if (m_splitPos < m_vPositions.size())
    		vSplit = (Vertex)m_vPositions.get(m_splitPos);

    	Vertex vArr[] = new Vertex[3];
    	int vertexes[] = new int[3];

    	for (int j = 0; j < nfCount; j++) {
    		int orientation = -1;
    		m_reader.readCompressedU32(cShading, out32);
    		long shadingID = out32.longValue();
    		m_reader.readCompressedU8(cFaceOrnt, out8);
    		orientation = out8.shortValue();

    		m_reader.readCompressedU8(cThrdPosType, out8);
    		int thirdVal = -1;
    		if (out8.shortValue() == 2) {
    			// A global index is read with the current position count plus staticFull as its
    			// context.
    			m_reader.readCompressedU32(m_vPositions.size() + staticFull, out32);
    			thirdVal = out32.intValue();
    		}
    		else if (out8.shortValue() == 1) {
    			m_reader.readCompressedU32(cLocal3rdPos, out32);
    			// Built from the split vertex's current triangles and the move queue, which is
    			// empty here because the previous step cleared it; the local value indexes this
    			// descending list, so local 1 in [12, 7, 3] picks position 7.
    			Vector nh = getNeighbourhoodPositions(m_splitPos, false, false);
    			thirdVal = ((Integer)nh.get(out32.intValue())).intValue();
    		}
    		else throw new Exception("Illegal Third Position Index.");
    		Vertex vThird = (Vertex)m_vPositions.get(thirdVal);
    		Triangle tr;
    		if (orientation == 1) {
    			vArr[0] = vSplit;
    			vArr[1] = m_vNewPos;
    			vArr[2] = vThird;
    			vertexes[0] = m_splitPos;
    			vertexes[1] = m_nNewPos;
    			vertexes[2] = thirdVal;
    		    tr = m_mesh.newTriangle(vArr);
    		}
    		else if (orientation == 2) {
    			vArr[0] = m_vNewPos;
    			vArr[1] = vSplit;
    			vArr[2] = vThird;
    			vertexes[0] = m_nNewPos;
    			vertexes[1] = m_splitPos;
    			vertexes[2] = thirdVal;
    			tr = m_mesh.newTriangle(vArr);
    		}
    		else
    			throw new Exception("Illegal face orientation value.");

    		// User-data layout: 0 orientation, 1 shading id, 2 to 4 the normal index per corner
    		// (set later by readNewNormalInfo), 5 to 7 the corner positions, 8 this face's index,
    		// which is m_vFaces.size() just before it is appended.
    		Vector additionalInfo = new Vector();
    		additionalInfo.add(orientation);
    		additionalInfo.add(new Long(shadingID));
    		additionalInfo.add(new Integer(0));
    		additionalInfo.add(new Integer(0));
    		additionalInfo.add(new Integer(0));
    		additionalInfo.add(new Integer(vertexes[0]));
    		additionalInfo.add(new Integer(vertexes[1]));
    		additionalInfo.add(new Integer(vertexes[2]));
    		additionalInfo.add(new Integer(m_vFaces.size()));

    		tr.setUserData(m_user,additionalInfo);
    		m_vFaces.add(tr);
    	}
    	return 1;
    }
    
    private int readNewFaceInfo(){
    	for(int j = 0; j < m_newFacesCnt; j++){
    	}
    	return 1;
    }

	/**
	 * Returns P plus the dequantized delta QPD * IQF, negated when S is 1: P 1.5, S 1, QPD 4 and
	 * IQF 0.25 give 1.5 - 1.0 = 0.5.
	 */
	public float InverseQuant(double P, int S, long QPD, float IQF)
	{ float RV;
	 RV = (float) P;
	 RV +=(1-2*S)*QPD*IQF;
	 return RV;
	}

    /**
     * Sets the new vertex to the split position plus a signed, dequantized delta on each axis.
     */
    private int readNewPositionInfo() throws Exception{
		Vertex splitPosition;
		double dZero[] = new double[]{0,0,0};
		// With no positions yet (the first step), the delta is applied to the origin through a
		// vertex created for that purpose.
		if(m_vPositions.size() == 0){
			splitPosition = m_mesh.newVertex(m_db.newPoint(dZero));
        } else {
        	splitPosition = (Vertex)m_vPositions.get(m_splitPos);
        }

		m_reader.readCompressedU8(cPosDiffSign, out8);
		int sign = out8.shortValue();

		// Only the three low sign bits carry meaning, so exactly the values 0 to 7 pass.
		if (sign != 0 && sign != 1 && sign != 2 && sign != 4 && sign != 3 && sign != 5 && sign != 6 && sign != 7) {
            throw new Exception("Illegal pos sign: " + sign);
        }

		m_reader.readCompressedU32(cPosDiffX, out32);
        long uDx = out32.longValue();
        m_reader.readCompressedU32(cPosDiffY, out32);
        long uDy = out32.longValue();
        m_reader.readCompressedU32(cPosDiffZ, out32);
        long uDz = out32.longValue();

		double[] coords = new double[3];

        // <Position> = <SplitPosition> + (-1)^S * Quant * Inverse Quantization Factor
        coords[0] = InverseQuant(splitPosition.getPoint().position().x(), sign & 1, uDx, m_posIQ);
        // Bit 0 negates x, bit 1 y and bit 2 z; sign 5 negates x and z and leaves y positive.
        coords[1] = InverseQuant(splitPosition.getPoint().position().y(), (sign & 2) >> 1, uDy, m_posIQ);
        coords[2] = InverseQuant(splitPosition.getPoint().position().z(), (sign & 4) >> 2, uDz, m_posIQ);
        	
        m_vNewPos.setPoint(m_db.newPoint(coords));
		return 1;
	}

    /**
     * Reads this step's diffuse color count; any nonzero count throws, so on accepted input the
     * per-color loop reads nothing more.
     */
    private int readDiffuseColorInfo() throws Exception{
		m_reader.readCompressedU16(cDiffuseCount, out16);
		if (out16.intValue() > 0) {
            throw new Exception("Illegal diffuse color count.");
        }

		for (int j = 0; j < out16.shortValue(); j++) {
    		m_reader.readCompressedU8(cDiffuseColorSign, out8);
    		m_reader.readCompressedU32(cColorDiffR, out32);
    		m_reader.readCompressedU32(cColorDiffG, out32);
    		m_reader.readCompressedU32(cColorDiffB, out32);
    		m_reader.readCompressedU32(cColorDiffA, out32);
    	}
		return 1;
	}

    /**
     * Same scheme for specular colors, with its own count and sign contexts but the same
     * per-channel difference contexts cColorDiffR to cColorDiffA.
     */
    private int readSpecularColorInfo() throws Exception{
		m_reader.readCompressedU16(cSpecularCount, out16);
		if (out16.intValue() > 0) {
            throw new Exception("Illegal specular color count.");
        }

		for (int j = 0; j < out16.shortValue(); j++) {
    		m_reader.readCompressedU8(cSpecularColorSign, out8);
    		m_reader.readCompressedU32(cColorDiffR, out32);
    		m_reader.readCompressedU32(cColorDiffG, out32);
    		m_reader.readCompressedU32(cColorDiffB, out32);
    		m_reader.readCompressedU32(cColorDiffA, out32);
    	}
		return 1;
	}
    
    /**
     * Same scheme for texture coordinates: the count must be zero, and each entry would be a sign
     * and four differences.
     */
    private int readTextureCoordInfo() throws Exception{
		m_reader.readCompressedU16(cTexCoordCount, out16);
		if (out16.intValue() > 0) {
            throw new Exception("Illegal tex coord count.");
        }

		for (int j = 0; j < out16.shortValue(); j++) {
    		m_reader.readCompressedU8(cTexCoordSign, out8);
    		m_reader.readCompressedU32(cTexCDiffU, out32);
    		m_reader.readCompressedU32(cTexCDiffV, out32);
    		m_reader.readCompressedU32(cTexCDiffS, out32);
    		m_reader.readCompressedU32(cTexCDiffT, out32);
    	}
		return 1;
	}
    
    /**
     * Each of the three low flag bits that is clear causes one color index read; flag 5 (bits 0
     * and 2 set) reads a single index, for bit 1, and flag 0 reads three.
     */
    private int readNewFaceColorInfo(){
    	m_reader.readCompressedU8(cColorDup, out8);
    	short flag = out8.shortValue();
    	if ((flag & 1) == 0)
    		readColorIndex();
    	if ((flag & 2) == 0)
    		readColorIndex();
    	if ((flag & 4) == 0)
    		readColorIndex();
    	return 1;
    }
    
    /**
     * Type 2 is followed by a local index and type 3 by a global index; any other type reads
     * nothing further.
     */
    private int readColorIndex(){
    	m_reader.readCompressedU8(cColorIndexType, out8);    	
    	short iType = out8.shortValue();
    	if (iType == 2)
    		m_reader.readCompressedU32(cColorIndexLocal, out32);
    	else if (iType == 3)
    		m_reader.readCompressedU32(cColorIndexGlobal, out32);
    	return 1;
    }
    
    private int readNewFaceTextureCoordInfo(){
    	int tLayerCnt = 0;
    	for(int i = 0; i < tLayerCnt; i++){
    		m_reader.readCompressedU8(cTexCDup, out8);
    	}
    	return 1;
    }

    private int readMoveFaceInfo(){
    	for(int j = 0; j < m_facesToMove.size(); j++){
    	}
    	return 1;
    }
	
    /**
     * Computes a face's unit normal from its corner positions (user-data 5 to 7) as the normalized
     * cross product of B - A and C - A. A zero-length edge or a near-zero cross product (collinear
     * corners) yields the marker (-20, 0, 0); a unit normal has X no lower than -1, so callers
     * skip faces whose X is at most -2.
     */
    private Normal CalculateFaceNormalX(Triangle facePosition)
    {
    	Normal rvFaceNormal = new Normal();
    	Normal vZero = new Normal(0.0f, 0.0f, 0.0f);
    	Normal vD1;
    	Normal vD2;    	
    	Vector aI = (Vector)facePosition.userData(m_user);
        ((Integer) aI.get(8)).intValue();

        Vertex vA = (Vertex) m_vPositions.get(((Integer) aI.get(5)).intValue());
        Vertex vB = (Vertex) m_vPositions.get(((Integer) aI.get(6)).intValue());
        Vertex vC = (Vertex) m_vPositions.get(((Integer) aI.get(7)).intValue());

    	vD1 = new Normal();
    	vD2 = new Normal();
    	vD1.Subtract(vB, vA);
    	vD2.Subtract(vC, vA);
    	
	    if ( ( vD1.IsApproximately( vZero, IFX_LEN_EPSILON ) || 
				 vD2.IsApproximately( vZero, IFX_LEN_EPSILON ) ) )		    		
			rvFaceNormal.Set( -20.0f, 0, 0 );					
		else
		{											
			vD1.Normalize();		
			vD2.Normalize();		
			rvFaceNormal.CrossProduct( vD1, vD2 );
			if ( rvFaceNormal.IsApproximately( vZero, IFX_LEN_EPSILON ) )
				rvFaceNormal.Set( -20.0f, 0, 0 );																			
            else
				rvFaceNormal.Normalize();
		}		
	
    	return rvFaceNormal;
    }
    
    /**
     * Moves the queued faces, then decodes new normals for each position around the new position
     * and assigns them to the corners of that position's faces. For each position it reads the
     * local normal count, builds predictions from the face normals, applies the decoded
     * corrections, and reads which local normal each incident face's corner uses. All new normals
     * are appended to m_vNormals together at the end.
     */
    private int readNewNormalInfo() throws Exception{
    	int uNumNewNormals = 0;
		int uNumFaceUpdates = 0;
		
		// Taken before the move because moveFacesPositions empties m_facesToMove; the set covers
		// every corner of the new faces and of the faces about to move, split and new positions
		// included.
		Vector nhs = getNeighbourhoodPositions(m_nNewPos, true, true);
		moveFacesPositions();
		int uNumOldNormals = m_vNormals.size();
		Vector pvNewNormal = new Vector();

		/* For every new or incident position, predict and update normal vectors */

		for (int j = 0; j < nhs.size(); j++) {    		
			int uPositionIndex = ((Integer)nhs.get(j)).intValue();
   		
    		// Fetched after the move, so faces moved in this step now count at the new position.
    		Vector pNormalFaceSetX = getFacesWithPos(((Integer)nhs.get(j)).intValue());
    		int uLocalNormalArraySize = pNormalFaceSetX.size();

    		m_reader.readCompressedU32(cNormlCnt, out32);
    		int uNumLocalNormals = out32.intValue();

    		/* Predict New normals */
    		
    		int uNumPredictedLocalNormals = 0;
    		Normal[] pvPredictedLocalNormal = new Normal[uLocalNormalArraySize];
    		
    		/* Retrieve the new face normals */
    		
    		int uNumFaceLocalNormals = 0;
    		Normal[] pvFaceLocalNormal = new Normal[uLocalNormalArraySize];
    		
    		for ( int k = 0; k < pNormalFaceSetX.size(); k++)
    		{    			
    			Triangle face = (Triangle)pNormalFaceSetX.get(k);
				
    			Normal vFaceNormal = CalculateFaceNormalX(face);
    			            	
    			// Degenerate faces (the -20 marker) take no part in prediction.
    			if ( vFaceNormal.X > -2.0f )    			
				{
					if ( uNumFaceLocalNormals < uLocalNormalArraySize )
					{						
						pvFaceLocalNormal[uNumFaceLocalNormals] = vFaceNormal;						
						uNumFaceLocalNormals++;
					}
					else    			
						throw new Exception("Unexpected error.");					
				}												
			}
    		
    			/* The first face normal is the first predicted local normal */
    		
				if ( uNumFaceLocalNormals > 0  )    				
	    		{
					// The first face in the list, the one with the highest index, seeds the
					// predictions.
					pvPredictedLocalNormal[uNumPredictedLocalNormals] = pvFaceLocalNormal[0];																			
					uNumPredictedLocalNormals++;
	    		}
     			    			
    			/* Add more predicted normals */
    			
    			while ( uNumPredictedLocalNormals < uNumLocalNormals )    			
    			{    			    				
    				float fFarthestDistance = 1.0f;
    				int uIndexFarthestNormal = 0;
    				    				    				
    				for ( int k = 0; k < uNumFaceLocalNormals; k++ )    				
    				{
    					float fMinimumDistance = -2.0f;    						
    					Normal vTemp = pvFaceLocalNormal[k];
    												
    					for ( int lr = 0; lr < uNumPredictedLocalNormals; lr++ )
        				{
        					float fDistance = vTemp.DotProduct( pvPredictedLocalNormal[lr] );    			
        					    	
        					if ( fDistance > fMinimumDistance )    			
    							fMinimumDistance = fDistance;     						
   						}
    											
    					if ( fMinimumDistance < fFarthestDistance )   						    					
    					{    							
    						fFarthestDistance = fMinimumDistance;
    						uIndexFarthestNormal = k;
						}
   					}

    				pvPredictedLocalNormal[uNumPredictedLocalNormals] = pvFaceLocalNormal[uIndexFarthestNormal];    				
    				uNumPredictedLocalNormals++;
				}

    			/* Iterate through new normal faces and update their predictions */
    			
    			int puPredictedContributionCount[] = new int[uLocalNormalArraySize];
    			
    			// Each face normal is folded into its closest prediction as a running spherical
    			// average with weight 1 / (contributions + 1): the first contribution moves the
    			// prediction fully to that face normal (when their dot product is not negative),
    			// the second halfway, the third a third of the way.
    			for ( int k = 0; k < uNumFaceLocalNormals; k++ )
    			{    				
    				int uIndexClosestPrediction = 0;    				    				    				     
    				Normal vFaceNormal = pvFaceLocalNormal[k];
    				    				
    				float fMinimumDistance = -2.0f;
    				
    				for ( int lr = 0; lr < uNumPredictedLocalNormals; lr++ )    					
    				{
    					float fDistance = vFaceNormal.DotProduct( pvPredictedLocalNormal[lr] );    				
    							
    					if ( fDistance > fMinimumDistance )
    					{    						
        					fMinimumDistance = fDistance;
        					uIndexClosestPrediction = lr;
        					
    					}    					
    				}
    				
    				// Normals become pure quaternions (w 0) so Interpolate can slerp them; the x,
    				// y and z of the result become the new prediction.
    				Quaternion qFaceNormal = new Quaternion( vFaceNormal );
    				Quaternion qPredictedNormal = new Quaternion ( pvPredictedLocalNormal[uIndexClosestPrediction]);
    				
    				Quaternion qUpdatedPredictedNormal = new Quaternion();
    				float fWeight = 1.0f / (puPredictedContributionCount[uIndexClosestPrediction] + 1);
    				qUpdatedPredictedNormal.Interpolate( fWeight, qPredictedNormal, qFaceNormal );
    				
    				Normal vUpdatedPredictedNormal = new Normal();
    				vUpdatedPredictedNormal.X = qUpdatedPredictedNormal.get(1);  				
    				vUpdatedPredictedNormal.Y = qUpdatedPredictedNormal.get(2);
    				vUpdatedPredictedNormal.Z = qUpdatedPredictedNormal.get(3);
    				
    				pvPredictedLocalNormal[uIndexClosestPrediction] = vUpdatedPredictedNormal;
    				
    				puPredictedContributionCount[uIndexClosestPrediction]++;
				}

    			/* Read Localized Normal values Correction */
    			
				Vector pvLocalNormal = new Vector();
    			
    			// The k-th correction applies to prediction k.
    			for ( int k=0; k < uNumLocalNormals; k++ )    			
    			{    	
    				Quaternion qPredictedNormal = new Quaternion( pvPredictedLocalNormal[k]);
    				
    				int u8Signs = 0;	
    				int udX = 0;	int udY = 0;	int udZ = 0;
    				
    				// Sign bits: 1 for w, 2 for x, 4 for y, 8 for z.
    				m_reader.readCompressedU8(cDiffNormalSign, out8);
    				u8Signs = out8.shortValue();

    				m_reader.readCompressedU32(cDiffNormalX, out32);
    				udX = out32.intValue();
    				m_reader.readCompressedU32(cDiffNormalY, out32);
    				udY = out32.intValue();
    				m_reader.readCompressedU32(cDiffNormalZ, out32);
    				udZ = out32.intValue();

    				
    				float fdX;
    				if ( (u8Signs & 2) != 0)    				
						fdX = -m_fInverseQuantNormal*udX;    						
					else    			
						fdX = m_fInverseQuantNormal*udX;    						
    				
    				float fdY;
    				if ( (u8Signs & 4) != 0)
						fdY = -m_fInverseQuantNormal*udY;
					else    			
						fdY = m_fInverseQuantNormal*udY;    						    				
    				
    				float fdZ;
    				if ( (u8Signs & 8) != 0)    				
						fdZ = -m_fInverseQuantNormal*udZ;    			
					else    			
						fdZ = m_fInverseQuantNormal*udZ;    			
    				
    				// w is rebuilt so the difference is a unit quaternion: dx 0.6 with dy and dz 0
    				// gives w = ±0.8; a squared length above 1 is clamped so the root stays real.
    				float fTemp = ( fdX * fdX ) +
								  ( fdY * fdY ) +
								  ( fdZ * fdZ );    				
    			
    				if ( fTemp  > 1.0f )    			
    					fTemp = 1.0f;
    				
    				float fdW;
    				if ( (u8Signs & 1) != 0)
						fdW = - (float)Math.sqrt( 1.0f - fTemp );
					else    			
						fdW = (float)Math.sqrt( 1.0f - fTemp );    						    				
    				
    				Quaternion qReconstructedDifference = new Quaternion( fdW, fdX, fdY, fdZ );    				
    				Quaternion qReconstructedNormal = new Quaternion();
    			
    				// The normal is the prediction times the difference; all-zero deltas with a
    				// positive w give the difference (1, 0, 0, 0) and leave the prediction
    				// unchanged.
    				qReconstructedNormal.Multiply( qPredictedNormal, qReconstructedDifference );
    						
    				Normal temp = new Normal();
    				temp.Set(qReconstructedNormal.get(1), qReconstructedNormal.get(2), qReconstructedNormal.get(3));
    				
    				pvLocalNormal.add(k, temp);
				}        	 
    			
    			/* Read new face normal indices */
    			
    			int uNormalFaceSetSize = pNormalFaceSetX.size();
				
				// Each face around this position reads the local normal its corner uses; the
				// global index is the normal count before this step plus the normals added for
				// earlier positions in this step plus the local index, for example 10 + 2 + 1 =
				// 13.
				for ( int k = 0; k < uNormalFaceSetSize; k++ )    			    			
				{					                                                   																	
					int uReconstructedNormalIndex;
				                   
					Triangle faceReconstructed = (Triangle)pNormalFaceSetX.get(k);
				    Vector aI = (Vector)faceReconstructed.userData(m_user);
		 	        int uNormalFaceIndex = ((Integer) aI.get(8)).intValue();
		    				    				
				    m_reader.readCompressedU32( cNormlIdx, out32 );
				    				    
					int uBestLocalIndex = out32.intValue();	
    						
					/* Check if normal is to be added to old or to new data */
					if (uNormalFaceIndex >= m_vFaces.size() - m_newFacesCnt) {
						// new face: keep track of the normal index for this face
						uReconstructedNormalIndex = uNumOldNormals + uNumNewNormals + uBestLocalIndex;

						// The slot written is the one for the corner at this position: user-data
						// 2, 3 or 4 for corner 5, 6 or 7.
						if (uPositionIndex == ((Integer) aI.get(5)).intValue()) {
							aI.set(2, new Integer(uReconstructedNormalIndex));
						}
						else {
							if (uPositionIndex == ((Integer) aI.get(6)).intValue()) {
								aI.set(3, new Integer(uReconstructedNormalIndex));
							}
							else {
								if (uPositionIndex == ((Integer) aI.get(7)).intValue()) {
									aI.set(4, new Integer(uReconstructedNormalIndex));
								}
								else
									throw new Exception("Unexpected error.");
							}
						}
					} else {
						// An older face is looked up in m_vFaces by its stored index; both
						// branches compute the same normal index, and only this one counts the
						// update.
						uReconstructedNormalIndex = uNumOldNormals + uNumNewNormals + uBestLocalIndex;
						Triangle face = (Triangle)m_vFaces.get(uNormalFaceIndex);
						Vector addInf = (Vector)face.userData(m_user);

						if (uPositionIndex == ((Integer) addInf.get(5)).intValue()) {
	    					addInf.set(2, new Integer(uReconstructedNormalIndex));
	    			    }
						else {
	    			    	if (uPositionIndex == ((Integer) addInf.get(6)).intValue()) {
	    			    		addInf.set(3, new Integer(uReconstructedNormalIndex));
	    			    	}
	    			    	else {
	    			    		if (uPositionIndex == ((Integer) addInf.get(7)).intValue()) {
	    			    			addInf.set(4, new Integer(uReconstructedNormalIndex));
	    			    		}
	    			    		else
	    									throw new Exception("Unexpected error.");
	    						}
						}

						uNumFaceUpdates++;
						}
					}

    			// Local normals are queued in position order, which matches the index arithmetic
    			// above.
    			for ( int k = 0; k < uNumLocalNormals; k++ )    					
    			{
    				pvNewNormal.add((Normal)pvLocalNormal.get(k));
    				uNumNewNormals++;
    				}        	
    			}
    		// Appended only here, so uNumOldNormals was the base for every position in this step.
    		for ( int k = 0; k < uNumNewNormals; k++ )
    			m_vNormals.add((Normal)pvNewNormal.get(k));
    		return 1;
		}

    /**
     * Mutable three-float vector used both for face normals and for edge differences; every
     * operation changes the receiver in place.
     */
    public static class Normal
    {
		float X,Y,Z;
    	
    	public Normal()
    	{
    		X = 0.0f; Y = 0.0f; Z = 0.0f;
    	}
    	
    	public Normal(float x, float y, float z)
    	{
    		Set(x, y, z);
    	}
    	
    	public void Set( float x, float y, float z )
    	{
    		X = x; Y = y; Z = z;
    	}
    	
    	/**
    	 * Sets this to the difference of two vertex positions, narrowed to float.
    	 */
    	private void Subtract(Vertex left, Vertex right)
    	{
    		X = (float)(left.getPoint().position().x() - right.getPoint().position().x());
    		Y = (float)(left.getPoint().position().y() - right.getPoint().position().y());
    		Z = (float)(left.getPoint().position().z() - right.getPoint().position().z());
    	}
    	
    	/**
    	 * True when every component differs from the operand's by strictly less than margin.
    	 */
    	private boolean IsApproximately( Normal operand,  float margin)
    	{
    		if((Math.abs(X - operand.X) < margin) && (Math.abs(Y - operand.Y) < margin) && (Math.abs(Z - operand.Z) < margin))    	    		    	    	
    			return true;
    		return false;    							
    	}
    	
    	/**
    	 * A zero vector is left as it is, which avoids a division by zero.
    	 */
    	private void Normalize()    	
    	{
    		if ( IsNonZero())    		
        		Scale(1.0f / CalcMagnitude() );   			
    	}
    	
    	private boolean IsNonZero()
    	{
    		return ( X != 0.0f || Y != 0.0f || Z != 0.0f );
    	}
    	
    	private void Scale( float scalar )
    	{
    		X *= scalar;
    		Y *= scalar;
    		Z *= scalar;
    	}
    	
    	private float CalcMagnitude()
    	{
    		return (float)( Math.sqrt( X * X + Y * Y + Z * Z ) );
    	}
    	
    	/**
    	 * Sets this to left × right. If this is either operand, the method returns without any
    	 * change, since X is overwritten before Y and Z are computed from the operands.
    	 */
    	private void CrossProduct(final Normal left,  final Normal right)
    	{    		   		  
    	    if (this==left) return;
    	    if (this==right) return;
    	    
    		this.X = (left.Y * right.Z) - (left.Z * right.Y); 
			this.Y = (left.Z * right.X) - (left.X * right.Z); 
			this.Z = (left.X * right.Y) - (left.Y * right.X);
    	}
    	
    	private float DotProduct( Normal right)
    	{
    		return ( X * right.X + Y * right.Y + Z * right.Z );
    	}
    }

    /**
     * Quaternion stored as [w, x, y, z] in m_data, used to blend and to correct normals.
     */
    private class Quaternion
    {
    	private float[] m_data = new float[4];
    

		public Quaternion()
    	{

    	}
    	
    	/**
    	 * Builds a pure quaternion (w 0) from a normal; a null normal leaves all four components
    	 * at 0.
    	 */
    	public Quaternion(Normal pos)
    	{
    		if( pos!=null)
    		{
    			m_data[0] = 0.0f;
    			m_data[1] = pos.X;
    			m_data[2] = pos.Y;
    			m_data[3] = pos.Z;
    		}
    	}
    	
    	public Quaternion( float w, float x, float y, float z )
    	{
    		m_data[0] = w;
    		m_data[1] = x;
    		m_data[2] = y;
    		m_data[3] = z;
    	}
    	
    	/**
    	 * Components outside 0 to 3 read as 0.
    	 */
    	public float get(int i)
    	{
    		if( i >= 0 && i <= 3)
    			return m_data[i];
    		else
    			return 0.0f;
    	}
    	    	    	
    	/**
    	 * Returns the backing array itself, so writing to it changes the quaternion.
    	 */
    	public float[] RawConst()
    	{
    		return m_data;
    	}
    	
    	// spherical linear interpolation between two quaternions
    	public void Interpolate(float t, final Quaternion from, final Quaternion to)
    	{
    		final float[] q1 = from.RawConst();
    		final float[] q2 = to.RawConst();
    		                                
    		float[] to1 = new float[4];
    		                                            
    		// cosom is the four-component dot product; when it is negative the target is negated
    		// so the blend takes the shorter arc. to1 holds the target as [x, y, z, w], and the
    		// final assignments read it in that order.
    		float cosom = (q1[0] * q2[0] + q1[1] * q2[1] + q1[2] * q2[2] + q1[3] * q2[3]);
     
    		if( cosom < 0.0f)
    		{
    			cosom = -cosom;
    			to1[0] = -q2[1];
    			to1[1] = -q2[2];
    			to1[2] = -q2[3];
    			to1[3] = -q2[0];
    		}
    		else
    		{
    			to1[0] = q2[1];
    			to1[1] = q2[2];
    			to1[2] = q2[3];
    			to1[3] = q2[0];
    		}
     
    		float scale0, scale1;                    
     
    		// Away from parallel the slerp sine weights are used; near parallel sinom is close to
    		// 0, so the linear weights 1 - t and t are used instead. For t 0.5 and cosom 0, omega
    		// is π/2 and both weights are sin(π/4) / 1, about 0.707.
    		if( (1.0f - cosom) > IFXSLERP_DELTA)
    		{
    			float omega = (float)Math.acos(cosom);
    			float sinom = (float)Math.sin(omega);
    			scale0 = (float)Math.sin((double)(1.0f - t) * omega) / sinom;
    			scale1 = (float)Math.sin((double)t * omega) / sinom;
    		}
    		else
    		{
    			scale0 = 1.0f - t;
    			scale1 = t;
    		}
     
    		m_data[1] = (scale0 * q1[1] + scale1 * to1[0]);
    		m_data[2] = (scale0 * q1[2] + scale1 * to1[1]);
    		m_data[3] = (scale0 * q1[3] + scale1 * to1[2]);
    		m_data[0] = (scale0 * q1[0] + scale1 * to1[3]);
    	}
    	
    	/**
    	 * Sets this to the Hamilton product left × right, with w at index 0. It returns unchanged
    	 * if this is an operand, since components are written while both arrays are still being
    	 * read.
    	 */
    	private void Multiply(final Quaternion left, final Quaternion right)
    	{
    		if (this==left) return;
    	    if (this==right) return;
    	    
    		final float[] a = left.RawConst();
    		final float[] b = right.RawConst();
    		
    		
    		m_data[1] = a[0] * b[1] + a[1] * b[0] + a[2] * b[3] - a[3] * b[2];
    		m_data[2] = a[0] * b[2] + a[2] * b[0] + a[3] * b[1] - a[1] * b[3];
    		m_data[3] = a[0] * b[3] + a[3] * b[0] + a[1] * b[2] - a[2] * b[1];
    		m_data[0] = a[0] * b[0] - a[1] * b[1] - a[2] * b[2] - a[3] * b[3];    			
    	}
    }
    
}

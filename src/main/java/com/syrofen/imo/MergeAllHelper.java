package com.syrofen.imo;

import com.syrofen.imo.core.GeometryMeshHelper;
import com.syrofen.imo.core.MONode;
import com.syrofen.imo.core.MOScene;
import com.syrofen.imo.core.nodes.Shape;
import com.syrofen.imo.visual.Geometry;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.oracle.Beans.Splitter;
import com.syrofen.jgdb.oracle.util.math.Pos;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * Utility class which contains static methods:
 * <p>
 * 1. MergeAll - Merges all IndexedFaceSet nodes in one IndexedFaceSet. <br>
 * Net of IndexedFaceSet nodes will be deleted(all transform nodes between merged IndexedFaceSet nodes) <br>
 * 2. DragADropNode - This function drags drop any node to any other node.
 * 3. deleteSelectedNode  - Deleting of nodes which are marked with the deleted selection state (3)
  * */
public class MergeAllHelper extends Exception{

	/**
	 * Merging all shapes which exist in the scene
	 * @param m_vrmlScene Scene where to merge the shapes
	 * @return UndoableEdit Undo that undos the operation
	 */
	public static UndoableEdit MergeAll( MOScene m_vrmlScene )
	{
		// Any exception raised while merging ends the method with a null result and no undo edit.
		try{
			Iterator iterNodes = m_vrmlScene.getAllNodes();
			if (iterNodes == null)
			{
				JOptionPane.showMessageDialog(IMOFrame.get(), "Scene is empty");
				return null;
			}
			// Identity pose in the 12-float layout that matrixIsOne recognises.
			float[] firstMatrix = new float[]{0,0,0, 1,0,0, 0,1,0, 0,0,1};
			Vector geometries = new Vector();
			Vector meshes = new Vector();
			Vector nodes = new Vector();
			// Start with an empty mesh that the other meshes are merged into
			GeometryMeshHelper m_helper = new GeometryMeshHelper();
			// This empty mesh goes in first, so the array passed to the splitter always holds one
			// more mesh than there are collected geometries.
			Mesh newMesh = m_helper.createMesh();
			meshes.add(newMesh);
						
			while( iterNodes.hasNext() )
			{
				MONode node = ( MONode )iterNodes.next();
				// Only shape nodes that carry geometry are merged. All other nodes are left in the
				// scene.
				if( node.isShape() && node.getGeometry() != null )
				{
					// Add the mesh to scene mesh
					Geometry geometry = node.getGeometry();
					Mesh mesh = m_helper.addGeometry( geometry );
					float[] matrix1 = node.getGlobalMatrix();
					// A node without a global matrix is treated as sitting at the identity pose.
					if (matrix1 == null)
						matrix1 = new float[]{0,0,0, 1,0,0, 0,1,0, 0,0,1};
					if( firstMatrix == null )
					{
						firstMatrix = Pos.invertPos( matrix1 );						
					} else
					{
						// Calc the position relative to the first matrix
						matrix1 = Pos.multiplyPosPos(firstMatrix, matrix1);
						// Transform mesh to the main one
						double[] matrix2 = new double[12];
						// Pos works in floats and applyTransform takes doubles, so all 12 values
						// are widened one by one.
						for (int j=0;j<12;j++)
							matrix2[j]=matrix1[j];
						mesh.applyTransform(matrix2);
					}
					// Keep the mesh
					meshes.add(mesh);
					nodes.add(node);
					geometries.add(geometry);
				}				
			}
			// With no shapes found, the scene is left untouched and no undo edit is returned.
			if (geometries.size() == 0)
			{
				JOptionPane.showMessageDialog(IMOFrame.get(), "No IndexedFaceSets selected");
				return null;
			}
			// A merge needs at least two shapes, so a single shape is rejected the same way.
			if (geometries.size() == 1)
			{
				JOptionPane.showMessageDialog(IMOFrame.get(), "Only one IndexedFaceSets selected, need more one");
				return null;
			}
			Splitter splitter = new Splitter();
			// Set the mode and geometry
			splitter.setField ("mode", Splitter.MERGE);			
			// A return of -1 means failure. The splitter's last error, when not empty, is appended
			// on its own line.
			if( splitter.run ((Mesh [])meshes.toArray (new Mesh[0]))==-1)
			{
				String str = splitter.getLastError();
				if (str != null && str.length() > 0)
					str = "\n" + str;
				else
					str = "";
				JOptionPane.showMessageDialog(IMOFrame.get(), "Merge failed" + str);
				return null;
			}
			// Create new geometry with the material of the first geometry
			Mesh result = ((Mesh[])splitter.getField ("result"))[0];
			// Only the material of the first collected geometry survives. The materials of the
			// other geometries are dropped.
			Geometry newGeometry = m_helper.cteateGeometry(result, ((Geometry)geometries.elementAt(0)).getMaterialObject());

			Shape shape = new Shape();
			shape.setScene(m_vrmlScene);
			// The merged shape has no parent, so it is added at the top level of the scene.
			shape.setParent(null);
			shape.setGeometry(newGeometry);
			// Set it as active node
			shape.setSelected(true);	
			// Add the node to the scene
			m_vrmlScene.addNode(shape);

			// Delete all old nodes
			Vector deletedNodes = new Vector();			
			// Climb from each merged shape while the parent has exactly one child, so single-child
			// wrappers are deleted together with it. For example, with Group(2 children) >
			// Transform(1 child) > Shape, the Transform is deleted and the Group stays.
			for( int i = 0; i < nodes.size(); i++ )
			{
				MONode n = (MONode)nodes.get(i);
				MONode node = n;
				// Try to delete the parent node if it becomes empty
				while( node.getParent() != null )
				{
					MONode p = node.getParent();
					if( p.getChoildsCount() != 1 )
						break;
					node = p;
				}
				m_vrmlScene.deleteNode(node);
				deletedNodes.add(node);
			}
			// The undo edit keeps the new shape and the topmost node removed for each merged
			// shape.
			return new MergerUndo( m_vrmlScene, shape, deletedNodes );
		}catch(Exception exc){}
		return null;
	}

	/**
	 * Undo removes the merged shape and re-adds the removed nodes in reverse removal order, so a
	 * removed child goes back after its removed parent. Redo does the reverse.
	 */
	private static class MergerUndo implements UndoableEdit
	{
		private MOScene m_scene;
		private MONode m_originalNode;
		private Vector m_deletedNodes;

		public MergerUndo( MOScene scene, MONode originalNode, Vector deletedNodes )
		{
			m_scene = scene;
			m_originalNode = originalNode;
			m_deletedNodes = deletedNodes;
		}

		public void undo() throws CannotUndoException
		{
			// Delete new shape
			m_scene.deleteNode(m_originalNode);
			// Restore old structure
			for( int i = m_deletedNodes.size() - 1; i >= 0; i-- )
				m_scene.addNode((MONode)m_deletedNodes.elementAt(i));

			// update views
			IMOFrame.updateAllVisualNodesPresentations();
			IMOFrame.updateTableNodes();

			m_scene.update3D();
			IMOFrame.get().updateUndo();
		}

		public boolean canUndo() { return true; }

		public boolean canRedo() { return true; }

		public void redo() throws CannotRedoException
		{
			// Add new shape
			m_scene.addNode(m_originalNode);
			// Delete old structure
			for( int i = 0; i < m_deletedNodes.size(); i++ )
				m_scene.deleteNode((MONode)m_deletedNodes.elementAt(i));

			// update views
			IMOFrame.updateAllVisualNodesPresentations();
			IMOFrame.updateTableNodes();

			m_scene.update3D();
			IMOFrame.get().updateUndo();
		}

		public void die() { }

		public boolean addEdit(UndoableEdit anEdit) { return false; }

		public boolean replaceEdit(UndoableEdit anEdit) { return false; }

		public boolean isSignificant() { return true; }

		public String getPresentationName() { return "Merger All"; }

		public String getUndoPresentationName() { return "Undo Merge All Shapes"; }

		public String getRedoPresentationName() { return "Redo Merge All Shapes"; }

	}

	
	/**
	 * Deleting of nodes which are marked with the deleted selection state (3)
	 * @param m_vrmlScene vrml scene 
	 * @return UndoableEdit Undo that undo the operation
	 */
	public static UndoableEdit deleteSelectedNode(MOScene m_vrmlScene)
	{
		Iterator iterNodes = m_vrmlScene.getAllNodes();
		Vector deletedNodes = new Vector();
		if (iterNodes == null)
		{
			JOptionPane.showMessageDialog(IMOFrame.get(), "Scene is empty");
			return null;
		}
		try{
			// next() runs before hasNext() is first checked. On an iterator with no elements the
			// call throws, the catch below swallows it, and null is returned.
			do
			{
				MONode node = (MONode)iterNodes.next();
				// Selection state 3 marks a node for deletion.
				if (node.selected() == 3)
				{
					MONode n = node;
					// Collect parents that are marked as deleted as well
					while( n.getParent() != null )
					{
						MONode p = n.getParent();
						if (p.selected() == 3)
						{
							n = p;
							deletedNodes.add(n);
							// here!!! not good for multiparents							
						}else
							break;
					}
					m_vrmlScene.deleteNode(node);
					deletedNodes.add(node);
					// The scene has changed, so iteration starts over on a fresh iterator.
					iterNodes = m_vrmlScene.getAllNodes();
				}
			}while( iterNodes.hasNext() );			
			return new UndoDelete(m_vrmlScene, deletedNodes);
		}
		catch(Exception exp){}
		return null;
	}
  
	  
	/**
	 * Undo re-adds the recorded nodes in reverse order, so each finds the sibling it was deleted
	 * before. Redo deletes them again.
	 */
	private static class UndoDelete implements UndoableEdit
	{
		private MOScene m_scene;
		private Vector m_deletedNodes;

		public UndoDelete( MOScene scene, Vector deletedNodes )
		{
			m_scene = scene;
			m_deletedNodes = deletedNodes;
		}

		public void undo() throws CannotUndoException
		{
			for( int i = m_deletedNodes.size() - 1; i >= 0; i-- )
				m_scene.addNode((MONode)m_deletedNodes.elementAt(i));
			IMOFrame.get().updateUndo();
			IMOFrame.updateTableNodes();
			IMOFrame.updateAllVisualNodesPresentations();
			m_scene.update3D();
		}
		public boolean canUndo() { return true; }
		public boolean canRedo() { return true; }

		public void redo() throws CannotRedoException
		{
			for( int i = 0; i < m_deletedNodes.size(); i++ )
				m_scene.deleteNode((MONode)m_deletedNodes.elementAt(i));
			IMOFrame.get().updateUndo();
			IMOFrame.updateTableNodes();
			IMOFrame.updateAllVisualNodesPresentations();
			m_scene.update3D();
		}

		public void die() { }

		public boolean addEdit(UndoableEdit anEdit) { return false; }

		public boolean replaceEdit(UndoableEdit anEdit) { return false; }

		public boolean isSignificant() { return true; }

		public String getPresentationName() { return "Delete Node"; }

		public String getUndoPresentationName() { return "Undo Delete Node"; }

		public String getRedoPresentationName() { return "Redo Delete Node"; }
	  }


	/**
	 * Moves sourse under toNode (null means the top level) and bakes a compensating transform into
	 * every shape mesh below it. When action is 0, no compensation is applied. The undo edit is
	 * registered here directly and null is returned.
	 */
	public static UndoableEdit DragADropNode(MOScene scene, MONode sourse, MONode toNode, int action )
	{
		// Calculate the move matrix
		float[] matToNode = toNode != null ? toNode.getGlobalMatrix() : null;
		if( matToNode == null )
			matToNode = new float[]{0,0,0, 1,0,0, 0,1,0, 0,0,1};
		if( toNode != null )
		{
			float[] m1 = toNode.getOwnMatrix();
			if( m1 != null )
				matToNode = Pos.multiplyPosPos(matToNode, m1);			
		}
		// Inverse of the target's world pose, including the target's own matrix.
		matToNode = Pos.invertPos(matToNode);

		// Collect child shapes
		Vector shapes = new Vector();
		if( sourse.isShape() && sourse.getGeometry() != null )
			shapes.add( sourse );
		else
			MONode.addChildShapes(sourse, shapes);
		
		GeometryMeshHelper helper = new GeometryMeshHelper();
		float[] parentgm = sourse.getGlobalMatrix();
		if (parentgm == null)
			parentgm = new float[]{0,0,0, 1,0,0, 0,1,0, 0,0,1};

		float[][] matrixiesArray = new float[shapes.size()][];
		double[] matrix2=new double[12];
		// Transform all result meshes
		for( int i = 0; i < shapes.size(); i++ )
		{
			MONode shape = (MONode)shapes.elementAt(i);				
			float[] matShape = shape.getGlobalMatrix();
			if( matShape == null )
				matShape = new float[]{0,0,0, 1,0,0, 0,1,0, 0,0,1};			
			// Per-shape delta expressed in the shape's own frame: inv(shape) * sourceGlobal *
			// invTarget * shape.
			matrixiesArray[i] = Pos.multiplyPosPos(matToNode, matShape);
			matrixiesArray[i] = Pos.multiplyPosPos( parentgm, matrixiesArray[i]);
			matShape = Pos.invertPos(matShape);
			matrixiesArray[i] = Pos.multiplyPosPos( matShape, matrixiesArray[i]);				
			// Reset the transform
			if (action == 0)
				matrixiesArray[i] = new float[]{0,0,0, 1,0,0, 0,1,0, 0,0,1};
			// A delta equal to identity needs no mesh rewrite.
			if( !matrixIsOne( matrixiesArray[i] ) )
			{
				for (int j=0;j<12;j++)
					matrix2[j]=matrixiesArray[i][j];
				// Transform new vector to be in the coordinate system
				// of this parent
				Geometry geom = shape.getGeometry();
				Mesh mesh = helper.addGeometry(geom);
				mesh.applyTransform(matrix2);
				helper.updateGeometry(geom,mesh);				
			}				
		}
		MONode pp = sourse.getParent();
		// The undo is built before reparenting, so pp is still the old parent.
		DragADropUndo undo = new DragADropUndo(scene, sourse, pp, toNode, shapes, matrixiesArray);
		// The node is removed, given its new parent, and re-added, so the scene files it under
		// toNode.
		scene.deleteNode(sourse);
		sourse.setParent(toNode);
		scene.addNode(sourse);
		IMOFrame.updateAllVisualNodesPresentations(pp);	
		IMOFrame.updateAllVisualNodesPresentations(toNode);
		if (pp!= null && toNode == null)
			IMOFrame.updateAllVisualNodesPresentations(pp);		
		if ( pp != null )
			IMOFrame.OpenAndSelectPath(pp);
		if ( toNode != null )
			IMOFrame.OpenAndSelectPath(toNode);
		IMOFrame.updateTableNodes();
		scene.update3D();
		IMOFrame.getUndoManager().addEdit(undo);
		IMOFrame.get().updateUndo();
		return null;
	}
	
	private static class DragADropUndo implements UndoableEdit
	{
		private MOScene m_scene;
		private MONode m_originalNode;
		private MONode m_originalParent;
		private MONode m_newParent;
		private Vector m_shapes;
		private float[][] m_matrixies;
		
		public DragADropUndo(MOScene scene, MONode originalNode, MONode po, MONode pn, Vector shapes, float[][] mat)
		{
			m_scene = scene;
			m_originalNode = originalNode;
			m_originalParent = po;
			m_newParent = pn;
			m_shapes = shapes;
			m_matrixies = mat;
		}
		
		/**
		 * Scratch buffer shared by undo and redo. It is overwritten for every shape.
		 */
		private final double[] matrix2 = new double[12];

		public void undo() throws CannotUndoException
		{
			GeometryMeshHelper helper = new GeometryMeshHelper();
			for( int i = 0; i < m_shapes.size(); i++ )
			{
				MONode shape = (MONode)m_shapes.elementAt(i);
				float[] mati = new float[12];
				// The stored deltas are the ones that skipped identity on drop, so the same shapes
				// are reverted here.
				if( !matrixIsOne( m_matrixies[i] ) )
				{
					for (int j=0;j<12;j++)
						mati[j]=m_matrixies[i][j];
					// The inverse of the applied delta restores the mesh to its pre-drop geometry.
					mati = Pos.invertPos(mati);
					for (int j=0;j<12;j++)
						matrix2[j]=mati[j];
					// Revert the transform applied to the mesh on drop
					Geometry geom = shape.getGeometry();
					Mesh mesh = helper.addGeometry(geom);
					mesh.applyTransform(matrix2);
					helper.updateGeometry(geom, mesh);
				}
			}
			m_scene.deleteNode(m_originalNode);
			m_originalNode.setParent(m_originalParent);
			m_scene.addNode(m_originalNode);
			IMOFrame.updateAllVisualNodesPresentations(m_originalParent);	
			IMOFrame.updateAllVisualNodesPresentations(m_newParent);
			if (m_originalParent!= null && m_newParent == null)
				IMOFrame.updateAllVisualNodesPresentations(m_originalParent);		
			IMOFrame.OpenAndSelectPath(m_originalNode);
			IMOFrame.updateTableNodes();
			m_scene.update3D();
			IMOFrame.get().updateUndo();
		}

		public boolean canUndo() { return true; }

		public boolean canRedo() { return true; }

		public void redo() throws CannotRedoException
		{
			GeometryMeshHelper helper = new GeometryMeshHelper();
			for( int i = 0; i < m_shapes.size(); i++ )
			{
				MONode shape = (MONode)m_shapes.elementAt(i);
				if( !matrixIsOne( m_matrixies[i] ) )
				{
					for (int j=0;j<12;j++)
						matrix2[j]=m_matrixies[i][j];
					// Reapply the transform to the mesh
					Geometry geom = shape.getGeometry();
					Mesh mesh = helper.addGeometry(geom);
					mesh.applyTransform(matrix2);
					helper.updateGeometry(geom, mesh);
				}
			}
			m_scene.deleteNode(m_originalNode);
			m_originalNode.setParent(m_newParent);
			m_scene.addNode(m_originalNode);
			IMOFrame.updateAllVisualNodesPresentations(m_originalParent);	
			IMOFrame.updateAllVisualNodesPresentations(m_newParent);
			if (m_originalParent!= null && m_newParent == null)
				IMOFrame.updateAllVisualNodesPresentations(m_originalParent);				
			IMOFrame.OpenAndSelectPath(m_originalNode);
			IMOFrame.updateTableNodes();
			m_scene.update3D();
			IMOFrame.get().updateUndo();
		}

		public void die() { }

		public boolean addEdit(UndoableEdit anEdit) { return false; }

		public boolean replaceEdit(UndoableEdit anEdit) { return false; }

		public boolean isSignificant() { return true; }

		public String getPresentationName() { return "Drag Node"; }

		public String getUndoPresentationName() { return "Undo Drag Node"; }

		public String getRedoPresentationName() { return "Redo Drag Node"; }
	}	
	
	 /**
	  * Exact float comparison, so values that are only close to identity do not count.
	  */
	 public static final boolean matrixIsOne( float[] mat )
	 {
		 if( mat[0] == 0 && mat[1] == 0 && mat[2] == 0 &&
				 mat[3] == 1 && mat[4] == 0 && mat[5] == 0 &&
				 mat[6] == 0 && mat[7] == 1 && mat[8] == 0 &&
				 mat[9] == 0 && mat[10] == 0 && mat[11] == 1 )
			 return true;
		 return false;
	 }
	
}

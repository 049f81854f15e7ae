/*
 * Gathers the scene's selected shape nodes that carry geometry and registers each geometry with a
 * GeometryMeshHelper, while optionally driving a ProgressClient. Both overloads run the same two
 * passes. The first pass walks all scene nodes, keeps the matching ones in vNodes and totals their
 * triangles. The second pass calls addGeometry once per kept node and reports progress as the
 * share of triangles handled so far. The caller's vectors are filled in place, so the same index
 * in vNodes, vMeshes and (in the longer overload) mFirstGeometries refers to the same shape.
 */
package com.syrofen.imo.tools;

import com.syrofen.imo.IMOFrame;
import com.syrofen.imo.ProgressClient;
import com.syrofen.imo.core.GeometryMeshHelper;
import com.syrofen.imo.core.MONode;
import com.syrofen.imo.core.MOScene;
import com.syrofen.imo.visual.Geometry;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;

public class ToolsHelpers
{
	/**
	 * Fills vNodes, vMeshes and mFirstGeometries in step and returns how many nodes vNodes holds;
	 * mFirstGeometries receives each node's Geometry before it is handed to the database.
	 */
	public static int LoadingModels(MOScene scene, ProgressClient cl, GeometryMeshHelper database, Vector /*MONode*/ vNodes,
												 	 Vector /*Mesh*/ vMeshes, Vector /*Geometry*/mFirstGeometries, Vector /*Geometry*/mLastGeometries)
	{
		Iterator iterNodes = scene.getAllNodes();
		// A null iterator is taken as an empty scene: the user gets a dialog and nothing is
		// activated on the progress client.
		if (iterNodes == null)
		{
			JOptionPane.showMessageDialog(IMOFrame.get(), "Scene is empty");
			return 0;
		}

		if (cl != null)
		{
			cl.activate(true);
			cl.notify(0, "  Loading models...");
		}

		// progress is the processed triangle count relative to the triangle count of all selected shapes
		int allTrianglesCount = 0, processedTrianglesCount = 0;
		// First pass only selects nodes and sums triangles, so that the second pass has a fixed
		// denominator for its progress fractions.
		while (iterNodes.hasNext())
		{
			Object tmp = iterNodes.next();
			MONode node = (MONode) tmp;
			// Nodes pass only if isShape() holds and selected() returns exactly 3; shapes with
			// null geometry are skipped so the later passes never see them.
			if (node.isShape() && node.selected() == 3)
			{
				if (node.getGeometry() != null)
				{
					vNodes.add(node);
					Geometry geometry = node.getGeometry();
					allTrianglesCount += geometry.getTraingleCount();
				}
			}
		}
		for (int i = 0; i < vNodes.size(); i++)
		{
			MONode node = (MONode) vNodes.elementAt(i);
			Geometry geometry = node.getGeometry();
			mFirstGeometries.add(geometry);
			// Meshes are appended in vNodes order, so vMeshes.elementAt(i) is the mesh built from
			// vNodes.elementAt(i).
			vMeshes.add(database.addGeometry(geometry));
			processedTrianglesCount += geometry.getTraingleCount();
			if (cl != null)
			{
				// Example: shapes of 100 and 300 triangles give 400 in all, so progress reads 0.25
				// and then 1.0.
				cl.notify((float)processedTrianglesCount/allTrianglesCount);
			}
		}
		if (cl != null)
		{
			// Deactivation happens only on the normal path; the empty-scene return above never
			// activated the client.
			cl.activate(false);
		}
		return vNodes.size();
	}

	/**
	 * Same selection and registration as the longer overload, without recording the source
	 * geometries.
	 */
	public static int LoadingModels(MOScene scene, ProgressClient cl, GeometryMeshHelper database, Vector /*MONode*/ vNodes,
												 	 Vector /*Mesh*/ vMeshes)
	{
		Iterator iterNodes = scene.getAllNodes();
		if (iterNodes == null)
		{
			JOptionPane.showMessageDialog(IMOFrame.get(), "Scene is empty");
			return 0;
		}

		if (cl != null)
		{
			cl.activate(true);
			cl.notify(0, "  Loading models...");
		}

		// progress is the processed triangle count relative to the triangle count of all selected shapes
		int allTrianglesCount = 0, processedTrianglesCount = 0;
		while (iterNodes.hasNext())
		{
			Object tmp = iterNodes.next();
			MONode node = (MONode) tmp;
			if (node.isShape() && node.selected() == 3)
			{
				if (node.getGeometry() != null)
				{
					vNodes.add(node);
					Geometry geometry = node.getGeometry();
					allTrianglesCount += geometry.getTraingleCount();
				}
			}
		}
		for (int i = 0; i < vNodes.size(); i++)
		{
			MONode node = (MONode) vNodes.elementAt(i);
 			Geometry geometry = node.getGeometry();
			vMeshes.add(database.addGeometry(geometry));
			processedTrianglesCount += geometry.getTraingleCount();
			if (cl != null)
			{
				cl.notify((float)processedTrianglesCount/allTrianglesCount);
			}
		}
		if (cl != null)
		{
			cl.activate(false);
		}
		return vNodes.size();
	}
}

/*
 * Renders four views of the main scene and, after each, the same view of a matching pattern scene,
 * writing eight PNGs. setMainVRML and setPatternVRML run the same steps: clear the scene, load the
 * URL, clear the view and add the scene's shapes. prepareImages alternates the two, so each
 * pattern render replaces the scene and the main file is reloaded before the next view. No
 * exception is caught or converted here.
 */
package com.syrofen.stars.imagemanager;

import com.syrofen.jgdb.oracle.util.math.Pos;

import java.net.URL;

public class FirstReportIM extends ImageManager {

	public static final int VIEW_TOP = 1;
	public static final int VIEW_BOTTOM = 2;
	public static final int VIEW_LEFT = 4;
	public static final int VIEW_RIGHT = 8;

	/**
	 * Default constructor.
	 */
	public FirstReportIM() {
		setProperty(1, new Integer(1));
		setProperty(2, new Integer(1));
		generateViews(4);
	}

	public final void hideStructureItems(int nMask, String patternFileName) {

		if ((nMask & VIEW_TOP) > 0) {
			addPatternForView(0, patternFileName);
		}

		if ((nMask & VIEW_BOTTOM) > 0) {
			addPatternForView(1, patternFileName);
		}

		if ((nMask & VIEW_LEFT) > 0) {
			addPatternForView(2, patternFileName);
		}

		if ((nMask & VIEW_RIGHT) > 0) {
			addPatternForView(3, patternFileName);
		}
	}

	/**
	 * Load failures are thrown, so a bad path stops the rendering.
	 */
	private void setMainVRML(String filePath) throws Exception {
		URL structureURL = null;

		clearScene();

		structureURL = new URL(filePath);
		addVRMLToScene(structureURL);

		m_view.clearView();

		addShapesToView(m_scene);

	}

	private void setPatternVRML(String filePath) throws Exception {
		URL structureURL = null;

		clearScene();

		structureURL = new URL(filePath);
		addVRMLToScene(structureURL);

		m_view.clearView();

		addShapesToView(m_scene);

	}

	/**
	 * The main scene must already be loaded, because the first fit uses m_scene as it stands;
	 * mainVRML is read only to restore it after each pattern. Pattern outputs take the prefix with
	 * no underscore, so "out/" and "A1" give "out/A1pattern_top.png".
	 */
	public final boolean prepareImages(int width, int height, String TempImageDir, String SorceVros,
			String TemplateVROS, String mainVRML) throws Exception {

		float[] matrix, matrix_bottom, matrix_left, matrix_right;

		int wn = m_antialiasing > 0 ? width * 2 : width;
		int hn = m_antialiasing > 0 ? height * 2 : height;

		m_view.clearView();

		m_view.m_ortogonal = m_orthogonal > 0;

		addShapesToView(m_scene);

		m_view.setWorldPos(m_top_matrix);

		matrix = m_view.fitSelection(m_scene, wn, hn, true);

		float[] center = { m_view.m_center[0], m_view.m_center[1], m_view.m_center[2] };

		processView(0);
		renderToImage(width, height, matrix, TempImageDir + SorceVros + "_top.png");
		setPatternVRML(TemplateVROS + "up_view.wrl");
		// The pattern is rendered with the same matrix and size as the main render just before it.
		renderToImage(width, height, matrix, TempImageDir + SorceVros + "pattern_top.png");
		System.gc();
		setMainVRML(mainVRML);

		// The bottom, left and right matrices come from the first fit and the center copied at
		// that time, not from a refit of the reloaded scene.
		matrix_bottom = Pos.multiplyPosPos(matrix, getBottomMatrix(center));
		processView(1);
		renderToImage(width, height, matrix_bottom, TempImageDir + SorceVros + "_bottom.png");
		setPatternVRML(TemplateVROS + "down_view.wrl");
		renderToImage(width, height, matrix_bottom, TempImageDir + SorceVros + "pattern_bottom.png");
		System.gc();
		setMainVRML(mainVRML);

		matrix_left = Pos.multiplyPosPos(matrix, getLeftMatrix(center));
		m_view.setWorldPos(matrix_left);
		// Only the left view refits, and it does so on the freshly reloaded main scene.
		m_view.fitSelection(m_scene, wn, hn, true);
		processView(2);
		renderToImage(width, height, matrix_left, TempImageDir + SorceVros + "_left.png");
		setPatternVRML(TemplateVROS + "left_view.wrl");
		renderToImage(width, height, matrix_left, TempImageDir + SorceVros + "pattern_left.png");
		System.gc();
		setMainVRML(mainVRML);

		matrix_right = Pos.multiplyPosPos(matrix, getRightMatrix(center));
		processView(3);
		renderToImage(width, height, matrix_right, TempImageDir + SorceVros + "_right.png");
		// No reload follows this last pattern, so the scene still holds the right-view pattern
		// when the method returns.
		setPatternVRML(TemplateVROS + "right_view.wrl");
		renderToImage(width, height, matrix_right, TempImageDir + SorceVros + "pattern_right.png");

		return true;
	}

}

/*
 * Renders the current scene from four fixed directions and writes each view as a PNG. Top, bottom,
 * left and right are view indices 0 to 3. Each image is either framed by a per-view template or
 * drawn at a size the caller gives. checkLocationForVisible renders the same four views to test
 * whether a location shows in any of them. Each public entry clears the shared m_view, adds
 * m_scene's shapes and fits the top view from m_top_matrix; the other three matrices are that fit
 * matrix multiplied by rotations about the fitted center.
 */
package com.syrofen.stars.imagemanager;

import com.syrofen.jgdb.oracle.util.math.Pos;
import com.syrofen.stars.imagemanager.exceptions.IGException;
import com.syrofen.stars.imagemanager.exceptions.IGIOException;
import com.syrofen.stars.imagemanager.exceptions.IGInternalException;
import com.syrofen.stars.imagemanager.exceptions.IGInvalidParameterException;
import com.syrofen.stars.imagemanager.exceptions.IGOutOfMemoryException;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Renders top, bottom, left and right images of the scene, optionally framed by templates.
 */
public class DBReportIM extends ImageManager {

	/**
	 * Bit flags: hideStructureItems accepts several OR'ed together, while setTemplate takes
	 * exactly one.
	 */
	public static final int VIEW_TOP = 1;
	public static final int VIEW_BOTTOM = 2;
	public static final int VIEW_LEFT = 4;
	public static final int VIEW_RIGHT = 8;

	/**
	 * Default constructor.
	 */
	public DBReportIM() {
		setProperty(1, new Integer(1));
		setProperty(2, new Integer(1));
		// Creates four views, matching the indices 0 to 3 passed below to addPatternForView and
		// processView.
		generateViews(4);
	}

	/**
	 * Maps each set bit to its view index, so nMask 5 (TOP|LEFT) adds the pattern to views 0 and
	 * 2. Bits above 8 are ignored.
	 */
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

	private static final class TemplateAttrs {
		URL m_templateName;
		margins m_margins;
	}

	TemplateAttrs m_templateTop;
	TemplateAttrs m_templateLeft;
	TemplateAttrs m_templateBottom;
	TemplateAttrs m_templateRight;

	/**
	 * The parameter order is top, left, right, bottom. view must be a single flag: a combination
	 * such as 3 matches no branch, and nothing is stored.
	 */
	public final void setTemplate(int view, URL templatefilename, int marginTop, int marginLeft, int marginRight,
			int marginBottom) {

		TemplateAttrs arrs = new TemplateAttrs();

		arrs.m_templateName = templatefilename;
		arrs.m_margins = new margins();
		arrs.m_margins.m_top = marginTop;
		arrs.m_margins.m_bottom = marginBottom;
		arrs.m_margins.m_left = marginLeft;
		arrs.m_margins.m_right = marginRight;

		if (view == VIEW_TOP) {
			m_templateTop = arrs;
		} else if (view == VIEW_BOTTOM) {
			m_templateBottom = arrs;
		} else if (view == VIEW_LEFT) {
			m_templateLeft = arrs;
		} else if (view == VIEW_RIGHT) {
			m_templateRight = arrs;
		}

		return;
	}

	/**
	 * Renders one view and saves it to out_file. With a template, processImageWithTemplate returns
	 * the framed pixels and fills size, and the PNG is saved at that size instead of width ×
	 * height.
	 */
	private final void processInternalView(int width, int height, float[] matrix, int view, TemplateAttrs template,
			String out_file) throws Exception {
		int[] imageData;
		Dimension size = new Dimension();

		try {
			processView(view);

			int[] colorBuffer = renderToImage(width, height, matrix, null);

			// start_processDots runs before the buffer may be replaced by the templated one.
			// finish_processDots then gets the framed size with the template's left and top
			// margins, or the render size with 0, 0.
			start_processDots();

			imageData = colorBuffer;

			if (template != null) {

				imageData = processImageWithTemplate(colorBuffer, template.m_templateName, template.m_margins,
						m_view.getBackColor(), size);

				int sW = (int) size.getWidth();
				int sH = (int) size.getHeight();

				finish_processDots(imageData, sW, sW, sH, template.m_margins.m_left, template.m_margins.m_top, true);

				// The save below must use the framed dimensions, which differ from the render size
				// passed in.
				width = sW;
				height = sH;

			} else
				finish_processDots(imageData, width, width, height, 0, 0, false);

			if (imageData != null) {
				try {
					saveImageToPNG(out_file, imageData, width, height, m_view.getBackColor());
				} catch (Exception e) {
					throw new IGIOException("Cannot save the image to the " + out_file + " file: " + e.getMessage(), e);
				}
			}
		} catch (Throwable e) {
			// IGExceptions pass through unchanged and OutOfMemoryError becomes
			// IGOutOfMemoryException. Anything else is wrapped in IGInternalException, with the
			// full stack trace text as its message.
			if (e instanceof IGException) {
				throw (IGException) e;
			} else if (e instanceof OutOfMemoryError) {
				throw new IGOutOfMemoryException();
			}
			StringWriter error = new StringWriter();
			PrintWriter writer = new PrintWriter(error);
			e.printStackTrace(writer);
			throw new IGInternalException(error.toString(), e);
		}
		// Reached only on success; drops the pixel buffer reference before requesting a
		// collection.
		imageData = null;
		System.gc();
	}

	// Renders the view and reports whether the location is visible in it.
	private final boolean processInternalViewForCheckLocation(Location location, float[] matrix, int view)
			throws Exception {
		// The render buffer is discarded and only check_visibleLocation's answer is used, at the
		// same 500 × 500 as CHECKSSIZE.
		int width = 500;
		int height = 500;

		Dimension size = new Dimension();

		try {
			processView(view);

			renderToImage(width, height, matrix, null);

			return check_visibleLocation(location);

		} catch (Throwable e) {
			if (e instanceof IGException) {
				throw (IGException) e;
			} else if (e instanceof OutOfMemoryError) {
				throw new IGOutOfMemoryException();
			}
			StringWriter error = new StringWriter();
			PrintWriter writer = new PrintWriter(error);
			e.printStackTrace(writer);
			throw new IGInternalException(error.toString(), e);
		}

	}

	/**
	 * Returns false and renders nothing unless all four templates were set. Output names are
	 * TempImageDir + SorceVros + suffix with no separator added, so "out/" and "A1" give
	 * "out/A1_top.png".
	 */
	public final boolean prepareImages(String TempImageDir, String SorceVros) throws IGException {

		if (m_templateTop == null)
			return false;
		if (m_templateLeft == null)
			return false;
		if (m_templateBottom == null)
			return false;
		if (m_templateRight == null)
			return false;

		int width = -1, height = -1;

		try {
			// Only the top template's image is read, and its size minus its margins sets the
			// render size for all four views. Example: an 800 × 600 template with margins left 50,
			// right 50, top 40 and bottom 60 gives 700 × 500.
			BufferedImage bi = ImageIO.read(m_templateTop.m_templateName);
			int theight = bi.getHeight();
			int twidth = bi.getWidth();
			width = twidth - m_templateTop.m_margins.m_left - m_templateTop.m_margins.m_right;
			height = theight - m_templateTop.m_margins.m_top - m_templateTop.m_margins.m_bottom;
		} catch (Exception e) {
			throw new IGIOException("Cannot open the" + m_templateTop.m_templateName + " template file: ", e);
		}

		if (width < 0 || height < 0) {
			throw new IGInvalidParameterException(
					"Width (" + width + ") and height (" + height + ") of the image cannot be < 20");

		}

		float[] matrix, matrix_bottom, matrix_left, matrix_right;

		prepareOfflineFontManager("", width, height);

		// With antialiasing on, the view is fitted at twice the size, while processInternalView
		// still receives width × height.
		int wn = m_antialiasing > 0 ? width * 2 : width;
		int hn = m_antialiasing > 0 ? height * 2 : height;

		try {

			m_view.clearView();

			m_view.m_ortogonal = m_orthogonal > 0;

			addShapesToView(m_scene);

			m_tranparentClass.processTransparensy(this);

			m_view.setWorldPos(m_top_matrix);

			matrix = m_view.fitSelection(m_scene, wn, hn, true);

			// The center is copied so the bottom, left and right rotations all turn about the
			// center of the top fit, even after the left view refits m_view.
			float center[] = { m_view.m_center[0], m_view.m_center[1], m_view.m_center[2] };

			processInternalView(width, height, matrix, 0, m_templateTop, TempImageDir + SorceVros + "_top.png");

			matrix_bottom = Pos.multiplyPosPos(matrix, getBottomMatrix(center));
			processInternalView(width, height, matrix_bottom, 1, m_templateBottom,
					TempImageDir + SorceVros + "_bottom.png");

			matrix_left = Pos.multiplyPosPos(matrix, getLeftMatrix(center));
			// The left view sets its own world position and refits, discarding the returned
			// matrix. The right view renders after this, so it keeps the left view's world
			// position and fit.
			m_view.setWorldPos(matrix_left);
			m_view.fitSelection(m_scene, wn, hn, true);

			processInternalView(width, height, matrix_left, 2, m_templateLeft,
					TempImageDir + SorceVros + "_left.png");

			matrix_right = Pos.multiplyPosPos(matrix, getRightMatrix(center));
			processInternalView(width, height, matrix_right, 3, m_templateRight,
					TempImageDir + SorceVros + "_right.png");

			setVisibleAll();

		} catch (Throwable e) {
			if (e instanceof IGException) {
				throw (IGException) e;
			} else if (e instanceof OutOfMemoryError) {
				System.gc();
				throw new IGOutOfMemoryException();
			}
			StringWriter error = new StringWriter();
			PrintWriter writer = new PrintWriter(error);
			e.printStackTrace(writer);
			throw new IGInternalException(error.toString(), e);
		}

		return true;
	}

	/**
	 * Makes the same four renders as prepareImages at the caller's size with no frames, and passes
	 * false to fitSelection where the templated path passes true.
	 */
	public final boolean prepareImagesWithoutTemplates(int width, int height, String TempImageDir, String SorceVros)
			throws IGException {
		if (width < 0 || height < 0) {
			throw new IGInvalidParameterException(
					"Width (" + width + ") and height (" + height + ") of the image cannot be < 20");

		}

		float[] matrix, matrix_bottom, matrix_left, matrix_right;

		int wn = m_antialiasing > 0 ? width * 2 : width;
		int hn = m_antialiasing > 0 ? height * 2 : height;

		prepareOfflineFontManager("", width, height);

		try {

			m_view.clearView();

			m_view.m_ortogonal = m_orthogonal > 0;

			addShapesToView(m_scene);

			m_tranparentClass.processTransparensy(this);

			m_view.setWorldPos(m_top_matrix);

			matrix = m_view.fitSelection(m_scene, wn, hn, false);

			float center[] = { m_view.m_center[0], m_view.m_center[1], m_view.m_center[2] };

			processInternalView(width, height, matrix, 0, null, TempImageDir + SorceVros + "_top.png");

			matrix_bottom = Pos.multiplyPosPos(matrix, getBottomMatrix(center));
			processInternalView(width, height, matrix_bottom, 1, null,
					TempImageDir + SorceVros + "_bottom.png");

			matrix_left = Pos.multiplyPosPos(matrix, getLeftMatrix(center));
			m_view.setWorldPos(matrix_left);
			m_view.fitSelection(m_scene, wn, hn, false);

			processInternalView(width, height, matrix_left, 2, null, TempImageDir + SorceVros + "_left.png");

			matrix_right = Pos.multiplyPosPos(matrix, getRightMatrix(center));
			processInternalView(width, height, matrix_right, 3, null,
					TempImageDir + SorceVros + "_right.png");

			setVisibleAll();

		} catch (Throwable e) {
			if (e instanceof IGException) {
				throw (IGException) e;
			} else if (e instanceof OutOfMemoryError) {
				System.gc();
				throw new IGOutOfMemoryException();
			}
			StringWriter error = new StringWriter();
			PrintWriter writer = new PrintWriter(error);
			e.printStackTrace(writer);
			throw new IGInternalException(error.toString(), e);
		}

		return true;
	}

	private static final int CHECKSSIZE = 500;

	public final boolean checkLocationForVisible(Location location) throws IGException {
		int width = CHECKSSIZE;
		int height = CHECKSSIZE;

		location = processCADCoordinates(location);

		float[] matrix, matrix_bottom, matrix_left, matrix_right;

		// A value of 1 is reset to 0 on the instance itself, so antialiasing stays off for later
		// calls; other values are left alone.
		if (m_antialiasing == 1)
			m_antialiasing = 0;

		try {

			m_view.clearView();

			m_view.m_ortogonal = m_orthogonal > 0;

			addShapesToView(m_scene);

			m_view.setWorldPos(m_top_matrix);

			matrix = m_view.fitSelection(m_scene, width, height, false);

			float[] center = { m_view.m_center[0], m_view.m_center[1], m_view.m_center[2] };

			// Views are tried top, bottom, left, right, and the first visible one returns true at
			// once, skipping setVisibleAll. false comes only after all four fail.
			if (processInternalViewForCheckLocation(location, matrix, 0))
				return true;

			matrix_bottom = Pos.multiplyPosPos(matrix, getBottomMatrix(center));
			if (processInternalViewForCheckLocation(location, matrix_bottom, 1))
				return true;

			matrix_left = Pos.multiplyPosPos(matrix, getLeftMatrix(center));
			m_view.setWorldPos(matrix_left);
			m_view.fitSelection(m_scene, width, height, false);
			if (processInternalViewForCheckLocation(location, matrix_left, 2))
				return true;

			matrix_right = Pos.multiplyPosPos(matrix, getRightMatrix(center));
			if (processInternalViewForCheckLocation(location, matrix_right, 3))
				return true;

			setVisibleAll();

		} catch (Throwable e) {
			if (e instanceof IGException) {
				throw (IGException) e;
			} else if (e instanceof OutOfMemoryError) {
				System.gc();
				throw new IGOutOfMemoryException();
			}
			StringWriter error = new StringWriter();
			PrintWriter writer = new PrintWriter(error);
			e.printStackTrace(writer);
			throw new IGInternalException(error.toString(), e);
		}

		return false;
	}
}

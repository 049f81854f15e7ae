/*
 * Turns a java.awt Font into a gzip-compressed bitmap font and reads it back. writeFontToFile
 * renders character codes 0 to 254 into one-bit images, converts each to per-pixel codes, and
 * writes a version byte, a header and one record per code. readFont parses that stream into the
 * public header fields and a glyph table. getLabelRaster then uses the table to join a string's
 * glyphs into one pixel grid, so readFont must run first.
 */
package com.syrofen.font;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class OfflineFont
{
	//---------------------------------------------------------------------------
	// Raster fonts render
	//---------------------------------------------------------------------------
	// ver0:
	//  byte version;
	//  byte nameLength;
	//  byte[] name;
	//  byte size;
	//  byte style;
	//  byte width;
	//  byte height;
	//
	// char[255] characters:
	//  byte width;
	//  byte height;
	//  byte[] raster;
	//---------------------------------------------------------------------------

	public final static int FILL_PIXEL  = 0x3;
	/**
	 * Pixel codes in a glyph raster are FILL_PIXEL for a drawn pixel and WHITE_PIXEL for
	 * background; label cells that no glyph covers stay 0, the UNVISIBLE value.
	 */
	public final static int WHITE_PIXEL = 0x2;
	private final static int UNVISIBLE    = 0x0;
	
	/**
	 * One glyph: m_raster holds m_width*m_height pixel codes row by row, so pixel (x, y) sits at
	 * index x + y*m_width.
	 */
	private static class character{
		byte[] m_raster;
		int m_width;
		int m_height;
		/**
		 * Turns the row-major bytes into a column-major [x][y] array; for width 3, the pixel x=2,
		 * y=1 is read from index 2+1*3=5.
		 */
		public final int[][] toRaster() {
			int[][] result = new int[m_width][m_height];
			for (int i=0; i<m_width; i++)
				for (int j=0; j<m_height; j++)
					result[i][j] = m_raster[i+j*m_width];
			return result; 
		}
	}

	private final int m_version = 0;
	
	private void writeVersion(OutputStream stream) throws Exception {
		stream.write(m_version);
	}
	
	private int readVersion(InputStream stream) throws Exception {
		return stream.read();
	}
	
	/**
	 * Every field is written with OutputStream.write(int), which keeps only the low 8 bits, and
	 * each name char is narrowed to a byte, so values above 255 do not come back unchanged in
	 * readHeader.
	 */
	private void writeHeader(OutputStream stream, Font font, int width, int height) throws Exception {
		String name = font.getName();
		int size = font.getSize();
		int style = font.getStyle();
		
		char[] array = name.toCharArray();
		byte[] barr = new byte[array.length];
		
		for (int i=0; i<array.length; i++)
			barr[i] = (byte)array[i];
		
		stream.write(array.length); //fontNameLength
		stream.write(barr); //fontName
		stream.write(size); //fontSize
		stream.write(style); //fontStyle
		stream.write(width); //maxwidth
		stream.write(height); //maxheight
	}
	
	private void readHeader(InputStream stream) throws Exception {
		int nameL = stream.read();
        
        byte[] name = new byte[nameL];
        readFully(stream, name);
        
        char[] cname = new char[nameL];
        for (int i=0; i<nameL; i++)
        	cname[i] = (char)name[i];
        
        m_fontName = new String(cname);
        m_fontSize = stream.read();
        m_fontStyle = stream.read();
        m_width = stream.read();
        m_height = stream.read();
	}

	/**
	 * A lone 0 byte marks a code the font could not display; readCharacter reads a width of 0 as
	 * that marker and returns null.
	 */
	private void writeCharacter(OutputStream stream, character ch) throws Exception{
		if(ch==null){
			stream.write(0);
		}else{		
			stream.write(ch.m_width);
			stream.write(ch.m_height);
			stream.write(ch.m_raster);
		}
	}

	/**
	 * A single read may return fewer bytes than asked, as gzip streams often do, so reading
	 * continues at offset r until the array is full.
	 */
	private int readFully(InputStream stream, byte[] array) throws Exception {
		int r;
		for(r = stream.read(array); r<array.length; r+=stream.read(array, r, array.length-r));
		return r;
	}

	private character readCharacter(InputStream stream) throws Exception {
		
		int width = stream.read();
		if(width==0)
			return null;
		
		character ch = new character();
    	ch.m_width = width;
    	ch.m_height = stream.read();
    	
		byte[] buffer = new byte[ch.m_width*ch.m_height];
		readFully(stream, buffer);
		ch.m_raster = buffer;
		return ch;
	}

	/**
	 * Closes both the gzip wrapper and the caller's stream when done, so output cannot be written
	 * to afterwards.
	 */
	public void writeFontToFile(Font font, OutputStream output) throws Exception	
	{
		GZIPOutputStream gzipOut = new GZIPOutputStream(output);
		
		String[] strings = new String[255];		
		for(int i=0; i<255; i++){
			strings[i] = new String(new char[]{(char)i});
		}
		
		// These are running maximums over all displayable glyphs and are written into the header;
		// they stay -1 if the font displays none of the codes.
		int maxwidth	= -1;
		int maxheight	= -1;			
		
		character[] rasters = new character[255];
		
		for(int i=0; i<strings.length; i++){
		
			if(!font.canDisplay((char)i)){
				rasters[i] = null;
				continue;
			}
		
			//---------------------------------------------------------------------------
			// Render glyph (string) into image
			//---------------------------------------------------------------------------
			AffineTransform at = new AffineTransform();
							 
			// Uses an identity transform, no antialiasing and integer metrics, so glyphs are
			// measured and drawn in whole font-space pixels with no gray levels.
			FontRenderContext frc = new FontRenderContext(at, false, false);
			GlyphVector glyphVector = font.createGlyphVector(frc, strings[i]);
			Rectangle2D bounds = glyphVector.getLogicalBounds();
		
			// The logical bounds are cast to int, which drops fractions; a width of 7.8 becomes 7.
			BufferedImage image = new BufferedImage((int)bounds.getWidth(), (int)bounds.getHeight(),	
				BufferedImage.TYPE_BYTE_BINARY);
		
			TextLayout textLayout = new TextLayout(strings[i], font, frc);		
			float  ascent = textLayout.getAscent();
			
			Graphics2D graphics = image.createGraphics();			
			// Drawing at y = ascent places the baseline so that the glyph's top meets the image
			// top.
			graphics.drawGlyphVector(glyphVector, 0, ascent);		
		
			//---------------------------------------------------------------------------
			// Copy image into array
			//---------------------------------------------------------------------------
			Raster raster = image.getRaster();
			int srcWidth  = raster.getWidth();
			int srcHeight = raster.getHeight();
			if(maxwidth<srcWidth)
				maxwidth = srcWidth;
			if(maxheight<srcHeight)
				maxheight = srcHeight;
				
			byte[] resultArray = new byte[srcWidth*srcHeight];
			int[] ints = new int[1];
			for (int w=0; w<srcWidth;   w++) {
				for (int h=0; h<srcHeight;  h++) {
					raster.getPixel(w, h, ints);        
					if (ints[0] > 0) {                  
						resultArray[w+h*srcWidth] = FILL_PIXEL;
					}else{
						resultArray[w+h*srcWidth] = WHITE_PIXEL;
					}
				}
			}
			character ch = new character();
			ch.m_width = srcWidth;
			ch.m_height = srcHeight;
			ch.m_raster = resultArray;
			rasters[i] = ch;
		}
		// The order here, version, then header, then 255 records, is the order readFont expects.
		writeVersion(gzipOut);
		writeHeader(gzipOut, font, maxwidth, maxheight);
		
		
		for(int i=0; i<255; i++){
			writeCharacter(gzipOut, rasters[i]);
		}
		gzipOut.flush();
		gzipOut.close();
		
		output.flush();
		output.close();
		
	}
	
	private character[] m_characters = null;
	
	public int m_width = 0;
	public int m_height = 0;

	public String m_fontName = null;	
	public int m_fontSize = 0;
	public int m_fontStyle = 0;
	
	/**
	 * Wraps the stream in gzip, then fills the header fields and a 255-entry table in which
	 * undisplayable codes stay null; any version other than 0 is ignored.
	 */
	public final void readFont(InputStream stream)throws Exception{
		
		stream = new GZIPInputStream(stream);
		int version = readVersion(stream);
		
		if(version == 0) {
			readHeader(stream);
			m_characters = new character[255];
			for(int i=0; i<255; i++)
				m_characters[i] = readCharacter(stream);
		}
		
	}
	
	/**
	 * Places the glyphs left to right; glyphs of 5 by 9 and 6 by 10 give an 11 by 10 grid, with
	 * the second glyph starting at column 5. Chars coded 255 or more, or without a glyph, are
	 * skipped, and the result is null if none remain.
	 */
	public final int[][] getLabelRaster(String label){
		char[] chars = label.toCharArray();
		int mH = 0;
		int width = 0;
		Vector rasters = new Vector();
		for(int i=0; i<chars.length; i++){
			int current_char = (int)chars[i];
			if(current_char<m_characters.length && m_characters[current_char]!=null){
				rasters.add(m_characters[current_char].toRaster());
				width+=m_characters[current_char].m_width;
				if(mH<m_characters[current_char].m_height)
					mH = m_characters[current_char].m_height;
			}
		}

		
		if(rasters.size()==0)
			return null;
		
		int[][] result = new int[width][mH];
		int offset = 0;
		for(int r=0; r<rasters.size(); r++){
			int[][] raster = (int[][])rasters.elementAt(r);
			int w = raster.length;
			int h = raster[0].length;
			
			for (int i=0; i<w; i++)
				for (int j=0; j<h; j++)
					result[offset+i][j] = raster[i][j];
			offset += w; 
		}	
		
		return result;		
	}
	
}

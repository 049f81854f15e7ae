package com.syrofen.stars.imagemanager;

import com.syrofen.font.OfflineFont;

/**
 * Draws the dots of a DB report into the finished image: the marker of each dot and its label.
 * Labels are placed on a grid of cells laid over the rendered picture; one cell holds
 * charactersCount characters of the widest glyph and is as high as the tallest glyph. Cells under
 * the dot markers, under labels already placed and, for templates, under the template or the model
 * are not free. A label goes to the free cells nearest to its dot.
 * <p>
 * Use per view: prepare(), setDotCell() for every visible dot, setColorBufferProperties(),
 * setReadOnlyZones() when a template is used, then processDot() for every visible dot.
 */
public class DotsDrawManager {
    /**
     * The levels are ordered: fits() treats a cell as usable when its level is not above the one
     * asked for.
     */
    private static final byte FREE = 0;
    // Model pixels or the half transparent border near the template (alpha 0x7F).
    private static final byte SOFT = 1;
    // Template pixels (alpha 0xFF), cells outside the image and cells already taken.
    private static final byte BUSY = 2;

    private final int m_imageWidth;
    private final int m_imageHeight;
    private final OfflineFont m_font;
    private final int m_cellWidth;
    private final int m_cellHeight;
    private final int m_gridWidth;
    private final int m_gridHeight;
    private final byte[] m_cells;

    private int[] m_colorBuffer;
    private int m_width;
    private int m_height;
    private int m_x0;
    private int m_y0;
    private int m_antialiasing;
    private int m_fontColor;

    public DotsDrawManager(int imageWidth, int imageHeight, int fontMaxW, int fontMaxH, OfflineFont font, int charactersCount) {
        m_imageWidth = imageWidth;
        m_imageHeight = imageHeight;
        m_font = font;
        // Clamped to 1 so that a zero-sized font cannot cause a division by zero below.
        m_cellWidth = Math.max(1, fontMaxW*charactersCount);
        m_cellHeight = Math.max(1, fontMaxH);
        // Rounded up, so the last column may reach past the picture. For example, width 500 with
        // fontMaxW 8 and 5 characters gives 40-pixel cells and 13 columns.
        m_gridWidth = (imageWidth+m_cellWidth-1)/m_cellWidth;
        m_gridHeight = (imageHeight+m_cellHeight-1)/m_cellHeight;
        m_cells = new byte[m_gridWidth*m_gridHeight];
    }

    /**
     * Frees every cell; called before the dots of each view are projected.
     */
    public final void prepare() {
        java.util.Arrays.fill(m_cells, FREE);
    }

    /**
     * Marks the cells under a marker of geomSize pixels centred at (u, v) of the rendered picture
     * as free or taken.
     */
    public final void setDotCell(int u, int v, int geomSize, boolean free) {
        // One pixel of margin beyond half the marker. Size 10 at u=100 covers 94 to 106, so cells
        // 2 and 3 for 40-pixel cells.
        int half = geomSize/2+1;
        // A marker wholly off the picture gives cx0 > cx1 or cy0 > cy1 and marks nothing.
        int cx0 = Math.max(0, (u-half)/m_cellWidth);
        int cy0 = Math.max(0, (v-half)/m_cellHeight);
        int cx1 = Math.min(m_gridWidth-1, (u+half)/m_cellWidth);
        int cy1 = Math.min(m_gridHeight-1, (v+half)/m_cellHeight);
        for (int j=cy0;j<=cy1;j++) {
            for (int i=cx0;i<=cx1;i++) {
                // Freeing can undo a busy mark set by an earlier dot, so the order of calls
                // matters.
                m_cells[j*m_gridWidth+i] = free ? FREE : BUSY;
            }
        }
    }

    /**
     * buf is the final image, width x height pixels; the rendered picture starts at (x0, y0) in
     * it. Colours are ARGB; only the RGB part of fontColorARGB is drawn.
     */
    public final void setColorBufferProperties(int[] buf, int width, int height, int x0, int y0, int antialiasing, int fontColorARGB) {
        m_colorBuffer = buf;
        m_width = width;
        m_height = height;
        m_x0 = x0;
        m_y0 = y0;
        m_antialiasing = antialiasing;
        // Alpha is forced opaque.
        m_fontColor = fontColorARGB|0xFF000000;
    }

    /**
     * Reads the alpha of a template image (see ImageManager.processImageWithTemplate): 0xFF is the
     * template itself, 0x7F the model or the border near the template, 0x00 free background. A
     * cell takes the highest level of its pixels.
     */
    public final void setReadOnlyZones(int[] buf, int w, int h) {
        // Uses m_x0 and m_y0, so setColorBufferProperties must be called before this.
        for (int j=0;j<m_gridHeight;j++) {
            for (int i=0;i<m_gridWidth;i++) {
                int index = j*m_gridWidth+i;
                // Scanning stops once a cell is BUSY. A SOFT cell keeps being scanned, because a
                // later pixel may be 0xFF.
                for (int y=0;y<m_cellHeight && m_cells[index]!=BUSY;y++) {
                    int py = m_y0+j*m_cellHeight+y;
                    for (int x=0;x<m_cellWidth;x++) {
                        int px = m_x0+i*m_cellWidth+x;
                        // Pixels outside the template buffer count as template, so cells past its
                        // edge become BUSY.
                        int alpha = (px<0 || py<0 || px>=w || py>=h) ? 0xFF : buf[py*w+px]>>>24;
                        if (alpha == 0xFF) {
                            m_cells[index] = BUSY;
                            break;
                        } else if (alpha != 0) {
                            m_cells[index] = SOFT;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the marker of the dot at its m_uvCoords and its label at the nearest free place.
     */
    public final void processDot(ImageManager.Dot dot) {
        int u = dot.m_uvCoords[0];
        int v = dot.m_uvCoords[1];
        // Components are expected in 0..1, and the cast truncates: 0.5 gives 127 and 1 gives 255.
        int color = 0xFF000000
                | ((((int)(dot.m_color[0]*255))&0xFF)<<16)
                | ((((int)(dot.m_color[1]*255))&0xFF)<<8)
                | (((int)(dot.m_color[2]*255))&0xFF);

        int[][] label = dot.m_label.length()>0 ? m_font.getLabelRaster(dot.m_label) : null;
        if (label != null) {
            int lw = label.length;
            // The raster is indexed [x][y], so it needs at least one column.
            int lh = label[0].length;
            int[] place = findPlace(u, v, lw, lh, FREE);
            // The second pass lets a label cover the model, never the template.
            if (place == null) place = findPlace(u, v, lw, lh, SOFT);
            int lx, ly;
            if (place != null) {
                // These are picture coordinates; setPixel adds x0 and y0.
                lx = place[0]*m_cellWidth;
                ly = place[1]*m_cellHeight;
                for (int i=0;i<place[2];i++) {
                    // Only the one row of cells that fits() checked is marked.
                    m_cells[place[1]*m_gridWidth+place[0]+i] = BUSY;
                }
            } else {
                // No free cells left: the label goes right beside the marker.
                lx = u+dot.m_geomSize/2+2;
                // This fallback marks no cells, and it may overlap other labels.
                ly = v-lh/2;
            }
            for (int x=0;x<lw;x++) {
                for (int y=0;y<lh;y++) {
                    int p = label[x][y];
                    if (p == OfflineFont.FILL_PIXEL) {
                        setPixel(lx+x, ly+y, m_fontColor);
                    } else if (p == OfflineFont.WHITE_PIXEL) {
                        setPixel(lx+x, ly+y, 0xFFFFFFFF);
                    }
                }
            }
        }
        drawMarker(dot.m_type, u, v, dot.m_geomSize, color);
    }

    /**
     * Finds the row of cells, each no worse than level, that holds a label of lw x lh pixels
     * inside the picture with its centre nearest to the dot. Returns {cellX, cellY, cellCount} or
     * null.
     */
    private int[] findPlace(int u, int v, int lw, int lh, byte level) {
        // Rounded up: a 50-pixel label in 40-pixel cells takes 2 cells.
        int count = (lw+m_cellWidth-1)/m_cellWidth;
        int[] best = null;
        long bestDist = Long.MAX_VALUE;
        for (int cy=0;cy<m_gridHeight;cy++) {
            for (int cx=0;cx+count<=m_gridWidth;cx++) {
                if (!fits(cx, cy, count, lw, lh, level)) continue;
                // long keeps the squared distance from overflowing. The strict < keeps the first
                // of equal distances: topmost, then leftmost.
                long dx = cx*m_cellWidth+lw/2-u;
                long dy = cy*m_cellHeight+lh/2-v;
                long dist = dx*dx+dy*dy;
                if (dist < bestDist) {
                    bestDist = dist;
                    best = new int[] { cx, cy, count };
                }
            }
        }
        return best;
    }

    private boolean fits(int cx, int cy, int count, int lw, int lh, byte level) {
        // The label must end inside the picture, even if its cells would reach past it.
        if (cx*m_cellWidth+lw>m_imageWidth || cy*m_cellHeight+lh>m_imageHeight) return false;
        for (int i=0;i<count;i++) {
            if (m_cells[cy*m_gridWidth+cx+i]>level) return false;
        }
        return true;
    }

    /**
     * Fills the marker shape of geomSize pixels centred at (u, v). With antialiasing each pixel is
     * sampled 2x2 times and blended with the image by its coverage.
     */
    private void drawMarker(int type, int u, int v, int geomSize, int color) {
        // Any type in this range that inside() does not match as box, sphere or prisme is drawn as
        // a cross.
        if (type<ImageManager.DOTTYPE_BOX || type>ImageManager.DOTTYPE_CROSS) return;
        // Sizes below 2 are drawn as 2.
        float half = Math.max(geomSize, 2)/2.f;
        int samples = m_antialiasing>0 ? 2 : 1;
        // Goes one pixel past half so that partly covered edge pixels are sampled.
        int reach = (int)half+1;
        for (int y=-reach;y<=reach;y++) {
            for (int x=-reach;x<=reach;x++) {
                int hits = 0;
                for (int sy=0;sy<samples;sy++) {
                    for (int sx=0;sx<samples;sx++) {
                        // Two samples fall at offsets -0.25 and +0.25 from the pixel; a single
                        // sample falls at the pixel itself.
                        float dx = x+(sx+0.5f)/samples-0.5f;
                        float dy = y+(sy+0.5f)/samples-0.5f;
                        if (inside(type, dx, dy, half)) hits++;
                    }
                }
                if (hits == 0) continue;
                int px = m_x0+u+x;
                int py = m_y0+v+y;
                if (px<0 || py<0 || px>=m_width || py>=m_height) continue;
                int index = py*m_width+px;
                // 2 of 4 samples hit gives a colour halfway between marker and background.
                m_colorBuffer[index] = blend(m_colorBuffer[index], color, hits, samples*samples);
            }
        }
    }

    private static boolean inside(int type, float dx, float dy, float half) {
        switch (type) {
            case ImageManager.DOTTYPE_BOX:
                return Math.abs(dx)<=half && Math.abs(dy)<=half;
            case ImageManager.DOTTYPE_SPHERE:
                return dx*dx+dy*dy<=half*half;
            // Image y grows downward: at dy=-half the width is half on each side, and at dy=half
            // it is 0.
            case ImageManager.DOTTYPE_PRISME:
                // A "v": the wide side on top, the point at the bottom.
                return dy>=-half && dy<=half && Math.abs(dx)<=(half-dy)/2;
            default:
                // The arm half-thickness is a quarter of half, but never less than 0.5 pixel. Half
                // 5 gives 1.25.
                float t = Math.max(half/4, 0.5f);
                return (Math.abs(dx)<=t && Math.abs(dy)<=half) || (Math.abs(dy)<=t && Math.abs(dx)<=half);
        }
    }

    private static int blend(int back, int color, int part, int whole) {
        // The background alpha is ignored, and the result is always opaque.
        int r = (((color>>16)&0xFF)*part+((back>>16)&0xFF)*(whole-part))/whole;
        int g = (((color>>8)&0xFF)*part+((back>>8)&0xFF)*(whole-part))/whole;
        int b = ((color&0xFF)*part+(back&0xFF)*(whole-part))/whole;
        return 0xFF000000|(r<<16)|(g<<8)|b;
    }

    // (u, v) is a point of the rendered picture.
    private void setPixel(int u, int v, int color) {
        int px = m_x0+u;
        int py = m_y0+v;
        if (px<0 || py<0 || px>=m_width || py>=m_height) return;
        m_colorBuffer[py*m_width+px] = color;
    }
}

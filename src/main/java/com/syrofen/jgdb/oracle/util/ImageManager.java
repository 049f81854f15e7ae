package com.syrofen.jgdb.oracle.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Simple image manager class for creating images and writing them as JPEG or PNG files.
 *
 */
public class ImageManager {

    public final static int TYPE_JPEG = 0x01;
    public final static int TYPE_PNG = 0x02;

    public final static int MASK_CLEARUP = 0x01;
    public final static int MASK_CLEARDOWN = 0x01;


    /**
     * Creates an image from pixel array
     * @param width - width
     * @param height - height
     * @param colorBuffer - pixel array
     * @param backColor - unused
     * @param clearMask - unused
     * @return the created RGB image
     */
    public static BufferedImage createImage(int width, int height,
                                            int[] colorBuffer,
                                            int backColor,
                                            int clearMask) {

        // colorBuffer must hold at least width*height ints, stored row by row with a row stride of
        // width. TYPE_INT_RGB drops the alpha byte of each pixel.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        image.setRGB(0, 0, width, height, colorBuffer, 0, width);
        return(image);
    }
    
    /**
     * Creates an image from pixel array
     * @param width - width
     * @param height - height
     * @param colorBuffer - pixel array
     * @return the created RGB image
     */

    public static BufferedImage createImage(int width, int height, int colorBuffer[]) {

        // Same layout rule as above: the pixel at (x, y) is colorBuffer[y*width + x], and alpha is
        // ignored.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        image.setRGB(0, 0, width, height, colorBuffer, 0, width);
        return(image);
    }

    /**
     * Saves image to a disk file
     * @param fileType - JPEG/PNG
     * @param inputFilename - disk file name
     * @param image - image to save
     * @return null on success, an error message for an unsupported file type
     * @throws IOException
     */
    public final static String writeImageToFile(int fileType,
                                                String inputFilename, 
                                                BufferedImage image) 
      throws IOException {

        // Any type other than TYPE_JPEG or TYPE_PNG is reported through the return value, not by
        // an exception, so callers must check for non-null. I/O failures still throw.
        String formatName = null;

        if(fileType == TYPE_JPEG) { formatName = "jpg"; }
        if(fileType == TYPE_PNG) { formatName = "png"; }

        if(formatName == null) {
            return("Unsuported Format");
        }

        // The file is created or overwritten at the given path. The format follows fileType, not
        // the file extension.
        File outputFile = new File(inputFilename);
        ImageIO.write(image, formatName, outputFile);

        return(null);
    }
}

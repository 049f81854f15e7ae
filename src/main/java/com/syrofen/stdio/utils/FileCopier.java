package com.syrofen.stdio.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A utility for copying a file.  No conversion is performed, the existing file
 * is merely copied byte per byte to the new location.
 */
public class FileCopier extends UtilityBase {

    /** Creates a new instance of FileCopier */
    public FileCopier() {
        super();
        init();
    }

    public FileCopier(URL srcURL, String srcLoc,
                      URL destURL, String destLoc) {
        super(srcURL, srcLoc, destURL, destLoc);
        init();
    }

    private void init() {
        // Bytes are copied unchanged, so the source is not decompressed first.
        setDecompressionDisabled(true);
    }

    public String getUtilityName(){
        return "File Copy";
    }

    public void runWithStreams(InputStream in, OutputStream out){

        try{
            // Any IOException is turned into the unchecked EmergencyExit to stop the process.
            FileUtils.simplecopy( in, out );
        } catch (IOException e){
            throw new EmergencyExit("Error copying " + getSourceLocation()
                    + " to " + getDestinationLocation(), e );
        }
    }


}

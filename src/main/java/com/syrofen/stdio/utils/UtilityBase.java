package com.syrofen.stdio.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base class for command-line utilities.
 * 
 */
public abstract class UtilityBase {
    /** Default compression flag. */
    private final static int IGNORE_COMPRESSION_FLAG_DEC = Integer.MIN_VALUE;

    /** Source file base URL. */
    private URL srcBaseURL;
    /** Source file location. */
    private String srcLoc;

    /** Destination file base URL. */
    private URL destBaseURL;
    /** Destination file location. */
    private String destLoc;

    /** Output compression flag is used to force the utility to compress/decompress. */
    private Boolean compressionFlag;
    /** Do not allow decompression even if input stream is compressed. */
    private boolean decompressionDisabled;

    /**
     * Gets the name of the utility.
     * 
     * @return name of the utility.
     */
    public abstract String getUtilityName();

    /**
     * This is the core method to be implemented by every tool. It doesn't deal with streams or
     * compression - only with data provided as uncompressed streams.
     * 
     * @param inputStream uncompressed input stream.
     * @param outputStream uncompressed output stream.
     */
    public abstract void runWithStreams(InputStream inputStream, OutputStream outputStream);

    /**
     * Default constructor.
     */
    protected UtilityBase() {
    }

    /**
     * Constructor.
     * 
     * @param sourceBaseURL source file base URL.
     * @param sourceLocation source file location.
     * @param destinationBaseURL destination file base URL.
     * @param destinationLocation destination file location.
     */
    protected UtilityBase(URL sourceBaseURL, String sourceLocation, URL destinationBaseURL, String destinationLocation) {
        setSourceBaseURL(sourceBaseURL);
        setSourceLocation(sourceLocation);
        setDestinationBaseURL(destinationBaseURL);
        setDestinationLocation(destinationLocation);
    }

    /**
     * Runs the utility with array of command-line arguments.
     * 
     * @param args array of command-line arguments
     */
    public void runWithArgs(String[] args) {
        parseArguments(args);
        run();
    }

    /**
     * Parses arguments and stows them for future use.
     * 
     * @param args array of command-line arguments
     */
    public void parseArguments(String[] args) {
        // A null array leaves every previously set location and the compression flag unchanged.
        if (args == null) {
            return;
        }

        // Arguments are positional: source, destination, then an optional compression option;
        // missing trailing ones keep their current values.
        if (args.length >= 1) {
            setSourceLocation(args[0]);
        }

        if (args.length >= 2) {
            setDestinationLocation(args[1]);
        }

        if (args.length >= 3) {
            setCompressionFlag(parseCompressionOption(args[2]));
        }
    }

    /**
     * Parses compression options.
     * 
     * @param option command-line option.
     * 
     * @return resulting compression flag.
     */
    private static Boolean parseCompressionOption(String option) {
        // Null means no forced compression, so output follows the input.
        if (option == null) {
            return null;
        }

        if (option.equals("--gzip")) {
            return Boolean.TRUE;
        }

        if (option.equals("--no-gzip")) {
            return Boolean.FALSE;
        }

        // Only the two exact options are accepted; anything else ends the run.
        throw new EmergencyExit("Unrecognized option " + option);
    }

    /**
     * Gets source URL of the utility. When both SourceBaseURL and SourceLocation are defined, the
     * latter is used relative to the former.
     * 
     * @return source URL of the utility.
     */
    public URL getSourceBaseURL() {
        return srcBaseURL;
    }

    /**
     * Sets source URL of the utility. When both SourceBaseURL and SourceLocation are defined, the
     * latter is used relative to the former.
     * 
     * @param value source URL of the utility.
     */
    public void setSourceBaseURL(URL value) {
        srcBaseURL = value;
    }

    /**
     * Gets source file location of the utility. When both SourceBaseURL and SourceLocation are
     * defined, the latter is used relative to the former.
     * 
     * @return source file location of the utility.
     */
    public String getSourceLocation() {
        return srcLoc;
    }

    /**
     * Sets source file location of the utility. When both SourceBaseURL and SourceLocation are
     * defined, the latter is used relative to the former.
     * 
     * @param value source file location of the utility.
     */
    public void setSourceLocation(String value) {
        srcLoc = value;
    }

    /**
     * Gets destination URL of the utility.
     * 
     * @return destination URL of the utility.
     */
    public URL getDestinationBaseURL() {
        return destBaseURL;
    }

    /**
     * Sets destination URL of the utility.
     * 
     * @param value destination URL of the utility.
     */
    public void setDestinationBaseURL(URL value) {
        destBaseURL = value;
    }

    /**
     * Gets destination file location of the utility. When both DestinationBaseURL and
     * DestinationLocation are defined, the latter is used relative to the former.
     * 
     * @return destination file location of the utility.
     */
    public String getDestinationLocation() {
        return destLoc;
    }

    /**
     * Sets destination file location of the utility. When both DestinationBaseURL and
     * DestinationLocation are defined, the latter is used relative to the former.
     * 
     * @param value destination file location of the utility.
     */
    public void setDestinationLocation(String value) {
        destLoc = value;
    }

    /**
     * Gets output compression flag of the utility. This flag is used to force the tool to
     * compress/decompress. If it is omitted (set to null value), output compression is determined
     * by input compression.
     * 
     * @return output compression flag of the utility.
     */
    public Boolean getCompressionFlag() {
        return compressionFlag;
    }

    /**
     * Sets output compression flag of the utility. This flag is used to force the tool to
     * compress/decompress. If it is omitted (set to null value), output compression is determined
     * by input compression.
     * 
     * @param value output compression flag of the utility.
     */
    public void setCompressionFlag(Boolean value) {
        compressionFlag = value;
    }

    /**
     * Tells whether or not decompression is disabled. Decompression is meaningful only for
     * operations which use gzipped streams.
     * 
     * @return <code>true</code> if decompression is disabled, <code>false</code> otherwise.
     */
    public boolean isDecompressionDisabled() {
        return decompressionDisabled;
    }

    /**
     * Enables or disables decompression. Decompression is meaningful only for operations which use
     * gzipped streams.
     * 
     * @param value decompression flag.
     */
    public void setDecompressionDisabled(boolean value) {
        decompressionDisabled = value;
    }

    /**
     * Runs its work with gzipped streams and optional compression flag. 
     * The method is supposed to be called in a thread safe way.
     * 
     * @param inputStream original or compressed input stream.
     * @param outputStream original or compressed output stream.
     * @param compressionFlag compression flag.
     */
    private void runWithGZStreamsMTSafe(InputStream inputStream, OutputStream outputStream, Boolean compressionFlag) {
        // inputGZIPed records whether the raw input is compressed, while inputGZIP records whether
        // it will actually be decompressed here.
        final boolean inputGZIP;
        final InputStream is;
        boolean inputGZIPed = false;
        // Compression detection has to peek at the first bytes and rewind, which needs mark
        // support, so unmarkable streams are wrapped first.
        if (!FileUtils.isMarkSupported(inputStream)) {
            is = new BufferedInputStream(inputStream);
        } else {
            is = inputStream;
        }
        if (!FileUtils.isBuffered(outputStream)) {
            outputStream = new BufferedOutputStream(outputStream);
        }
        try {
            // Detection must run on the wrapped stream; reading the original would consume bytes
            // that the GZIP reader or the tool then never sees.
            inputGZIPed = FileUtils.isCompressed(is);
            inputGZIP = inputGZIPed && !isDecompressionDisabled();
            if (inputGZIP) {
                inputStream = new GZIPInputStream(is);
            } else {
                inputStream = is;
            }
        } catch (IOException e1) {
            throw new EmergencyExit("Cannot open gzipped input stream");
        }

        // By default the output matches the input: compressed in, compressed out.
        boolean outputGZIP = inputGZIPed;
        if (isTrue(compressionFlag)) {
            outputGZIP = true;
        } else if (isFalse(compressionFlag)) {
            outputGZIP = false;
        }

        // Compressed input that may not be decompressed cannot be written uncompressed, so this
        // combination is rejected rather than producing wrong output.
        if (inputGZIPed && !outputGZIP && isDecompressionDisabled()) {
            throw new IllegalStateException("inputCompressed && !outputCompressed && isDecompressionDisabled()");
        }

        // Compressed input that was not decompressed is passed through as is
        final boolean compressOutput = outputGZIP && (!inputGZIPed || inputGZIP);
        final OutputStream os = outputStream;
        try {
            outputStream = compressOutput ? new GZIPOutputStream(os) : os;
        } catch (IOException e1) {
            throw new EmergencyExit("Cannot open gzipped output stream");
        }

        runWithStreams(inputStream, outputStream);

        // finish() writes the gzip trailer; without it the output is truncated. Closing the
        // streams is left to the caller.
        try {
            if (compressOutput) {
                ((GZIPOutputStream) outputStream).finish();
            }
            outputStream.flush();
        } catch (IOException e1) {
            throw new EmergencyExit("Cannot flush output stream");
        }
    }

    /**
     * Runs its work with gzipped streams and optional compression flag.
     * 
     * @param inputStream original or compressed input stream.
     * @param outputStream original or compressed output stream.
     * @param compressionFlag compression flag.
     */
    public void runWithGZStreams(InputStream inputStream, OutputStream outputStream, final Boolean compressionFlag) {
        // A single static lock serializes all instances, so only one utility conversion runs at a
        // time in the process.
        synchronized (lock) {
            runWithGZStreamsMTSafe(inputStream, outputStream, compressionFlag);
        }
    }

    /**
     * Runs its work with the data stored in the original or compressed files.
     */
    public void run() {
        // The destination is built with the source file name, presumably so a directory-like
        // destination can take the source name.
        URL srcURL = FileUtils.makeURL(srcBaseURL, srcLoc, null);
        String fileName = FileUtils.getFileName(srcURL);
        URL destURL = FileUtils.makeURL(destBaseURL, destLoc, fileName);

        // Streams are closed in reverse order of opening, even when the run fails.
        InputStream inputStream = FileUtils.openInputStream(srcLoc, srcURL);
        try {
            OutputStream outputStream = FileUtils.openOutputStream(destLoc, destURL);
            try {
                runWithGZStreams(inputStream, outputStream, compressionFlag);
            } finally {
                FileUtils.closeOutputStream(outputStream);
            }
        } finally {
            FileUtils.closeInputStream(inputStream);
        }
    }

    /**
     * Tests if value is <code>true</code>.
     * 
     * @param value value to be analized.
     * 
     * @return <code>true</code> if <code>value</code> is not null and it is equal
     *         to <code>true</code>.
     */
    public boolean isTrue(Boolean value) {
        return value != null && value.equals(Boolean.TRUE);
    }

    /**
     * Tests if value is <code>false</code>.
     * 
     * @param value value to be analized.
     * 
     * @return <code>true</code> if <code>value</code> is not null and it is equal
     *         to <code>false</code>.
     */
    public boolean isFalse(Boolean value) {
        return value != null && value.equals(Boolean.FALSE);
    }

    /**
     * Static, so it is shared by every UtilityBase subclass and instance.
     */
    final private static Object lock = new Object();
}

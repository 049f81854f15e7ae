/*
 * Base for utilities that read one stream and write another, with gzip handled around them. A
 * subclass supplies runWithStreams. runWithArgs parses the source, the destination and an optional
 * gzip switch, and then run resolves both locations to URLs and opens the streams.
 * runWithGZStreams detects compressed input, adds gzip layers as needed, and finishes and flushes
 * the output. Runs are serialized on one class-wide lock, and run closes both streams even when
 * the utility throws.
 */
package com.syrofen.virtuman;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public abstract
class UtilityBase {

    public abstract String getUtilityName();

    public abstract void runWithStreams(InputStream inputStream, OutputStream outputStream);

    protected UtilityBase() {}

    protected UtilityBase(URL sourceBaseURL, String sourceLocation,
                          URL destinationBaseURL, String destinationLocation) {
        setSourceBaseURL(sourceBaseURL);
        setSourceLocation(sourceLocation);
        setDestinationBaseURL(destinationBaseURL);
        setDestinationLocation(destinationLocation);
    }

    public void runWithArgs(String[] args) {
        parseArguments(args);
        run();
    }

    public void parseArguments(String[] args) {
        // A null or short argument list leaves earlier settings in place, and arguments after the
        // third are ignored. A third argument other than the two gzip options aborts the run.
        if (args == null) return;
        if (args.length >= 1) setSourceLocation(args[0]);
        if (args.length >= 2) setDestinationLocation(args[1]);
        if (args.length >= 3) setCompressionFlag(parseCompressionOption(args[2]));
    }

    private static Boolean parseCompressionOption(String option) {
        if (option == null) return null;
        if (option.equals("--gzip")) return Boolean.TRUE;
        if (option.equals("--no-gzip")) return Boolean.FALSE;
        throw new VMEmergencyExit("Unrecognized option " + option);
    }

    public URL getSourceBaseURL() { return srcBaseURL; }
    public void setSourceBaseURL(URL value) { srcBaseURL = value; }
    private URL srcBaseURL;

    public String getSourceLocation() { return srcLoc; }
    public void setSourceLocation(String value) { srcLoc = value; }
    private String srcLoc;

    public URL getDestinationBaseURL() { return destBaseURL; }
    public void setDestinationBaseURL(URL value) { destBaseURL = value; }
    private URL destBaseURL;

    public String getDestinationLocation() { return destLoc; }
    public void setDestinationLocation(String value) { destLoc = value; }
    private String destLoc;

    private static final int DEFAULT_COMPRESSION_FLAG = 0x80000000;
    public Boolean getCompressionFlag() { return compressionFlag; }
    public void setCompressionFlag(Boolean value) { compressionFlag = value; }
    /**
     * Null means no preference, so the output is compressed exactly when the input is.
     */
    private Boolean compressionFlag;

    /**
     * When set, compressed input is passed through still gzipped, so the output has to stay
     * compressed as well.
     */
    private boolean decompressionDisabled;
    public boolean isDecompressionDisabled() { return decompressionDisabled; }
    public void setDecompressionDisabled(boolean value) { decompressionDisabled = value; }

    private void runWithGZStreamsMTSafe(
            InputStream inputStream0, OutputStream outputStream0, Boolean outputCompressionFlag0) {
        InputStream inputStream = inputStream0;
        OutputStream outputStream = outputStream0;
        // The stream is wrapped to give it mark support before isCompressed examines it.
        if (! FileUtils.isMarkSupported(inputStream)) {
            inputStream = new BufferedInputStream(inputStream);
        }
        if (! FileUtils.isBuffered(outputStream)) {
            outputStream = new BufferedOutputStream(outputStream);
        }

        boolean inputCompressed = false;
        try {
            inputCompressed = FileUtils.isCompressed(inputStream);
        } catch (IOException e) {
            throw new VMEmergencyExit("Cannot open gzipped input stream");
        }
        boolean inputGZIP = inputCompressed && ! isDecompressionDisabled();
        if (inputGZIP) {
            try {
                inputStream = new GZIPInputStream(inputStream);
            } catch (IOException e) {
                throw new VMEmergencyExit("Cannot open gzipped input stream");
            }
        }
        // By default the output follows the input's compression, and an explicit flag overrides
        // it.
        boolean outputCompressed = inputCompressed;
        if (isTrue(outputCompressionFlag0)) {
            outputCompressed = true;
        } else if (isFalse(outputCompressionFlag0)) {
            outputCompressed = false;
        }
        // Gzipped bytes that were never decompressed cannot be written as plain output, so this
        // combination is rejected.
        if (inputCompressed && ! outputCompressed && isDecompressionDisabled())
            throw new IllegalStateException("inputCompressed && !outputCompressed && isDecompressionDisabled()");
        // Wraps the output only when it should be compressed and the bytes reaching it are plain.
        // For example, with gzipped input, decompression disabled and a null flag, inputCompressed
        // is true, inputGZIP is false and outputCompressed is true, so outputGZIP is false and the
        // gzipped bytes are copied without a second layer.
        boolean outputGZIP = (outputCompressed && (! inputCompressed || inputGZIP));
        if (outputGZIP) {
            try {
                outputStream = new GZIPOutputStream(outputStream);
            } catch (IOException e) {
                throw new VMEmergencyExit("Cannot open gzipped output stream");
            }
        }
        runWithStreams(inputStream, outputStream);
        try {
            // finish writes the gzip trailer, and flush pushes the buffered bytes to the caller's
            // stream. Neither call closes the stream, because run does that.
            if (outputGZIP) {
                ((GZIPOutputStream)outputStream).finish();
            }
            outputStream.flush();
        } catch (IOException e) {
            throw new VMEmergencyExit("Cannot flush output stream");
        }
    }

    // Serializes runs across all utility instances.
    private static final Object lock = new Object();

    public
    void runWithGZStreams(
            InputStream inputStream, OutputStream outputStream, Boolean outputCompressionFlag) {
        synchronized (lock) {
            runWithGZStreamsMTSafe(inputStream, outputStream, outputCompressionFlag);
        }
    }

    public void run() {
        // The source is resolved first because its file name is passed into the resolution of the
        // destination URL.
        URL srcURL = FileUtils.makeURL(srcBaseURL, srcLoc, null);
        String fileName = FileUtils.getFileName(srcURL);
        URL destURL = FileUtils.makeURL(destBaseURL, destLoc, fileName);
        // The nested finally blocks close the output and then the input, each even when the step
        // before it throws.
        InputStream src = FileUtils.openInputStream(srcLoc, srcURL);
        try {
            OutputStream dest = FileUtils.openOutputStream(destLoc, destURL);
            try {
                runWithGZStreams(src, dest, compressionFlag);
            } finally {
                FileUtils.closeOutputStream(dest);
            }
        } finally {
            FileUtils.closeInputStream(src);
        }
    }

    /**
     * A null value counts as neither true nor false.
     */
    public boolean isTrue(Boolean value) {
        return (value != null) && (value.equals(Boolean.TRUE));
    }

    public boolean isFalse(Boolean value) {
        return (value != null) && (value.equals(Boolean.FALSE));
    }

}

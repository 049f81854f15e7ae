/*
 * Checks that each of the two copyFile methods, given the name "-" as its target, writes the
 * source file's content to System.out and leaves that stream usable. It captures System.out in a
 * buffer, copies a temporary file, then prints more text after the copy.
 */
package com.syrofen.virtuman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/** The copy utility of both FileUtils classes, writing to the standard-stream name "-" */
public class FileUtilsTest {

    /** What the copy, then a print of "after", write to System.out */
    private static String copiedToStandardOutput(boolean stdio) throws Exception {
        File source = File.createTempFile("copy", ".txt");
        source.deleteOnExit();
        Files.write(source.toPath(), "copied\n".getBytes("UTF-8"));
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on so that printed text reaches the buffer without a flush, and UTF-8
        // matches the decoding at the end.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            if (stdio) {
                com.syrofen.stdio.utils.FileUtils.copyFile(null, source.getPath(), null, "-");
            } else {
                FileUtils.copyFile(null, source.getPath(), null, "-");
            }
            System.out.print("after");
            // A PrintStream that the copy had closed would record an error on this print, making
            // checkError return true.
            assertFalse(System.out.checkError());
        } finally {
            // This is restored in finally so that a failed assertion does not leave later tests
            // writing into the capture buffer.
            System.setOut(out);
        }
        return captured.toString("UTF-8");
    }

    @Test
    public void copyingToTheStandardStreamNameLeavesStandardOutputOpen() throws Exception {
        // The expected text is the file content followed by "after", which proves both writes went
        // through the same open stream.
        assertEquals("copied\nafter", copiedToStandardOutput(false));
    }

    @Test
    public void theStdioCopyToTheStandardStreamNameLeavesStandardOutputOpen() throws Exception {
        assertEquals("copied\nafter", copiedToStandardOutput(true));
    }
}

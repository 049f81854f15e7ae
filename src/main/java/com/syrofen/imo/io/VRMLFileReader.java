/*
 * Loads a scene file into an MOScene by first filling an intermediate VRML Scene and then passing
 * it to scene.readScene. Names ending in u3d are parsed with the U3D parser and converted into the
 * VRML scene through a TraverseSceneBuilder. Any other file is read as text through a
 * progress-reporting stream, is unzipped on the fly when FileUtils reports compression, and is
 * parsed by the VRML Scene. An exception on either path is printed and rethrown as an MOException
 * that names the file and the exception class, plus its message when that is non-empty.
 */
package com.syrofen.imo.io;

import com.syrofen.imo.ProgressClient;
import com.syrofen.imo.core.MOException;
import com.syrofen.imo.core.MOScene;
import com.syrofen.stdio.utils.FileUtils;
import com.syrofen.stdio.utils.TextReader;
import com.syrofen.stdio.vrml.Scene;
import com.syrofen.stdio.vrml.TraverseSceneBuilder;
import com.syrofen.u3d.main.u3dConverter;
import com.syrofen.u3d.main.u3dParser;
import com.syrofen.u3d.main.u3dScene;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class VRMLFileReader {
  public static void readMOSceneFromFile(
    MOScene scene,
    String fileName,
    ProgressClient progress)
    throws MOException {
    try {
      Scene vrmlScene = new Scene();

      // Lowercasing makes the extension test case-insensitive, so "Part.U3D" takes the U3D branch;
      // only the last three characters are tested, with no dot required.
      String fileNameLC = fileName.toLowerCase();

      // U3D files are parsed and converted into the VRML scene
      if (fileNameLC.endsWith("u3d")) {
        // The builder writes into vrmlScene, so whatever the converter emits is what
        // scene.readScene consumes below.
        TraverseSceneBuilder builder = new TraverseSceneBuilder(vrmlScene);
        u3dScene u3d = new u3dScene();
        u3dParser parser = new u3dParser();

        File f = new File(fileName);

        // The MOException thrown here is caught by the handler at the end and rewrapped, so
        // callers see it inside an "Error reading" message.
        if (!f.exists()) {
          throw new MOException("File "
            + fileName
            + " doesn`t exist.");
        }

        FileInputStream fileStream =
          new FileInputStream(f);

        parser.parseU3D(fileStream, u3d);

        u3dConverter converter = new u3dConverter();

        converter.ConvertU3D(u3d, builder);

        progress.notify(0, "  Completing scene...");
        scene.readScene(vrmlScene);
        progress.activate(false);

        // Returning here keeps the U3D file from also going through the text reader below.
        return;
      }

      TextReader reader = new TextReader();

      progress.activate(true);
      progress.notify(0, "  Reading file...");

      ProgressFileInputStream progressStream =
        new ProgressFileInputStream(
          fileName,
          progress);
      // Progress is counted on the raw file bytes beneath both the buffer and any GZIP layer, so
      // the fraction is measured against the on-disk size even for compressed input.
      InputStream is = new BufferedInputStream(progressStream);
      if (FileUtils.isCompressed(is)) { is = new GZIPInputStream(is); }
      if (!reader.load(is)) {
        throw new MOException("File " + fileName + " is not a VRML 2.0 file.");
      }

      // The text has to be parsed into the VRML scene before the MOScene can be built from it.
      vrmlScene.readScene(reader);
      progress.notify(0, "  Completing scene...");
      scene.readScene(vrmlScene);
      progress.activate(false);
    } catch (Exception ex) {
      ex.printStackTrace();
      // A null or empty message drops the quoted part, so an exception with no message yields only
      // the file name and the class name.
      if (ex.getMessage() != null
        && ex.getMessage().length() != 0) {
        throw new MOException(
          "Error reading "
            + fileName
            + ": "
            + ex.getClass().getName()
            + " "
            + "\""
            + ex.getMessage()
            + "\"");
      } else {
        throw new MOException(
          "Error reading "
            + fileName
            + ": "
            + ex.getClass().getName());
      }
    }
  }

  /*
   * FileInputStream with progress notification
   */
  static final class ProgressFileInputStream extends
    FileInputStream {
    /**
     * fileSize is the on-disk length, taken once at construction, and is the denominator of every
     * progress fraction.
     */
    public ProgressFileInputStream(
      String name,
      ProgressClient client)
      throws FileNotFoundException {
      super(name);
      m_client = client;
      fileSize = (new File(name)).length();
    }

    private long filePosition = 0;
    private long fileSize = 0;
    private final ProgressClient m_client;

    public int read() throws IOException {
      filePosition++;
      int result = super.read();
      // Reports position divided by size, e.g. 512 of 2048 bytes gives 0.25.
      m_client.notify((float) filePosition / fileSize);
      return result;
    }

    public int read(byte[] b) throws IOException {
      filePosition += b.length;
      int result = super.read(b);
      m_client.notify((float) filePosition / fileSize);
      return result;
    }

    public int read(byte[] b, int off, int len)
      throws IOException {
      filePosition += len;
      int result = super.read(b, off, len);
      m_client.notify((float) filePosition / fileSize);
      return result;
    }

    /**
     * Skipping advances the position without a notification; the next read reports it.
     */
    public long skip(long n) throws IOException {
      filePosition += n;
      long result = super.skip(n);
      return result;
    }
  }
}

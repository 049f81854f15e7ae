/*
 * Reads U3D blocks one at a time from the wrapped input and lets each block report itself to the
 * traverser. Reading stops at the first null block, with startScene called before the first block
 * and finishScene after the last.
 */
package com.syrofen.u3d.main;

import com.syrofen.u3d.memory.u3dBlock;
import com.syrofen.u3d.memory.u3dBlockReader;
import com.syrofen.u3d.memory.u3dByteStream;

import java.io.InputStream;

public class u3dParser implements u3dParserInterface 
{    
    public static String version = "1.0.0.1";
    
    public void parseU3D(InputStream buffer, u3dTraverse traverse) throws Exception
    {
        u3dByteStream stream = new u3dByteStream(buffer);   
        u3dBlockReader reader = new u3dBlockReader(stream);

        traverse.startScene();

        for( u3dBlock block = reader.getNextBlock(); block != null; block = reader.getNextBlock() )
        {
            block.read(traverse);
        }

        traverse.finishScene();

    }
}

package com.syrofen.stdio;

import com.syrofen.stdio.vrml.Node;
import com.syrofen.stdio.vrml.Scene;

import java.io.InputStream;
import java.io.StreamTokenizer;
import java.util.Hashtable;

/**
 * The VRMLGetTraverse interface is used to read VRML text documents.
 * The class that implements VRMLGetTraverse interface will know about
 * specific input formatting information such as which character
 * sequences denote comments and which denote numbers or the names
 * of nodes. Methods such as getNode()
 * may be called by users of VRMLGetTraverse implement to retrieve
 * VRML concepts such as nodes and routes by making appropriate
 * patterns of calls to the functions contained in a VRMLGetTraverse interface.
 *
 */
public interface VRMLGetTraverse {

    /**
     * @param arg = stream for reading data
     * @return boolean
     */
    boolean load(InputStream arg);

    /**
     * <p>
     * The tokenizer() method returns the stream from which VRML tokens are
     * read for processing by this Traversal.</p>
     * 
     * @return StreamTokenizer
     */
    StreamTokenizer tokenizer();

    /**
     * <p>
     * The arrayBegin() method consumes tokens from the input stream (using
     * the methods nextToken() and possibly pushBack() on the tokenizer())
     * until the beginning of the next array.
     * May also be called as a user-level method.
     * 
     * @return true if the beginning of the array has been reached.</p>
     */
    boolean arrayBegin();

    /**
     * <p>
     * The arrayEnd method consumes tokens from the input stream (using
     * the methods nextToken() and possibly pushBack() on the tokenizer())
     * until the end of the array is reached.
     * May also be called as a user-level method.</p>
     * 
     * @return true if the end of the array has been reached
     */
    boolean arrayEnd();

    /**
     * Consumes tokens until a boolean constant is read and returns it.
     */
    boolean getBoolean();

    /** 
     * <p>Consumes tokens from the input stream until a double constant is
     * read. Returns that constant.
     * May also be called as a user-level method.</p>
     *
     * @return double 
     */
    double getDouble();

    /** 
     * <p>Consumes tokens from the input stream until a floating point constant
     * is read.
     * May also be called as a user-level method.</p>
     *
     * @return float 
     */
    float getFloat();

    /** 
     * <p>Consumes tokens from the input stream until an array of floating point
     * constants is read and returns that array.
     * May also be called as a user-level method.</p>
     *
     * @return float[]
     */
    float[] getFloatArray();

    /** 
     * <p>Consumes tokens from the input stream until an array of integer 
     * constants is read and returns that array.
     * May also be called as a user-level method.</p>
     *
     * @return int[]
     */
    int[] getIntArray();

    /** 
     * <p>Consumes tokens from the input stream until an integer constant is
     * read and returns it.
     * May also be called as a user-level method.</p>
     *
     * @return int
     */
    int getInteger();

    /**
     * Advances the tokenizer by one token.
     */
    void getNextToken();

    /**
     * Reads the next node, with par as its parent; may throw on malformed input.
     */
    Node getNode(Node par) throws Exception;

    /** 
     * <p>Consumes tokens from the input stream until a (possibly ill-formed) 
     * string is read and returns it.
     * May also be called as a user-level method.</p>
     *
     * @return String 
     */
    String getString();

    /** 
     * <p>Consumes tokens from the input stream until a (possibly ill-formed) 
     * quoted string is read and returns it.
     * May also be called as a user-level method.</p>
     *
     * @return String 
     */
    String getQuotedString();

    /** 
     * <p>Consumes tokens from the input stream until an array of (possibly
     * ill-formed) strings is read and returns that array.
     * May also be called as a user-level method.</p>
     *
     * @return String[]
     */
    String[] getStringArray();

    /**
     * Consumes tokens up to the start of a node body; true if it was reached.
     */
    boolean nodeBegin();

    /**
     * Consumes tokens up to the end of a node body; true if it was reached.
     */
    boolean nodeEnd();

    /**
     * Returns the next node as raw text instead of parsing it.
     */
    String getNodeAsText(String[] str);

    /**
     * Reads one ROUTE statement from the stream.
     */
    void readRoute();

    /**
     * Attaches the routes read so far to the given scene.
     */
    void getRoutes(Scene scene);

    /**
     * Table of nodes named with DEF, for later USE lookups.
     */
    Hashtable getDeffedNodesTable();

}

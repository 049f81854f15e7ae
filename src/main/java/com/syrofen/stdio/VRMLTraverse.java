package com.syrofen.stdio;

/**
 * This interface is used to define the methods of VRML traversals.
 * Implementations of VRMLTraverse is used to pass VRML constructs
 * such as nodes and fields between different implementations of
 * VRMLObjects.
 * <p/>
 * Numbers, strings, and Booleans are passed to and from a VRMLTraverse
 * implementation in basic Java types such as doubles, ints, floats,
 * Strings, and booleans.
 *
 */
public interface VRMLTraverse {
    /**
     * This method is called when a scene is being parsed. It
     * indicates to the VRMLTraverse implementation that a new scene
     * is being loaded into some VRMLObject implementation.
     * This method will be called before any methods that add data to the
     * VRMLTraverse implementation.
     */
    void startScene();

    /**
     * Finishes processing a  scene.
     */
    void finishScene();

    /**
     * Called whenever processing of a Prototype is about to
     * begin.
     *
     * @param s name of the prototype.
     * @param b  true if the inner body of the prototype is to be started.
     */
    void startProto(String s, boolean b);

    /**
     * The startProtoBody method is for external prototype node body definition
     * only and is called just after inner fields were created.
     * May be called as a user-level method.
     */
    void startProtoBody(boolean b);

    /** This method is called when a prototype is being parsed. It will be called
     * following the calls to all the methods that define a Proto.
     * @param b  true if the inner body of the prototype is to be started.
     */

    void finishProto(boolean b);

    /**
     * This method is called when a prototype's interface field is being parsed.
     * It adds information about a field to the current Prototype.
     *
     * @param s  type of the field to be added to the Prototype being parsed.
     * @param s1 name of the field  to be added to the Prototype being parsed.
     * @param s2 default value of the field.
     */
    void startProtoField(String s, String s1, String s2);

    /**
     * Finishes processing of a prototype field.
     */
    void finishProtoField();

    /**
     * This method indicates to the VRMLTraverse implementation that
     * the next field is being processed regarding a Prototype, and
     * should be processed accordingly.
     *
     * @param s the name of the field of the Prototype.
     */
    void putIs(String s);

    /**
     * Creates a new Node and then adds it to the scene graph.  Data added
     * from the Node will be placed in the Node until the next node, or the
     * end of the DEF block is reached.
     *
     * @param type type of the new node.
     * @param name name of the new node.
     */
    void startNode(String type, String name);

    /**
     * Finished creation of a node.
     */
    void finishNode();

    /**
     * Uses a node already created in the scene graph by tagging it with another name.
     *
     * @param name name of the Node to be used.
     */
    void useNode(String name);

    /** This method indicates to the VRMLTraverse implementation that
     * a NULL field was treated in the VRML file.
     */
    void putNULL();

    /**
     * Sets up a new Node from its textual representation.
     *
     * @param nodeType type of the node.
     * @param text     text of the node.
     */
    void putNodeAsText(String nodeType, String text);

    /**
     * This method adds data to a VRMLTraverse implementation to indicate
     * that the next set of data will be for a field with the given name.
     *
     * @param name name of the next field whose data is to be added to the VRMLTraversal.
     */
    void startField(String name);

    /**
     * Finishes processing of a field.
     */
    void finishField();

    /**
     * Associates a field name passed to this method with the current Node.
     * This method is used to link outside node names to new Node references.
     *
     * @param name name of the field to associate with this node.
     */
    void associateField(String name);

    /**
     * This method tells the VRMLTraverse implementation to begin to
     * read values of a multi-field variable.
     */
    void startMFValue();

    /** This method ends the processing of a multi-value object.
     */
    void finishMFValue();

    /**
     * Puts a boolean variable as a token to the VRMLTraverse stream.
     *
     * @param b the boolean value to add to the VRMLTraverse tokens
     */
    void putBool(boolean b);

    /**
     * Adds a set of floating point numbers representing a color to the
     * VRMLTraverse stream.
     *
     * @param r red color value.
     * @param g green color value.
     * @param b blue color value.
     */
    void putColor(float r, float g, float b);

    /**
     * Adds an integer token to the VRMLTraverse implementation.
     *
     * @param n integer value to add to the tokens
     */
    void putInt(int n);

    /**
     * Adds a floating point number token to the VRMLTraverse data.
     *
     * @param n float number to add to the tokens
     */
    void putFloat(float n);

    /**
     * Puts a rotation value into the current data token list.
     *
     * @param x x component of the rotation axis.
     * @param y y component of the rotation axis.
     * @param z z component of the rotation axis.
     * @param w rotation angle.
     */
    void putRotation(float x, float y, float z, float w);

    /**
     * Puts a string onto the VRMLTraverse data.
     *
     * @param s string token to add to the VRMLTraverse data.
     */
    void putString(String s);

    /**
     * Puts a time attribute onto the VRMLTraverse data.
     *
     * @param d double value of the time to add to the tokens.
     */
    void putTime(double d);

    /**
     * Puts a Vector3 token onto the VRMLTraverse data.
     *
     * @param x float value of the x component of the vector.
     * @param y float value of the y component of the vector.
     * @param z float value of the z component of the vector.
     */
    void putVec3f(float x, float y, float z);

    /**
     * Puts a Vector2 token onto the VRMLTraverse data.
     *
     * @param x float value of the x component of the vector.
     * @param y float value of the y component of the vector.
     */
    void putVec2f(float x, float y);

    /**
     * Puts an image token onto the VRMLTraverse.
     *
     * @param width      width of the image data.
     * @param height     height of the image data.
     * @param comps      components of each pixel.
     * @param image_data pixel data for the image as an array of ints.
     */
    void putImage(int width, int height, int comps, int[] image_data);

    /** Adds a route to the VRMLTraverse.
     * @param fromNode name of the outputting node.
     * @param fromField name of the outputting field.
     * @param toNode name of the inputting node.
     * @param toField name of the inputting field.
     */
    void addRoute(String fromNode, String fromField, String toNode, String toField);
}

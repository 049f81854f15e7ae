/*
 * Wraps one airplane element of a metadata DOM tree. The constructor builds a Section for each
 * direct section child and hands each the prefix model_minor_, built from the element's
 * attributes; later lookups search that fixed array by code or by derived name. getTemplates reads
 * the four frame templates under fullbird/templates into an array ordered top, bottom, left,
 * right, and throws IGInvalidParameterException when anything is missing or unparsable. The static
 * helpers look only at direct children of a node, and Section uses them too.
 */
package com.syrofen.stars.airplanemetadata.airplane;

import com.syrofen.stars.imagemanager.exceptions.IGException;
import com.syrofen.stars.imagemanager.exceptions.IGInvalidParameterException;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Airplane {

    /**
     * One frame for a view: the src attribute and the four margin attributes, parsed as integers.
     */
    public static class Template {
        public int margin_top;
        public int margin_bottom;
        public int margin_left;
        public int margin_right;
        public String src;
    }

    private final Element m_node;
    private final Section[] m_sections;

    public Airplane(Element node) {
        m_node = node;
        // For model "M" and minor "2" the prefix is "M_2_". A missing attribute reads as an empty
        // string, so the prefix would contain an empty part.
        String root = getModel() + "_" + getMinor() + "_";
        
        Vector result = new Vector();
        NodeList nodes = m_node.getChildNodes();
        
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node ChildNode = nodes.item(i);
            
            // Keeps only direct element children named section, in document order, and skips text
            // and comment nodes.
            if (ChildNode.getNodeType() == Node.ELEMENT_NODE) {
                if (ChildNode.getNodeName().equals("section")) {
                    result.add(new Section((Element)ChildNode, root));
                }
            }
        }
        m_sections = (Section[]) result.toArray(new Section[0]);
    }

    public final String getModel() {
        if (m_node == null) {
            return null;
        }
        return m_node.getAttribute("model");
    }

    public final String getMinor() {
        if (m_node == null) {
            return null;
        }
        return m_node.getAttribute("minor");
    }

    /**
     * Compares the code attribute, not the id or the derived name. The first match in document
     * order wins, and null means none matched.
     */
    public final Section getSectionByName(String name) {
        for (int i = 0; i < m_sections.length; i++) {
            if (m_sections[i].getSectionCode().equals(name)) {
                return m_sections[i];
            }
        }
        return null;
    }

    /**
     * Returns the first direct child of any node type with that name. A null node or no match
     * gives null, and grandchildren are not searched.
     */
    public final static Node getChildNodeByName(Node node, String childName) {
        if (node == null) {
            return null;
        }
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node childNode = nodes.item(i);
            
            if (childNode.getNodeName().equals(childName)) {
                return childNode;
            }
        }
        return null;
    }
    
    /**
     * Unlike getChildNodesByName, this keeps element nodes only. A null node gives an empty
     * Vector, not null.
     */
    public final static Vector getChildNodes(Node node) {
        Vector result = new Vector();
        if (node == null) {
            return result;
        }
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node childNode = nodes.item(i);
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                result.add(childNode);
            }
        }
        return result;
    }
    
    /**
     * Matches by node name alone and returns every direct child with that name in document order.
     */
    public final static Vector getChildNodesByName(Node node, String childName) {
        Vector result = new Vector();
        if (node == null) {
            return result;
        }
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node childNode = nodes.item(i);
            
            if (childNode.getNodeName().equals(childName)) {
                result.add(childNode);
            }
        }
        return result;
    }
    
    public Section[] getSections() {
        return m_sections;
    }

    /**
     * Both fullbird and its templates child must exist, each found as the first match, or this
     * throws before reading any template.
     */
    public Template[] getTemplates() throws IGException {
        Node fullbird = getChildNodeByName(m_node, "fullbird");
        if (fullbird == null) {
            throw new IGInvalidParameterException("METADATA.XML does`n contain fullbird element.");
        }
        Node templates = getChildNodeByName(fullbird, "templates");
        if(templates == null) {
            throw new IGInvalidParameterException("METADATA.XML does`n contain templates element in fullbird.");
        }

        // The slots are fixed: 0 top, 1 bottom, 2 left, 3 right. An element with any other type is
        // parsed and then dropped, and a repeated type overwrites the earlier one.
        Template[] templatesResult = new Template[4];

        NodeList nodes = templates.getChildNodes();
        
        for (int i = 0; i < nodes.getLength(); i++) {
            Node ChildNode = nodes.item(i);
            
            if (ChildNode.getNodeType() == Node.ELEMENT_NODE)
            if (ChildNode.getNodeName().equals("template")) {
                Element temp = (Element)ChildNode;
                Template tempElem = new Template();

                String tempType = temp.getAttribute("type");

            
                // A missing margin reads as an empty string, so Integer.valueOf fails. Like a
                // non-numeric value, that failure is rethrown as IGInvalidParameterException
                // naming the template type.
                try {
                    tempElem.margin_bottom = Integer.valueOf(temp.getAttribute("margin_bottom")).intValue();
                    tempElem.margin_top = Integer.valueOf(temp.getAttribute("margin_top")).intValue();
                    tempElem.margin_left = Integer.valueOf(temp.getAttribute("margin_left")).intValue();
                    tempElem.margin_right = Integer.valueOf(temp.getAttribute("margin_right")).intValue();
                    tempElem.src = temp.getAttribute("src");

                    if (tempType.equals("top")) {
                        templatesResult[0] = tempElem;
                    } else if (tempType.equals("bottom")) {
                        templatesResult[1] = tempElem;
                    } else if (tempType.equals("left")) {
                        templatesResult[2] = tempElem;
                    } else if (tempType.equals("right")) {
                        templatesResult[3] = tempElem;
                    }
                }
                catch (Exception e) {
                    throw new IGInvalidParameterException("Error reading template " + tempType + " from METADATA.XML file: " + e.toString());
                }	

            }
        }

        // Throws unless all four types were found, so a returned array never holds a null slot.
        for (int i = 0; i < 4; i++) {
            if (templatesResult[i] == null) {
                throw new IGInvalidParameterException("Not all templates defined in fullbird element of METADATA.XML file.");
            }
        }

        return templatesResult;
    }
    
    
    /**
     * Returns the first section whose derived name occurs anywhere in the pattern. With sections
     * named WING and WING_TIP in that order, the pattern "x_WING_TIP" yields WING, because WING is
     * checked first.
     */
    public final Section getSectionByPattern(String pattern) {
        for (int i = 0; i < m_sections.length; i++) {
            if (pattern.indexOf(m_sections[i].getName()) != -1) {
                return m_sections[i];
            }
        }
        return null;
    }
}

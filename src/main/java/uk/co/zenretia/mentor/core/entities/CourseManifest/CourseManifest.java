package uk.co.zenretia.mentor.core.entities.CourseManifest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * What the course player needs from an installed course's manifest: the xAPI activity id of the
 * course and the path of its launch page, relative to the course folder.
 */
public class CourseManifest {

    public String activityId;

    public String launchPath;

    protected static Document parse(String path) throws Exception {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);

        return factory.newDocumentBuilder().parse(new File(path));
    }

    /**
     * The child elements of a node with the given local name, whatever their namespace.
     */
    protected static ArrayList<Element> children(Node parent, String localName) {

        ArrayList<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && localName.equals(node.getLocalName())) {
                elements.add((Element) node);
            }
        }

        return elements;
    }
}

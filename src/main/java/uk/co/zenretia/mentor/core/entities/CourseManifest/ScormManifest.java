package uk.co.zenretia.mentor.core.entities.CourseManifest;

import org.w3c.dom.Element;

import java.io.FileNotFoundException;

/**
 * The launch page of a SCORM package, read from its imsmanifest.xml: the resource of the first
 * item of the default organization.
 */
public class ScormManifest extends CourseManifest {

    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    public ScormManifest(String pathToImsmanifestXml) throws Exception {

        Element manifest = parse(pathToImsmanifestXml).getDocumentElement();

        Element organizations = children(manifest, "organizations").get(0);
        String defaultId = organizations.getAttribute("default");

        Element organization = children(organizations, "organization").get(0);
        for (Element o : children(organizations, "organization")) {
            if (o.getAttribute("identifier").equals(defaultId)) organization = o;
        }

        String resourceId = firstItemResource(organization);

        Element resources = children(manifest, "resources").get(0);
        for (Element resource : children(resources, "resource")) {
            if (resource.getAttribute("identifier").equals(resourceId)) {
                launchPath = manifest.getAttributeNS(XML_NS, "base")
                        + resources.getAttributeNS(XML_NS, "base")
                        + resource.getAttributeNS(XML_NS, "base")
                        + resource.getAttribute("href");
                return;
            }
        }

        throw new FileNotFoundException("No launchable resource in " + pathToImsmanifestXml);
    }

    /**
     * The resource id of the first item, in document order, that refers to a resource.
     */
    private String firstItemResource(Element parent) {

        for (Element item : children(parent, "item")) {
            if (item.hasAttribute("identifierref")) return item.getAttribute("identifierref");

            String childResource = firstItemResource(item);
            if (childResource != null) return childResource;
        }

        return null;
    }
}

package uk.co.zenretia.mentor.core.entities.CourseManifest;

import org.w3c.dom.Element;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The launchable activity of a Tin Can package, read from its tincan.xml, and the folder that
 * file is in (launch paths are relative to it).
 */
public class TinCanManifest extends CourseManifest {

    public String rootFolder;

    public TinCanManifest(String pathToTincanXml) throws Exception {

        Element tincan = parse(pathToTincanXml).getDocumentElement();

        for (Element activities : children(tincan, "activities")) {
            for (Element activity : children(activities, "activity")) {
                if (!children(activity, "launch").isEmpty()) {
                    activityId = activity.getAttribute("id");
                    launchPath = children(activity, "launch").get(0).getTextContent().trim();
                    rootFolder = new File(pathToTincanXml).getAbsoluteFile().getParent();
                    return;
                }
            }
        }

        throw new FileNotFoundException("No launchable activity in " + pathToTincanXml);
    }
}

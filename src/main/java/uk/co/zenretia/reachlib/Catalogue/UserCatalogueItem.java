package uk.co.zenretia.reachlib.Catalogue;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import uk.co.zenretia.reachlib.Events.EnrolmentStatus;

/**
 * A catalogue item represents a piece of content that the user can request to receive. This is a base class 
 * that represents all the common properties across all {@link ContentType} categories
 *
 * <p>Deserialize using {@link UserCatalogueItemDeserializer} where possible. There are several subtypes of
 * UserCatalogueItem, depending on the value of {@link UserCatalogueItem#type}, so conversion will need to
 * take place to access all the properties correctly
 */
public abstract class UserCatalogueItem implements Serializable
{
    /**
     * Wire value compared against a platform entry's display setting.
     */
    public static final String DISPLAYWITHWARNING = "ShowWithWarning";

    /**
     * Retrieve the {@link UUID} of the catalogue item 
     */
    public UUID id;

    /**
     * Retrieve the name of the catalogue item 
     */
    public String name;

    /**
     * Retrieve the keywords string of the catalogue item 
     */
    public String keywords;

    /**
     * Retrieve the description of the catalogue item 
     */
    public String description;

    /**
     * Retrieve a collection of {@link UUID}s which represent the categories that the catalogue item
     * is assigned to
     */
    public Collection<UUID> categories;

    /**
     * Retrieve the identifier of which version of the content is represented by the catalogue item
     */
    public int contentVersion;

    /**
     * Retrieve the date that the catalogue item was created
     */
    public Date createdOn;

    /**
     * Retrieve the date that the catalogue item was modified
     */
    public Date modifiedOn;

    /**
     * Retrieve the {@link TargetingMode} of the catalogue item for the user
     */
    public TargetingMode targetingMode;

    /**
     * Retrieve the {@link EnrolmentStatus} of the catalogue item for the user
     */
    public EnrolmentStatus enrolment;

    /**
     * Retrieve the {@link CompletionStatus} of the catalogue item for the user
     */
    public CompletionStatus completion;

    /**
     * Retrieve the {@link Date} that the catalogue item was completed by the user
     */
    public Date completedOn;

    /**
     * Retrieve the {@link Date} that the catalogue item was started by 
     * the user
     */
    public Date startedOn;    

    /**
     * Retrieve the {@link Date} by which the catalogue item should be completed by
     * the user
     */
    public Date dueDate;
    
    /**
     * Retrieve the {@link Float} score achieved for the catalogue item
     */
    public Float score;
    
    /**
     * Retrieve the {@link Float} pass mark needed to obtain 'PASSED' as a {@link CompletionStatus}
     */
    public Float passMark;

    /**
     * Retrieve the {@link String} representation of the {@link ContentType} held 
     * within the catalogue item 
     */
    public String FriendlyType;

    /**
     * Retrieve the uri of the thumbnail image of the catalogue item, if supplied
     */

    public String thumbnailUrl;
    /**
     * Retrieve the priority order of the catalogue item
     */
    public int priorityOrder; 

    /**
     * Retrieve {@code Map<string,string>} which contains the details of the delivery platforms
     * of the catalogue item
     */

    public Map<String,String> platforms;

    /**
     * Retrieve the {@link ContentType} of the object in an enumeration form. 
     */
    public ContentType type;
}

package uk.co.zenretia.mentor.core.entities;

/**
 * One item of an RSS feed. Title, Link and Description are never null.
 */
public class RssContent {
    public String Title = "";
    public String Link = "";
    public String Description = "";
    public String ThumbnailUrl;
    public String IconLink;
}

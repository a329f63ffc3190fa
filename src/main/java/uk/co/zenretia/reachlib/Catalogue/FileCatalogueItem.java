package uk.co.zenretia.reachlib.Catalogue;

/**
 * This is a class that represents a single catalog item of type {@link ContentType#FILE}.
 */
public class FileCatalogueItem extends UserCatalogueItem
{
    /**
     * Retrieve the original file name of the file
     */
    public String originalFilename;

    /**
     * Retrieve the {@code long} file size
     */
    public long fileSize;

    /**
     * Retrieve the {@code string} encoded sha1 hash of the file
     */
    public String sHA1Hash; 

    /**
     * Constructor populates type as {@link ContentType#FILE}
     */
    public FileCatalogueItem()
    {
        // Set before Gson fills the fields; a "Type" value in the JSON overwrites it.
        type = ContentType.FILE;
    }
}

package uk.co.zenretia.reachlib.v4Catalogue;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class V4CatalogueEntryAttachment implements Serializable {


    /**
     * The pattern writes a literal 'Z', so parsing and formatting use UTC.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
    static {
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Key("id")
    public String id;

    @Key
    public String name;

    @Key
    public UserAttachmentTypeEnum type;

    @Key
    public String body;

    @Key
    public String timestamp;

    public String getId() { return id; }
    public String getBody() { return body; }

    // The file name is the part of the body after the first "+"
    public String fileName() {

        int nameStartingPosition = 0;
        String fileName = "";

        // A null or empty body yields an empty string, never null.
        if (body != null && body.length() > 0) {

            nameStartingPosition = body.indexOf("+") + 1;
            fileName = body.substring(nameStartingPosition, body.length());

        }

        return fileName;
    }

    public Date getTimestampDate() {

        // Declare the target date
        Date date = null;

        // Attempt to parse the date, which may throw exception
        try {
            date = dateFormatter.parse(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Return the parsed date, or null if parsing failed
        return date;
    }

    /**
     * Errors, such as a null date, are printed and leave the existing timestamp unchanged.
     */
    public void setTimestampDate(Date date) {

        try {
            timestamp = dateFormatter.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

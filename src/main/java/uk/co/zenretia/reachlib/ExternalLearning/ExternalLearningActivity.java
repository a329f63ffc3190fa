/*
 * An external learning activity as read from JSON, with its timestamps kept as strings and parsed
 * on demand. Each get...Date method runs its string through the shared UTC formatter and falls
 * back to the current time. compareTo uses the occurredOn result, so a sorted list puts the newest
 * activity first.
 */
package uk.co.zenretia.reachlib.ExternalLearning;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import uk.co.zenretia.reachlib.Attachments.AttachmentFile;
import uk.co.zenretia.reachlib.Comments.Comment;

public class ExternalLearningActivity implements Serializable, Comparable<ExternalLearningActivity> {

    /**
     * Expects UTC timestamps such as 2023-04-05T10:30:00Z; the literal Z is matched as text, and
     * the formatter reads them in UTC.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
    static {
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Key
    public UUID id;
    @Key
    public User createdBy;
    @Key
    public String createdOn;
    @Key
    public User modifiedBy;
    @Key
    public String modifiedOn;
    @Key
    public String name;
    @Key
    public String description;
    @Key("occurredOn")
    public String occurredOn;
    @Key
    public Float score;
    @Key
    public String keyLearning;
    @Key
    public ActivityType type;
    @Key
    public ActivityCompletionStatus completionStatus;
    @Key
    public ApprovalStatus approvalStatus;
    @Key
    public ArrayList<AttachmentFile> attachments;  //Files
    @Key
    public Integer attachmentsCount;
    @Key
    public ArrayList<Comment>  comments;
    @Key
    public Integer commentsCount;





    /**
     * A null or malformed createdOn, e.g. one with milliseconds such as 2023-04-05T10:30:00.123Z,
     * is caught, its stack trace is printed and the current time is returned, so callers never get
     * null.
     */
    public Date getCreatedOnDate() {

        Date d;

        try {

            d = dateFormatter.parse(this.createdOn);

        } catch (Exception e) {

            e.printStackTrace();
            d = new Date();

        }

        return d;

    }

    public Date getModifiedOnDate() {

        Date d;

        try {

            d = dateFormatter.parse(this.modifiedOn);

        } catch (Exception e) {

            e.printStackTrace();
            d = new Date();

        }

        return d;

    }

    public Date getOccurredOnDate() {

        Date d;

        try {

            d = dateFormatter.parse(this.occurredOn);

        } catch (Exception e) {

            e.printStackTrace();
            d = new Date();

        }

        return d;

    }



    /**
     * Operands are reversed to give descending order: an activity from 2024 sorts before one from
     * 2023, and one whose date fails to parse counts as the current moment.
     */
    @Override
    public int compareTo(ExternalLearningActivity o) {
        return o.getOccurredOnDate().compareTo(this.getOccurredOnDate());
    }

}

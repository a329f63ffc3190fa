package uk.co.zenretia.reachlib.Approvals;

import java.io.Serializable;

/**
 * One approval request as ReadApprovals returns it; sent back unchanged as the approval in accept,
 * reject and add-comment bodies. Dates are strings such as "2020-03-05T14:30:00". Getters never
 * return null, because every caller dereferences them.
 */
public class ApprovalItem implements Serializable {

    private String key;
    private String ref;
    private String title;
    private String status;
    private String user_name;
    private String user_display_name;
    private String date;
    private String content_type;
    private String type;
    private String location;
    private String sessionStart;
    private String sessionEnd;

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    public String getKey() {
        return orEmpty(key);
    }

    public String getRef() {
        return orEmpty(ref);
    }

    public String getTitle() {
        return orEmpty(title);
    }

    public String getStatus() {
        return orEmpty(status);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUser_name() {
        return orEmpty(user_name);
    }

    public String getUser_display_name() {
        return orEmpty(user_display_name);
    }

    public String getDate() {
        return orEmpty(date);
    }

    public String getContent_type() {
        return orEmpty(content_type);
    }

    public String getType() {
        return orEmpty(type);
    }

    public String getLocation() {
        return orEmpty(location);
    }

    public String getSessionStart() {
        return orEmpty(sessionStart);
    }

    public String getSessionEnd() {
        return orEmpty(sessionEnd);
    }
}

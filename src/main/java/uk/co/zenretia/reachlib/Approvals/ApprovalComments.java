package uk.co.zenretia.reachlib.Approvals;

/**
 * One comment on an approval as ReadComments returns it; the fields match ApprovalCommentParams,
 * plus the date it was made ("2020-03-05T14:30:00").
 */
public class ApprovalComments {

    public String value;
    public String commenter_ref;
    public String commenter_name;
    public String date;
}

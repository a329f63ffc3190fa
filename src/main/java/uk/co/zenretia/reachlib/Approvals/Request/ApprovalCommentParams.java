/*
 * Holds a comment's text and commenter details; the field names serve as the JSON keys as written.
 */
package uk.co.zenretia.reachlib.Approvals.Request;

public class ApprovalCommentParams {
    public String value;
    public String commenter_ref;
    public String commenter_name;

    public ApprovalCommentParams (String value, String ref, String name){

        this.value = value;
        this.commenter_ref = ref;
        this.commenter_name = name;

    }
}

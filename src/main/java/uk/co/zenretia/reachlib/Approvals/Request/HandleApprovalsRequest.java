package uk.co.zenretia.reachlib.Approvals.Request;

import uk.co.zenretia.reachlib.Approvals.ApprovalItem;
import uk.co.zenretia.reachlib.Approvals.ApprovalParams;

/**
 * Body for the accept, reject and add comment endpoints, holding the params, the approval item and
 * the comment under those keys; Gson leaves out any field that is null.
 */
public class HandleApprovalsRequest {
    public ApprovalParams params;
    public ApprovalItem approval;
    public ApprovalCommentParams comment;

    public HandleApprovalsRequest (ApprovalParams params, ApprovalItem approval, ApprovalCommentParams comment){
        this.params = params;
        this.approval = approval;
        this.comment = comment;
    }
}

package uk.co.zenretia.reachlib.Approvals;

import uk.co.zenretia.reachlib.Approvals.Request.ApprovalCommentParams;

/**
 * Pairs the approval scope and reference with the comment to be posted against it.
 */
public class AddComentRequest {

    public ApprovalParams params;
    public ApprovalCommentParams comment;
}

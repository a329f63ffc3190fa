package uk.co.zenretia.reachlib.Approvals.Request;

import uk.co.zenretia.reachlib.Approvals.ApprovalParams;

/**
 * Produces a body shaped as {"params":{"ref":…,"scope":…}} for the read endpoints.
 */
public class ApprovalRequestParams {
    public ApprovalParams params;

    public ApprovalRequestParams(String hostname, String ref){
        this.params = new ApprovalParams(hostname, ref);
    }
}

/*
 * Carries the ref and scope pair nested under "params" in request bodies.
 */
package uk.co.zenretia.reachlib.Approvals;

public class ApprovalParams {
    public String ref;
    public String scope;

    /**
     * The first argument is stored as scope and the second as ref.
     */
    public ApprovalParams(String hostname, String ref){
        this.ref = ref;
        this.scope = hostname;
    }

}

package uk.co.zenretia.reachlib.Approvals;

/**
 * Has no serialized names, so Gson reads and writes the constant names exactly.
 */
public enum ApprovalStatusType {
    PENDING,
    APPROVED,
    REJECTED
}

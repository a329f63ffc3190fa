package uk.co.zenretia.mentor.core.dialogs;

/**
 * What AppPinDialogFragment is asked to do: check the stored PIN or create a new one.
 */
public enum AppPinDialogState {
    CHECKPIN,
    CREATEPIN
}

/*
 * Callbacks from login dialogs: they submit credentials, switch to the registration, password
 * reset or account activation dialog with a message, or report that a dialog was dismissed.
 */
package uk.co.zenretia.mentor.core.interfaces;

public interface ILoginDialogListener {
    public void finishLogin(String emailUsername, String password);
    public void showUserRegistrationDialog(String message);
    public void showUserRegistrationDialog(String emailUsername, String firstPassword, String secondPassword, String message);
    public void showPasswordResetDialog(String message);
    public void dialogDismissed(String reason);
    public void showAccountActivationDialog(String message);
    public void dialogDismissedShowLoginDialog();
}

package uk.co.zenretia.mentor.core.interfaces;

import uk.co.zenretia.reachlib.Events.EnrolmentResponse;

/**
 * Callback functions for enrolment
 */
public interface IEnrolmentListener {
    /**
     * Called when enrolment has completed
     * @param response the enrolment response
     */
    void enrolmentComplete(EnrolmentResponse response);

    /**
     * Fired when enrolment has started
     */
    void enrolmentStarted();
}

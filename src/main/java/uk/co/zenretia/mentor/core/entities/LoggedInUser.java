package uk.co.zenretia.mentor.core.entities;

/**
 * The signed-in learner as the xAPI agent held in the LRS config's AgentJSON.
 */
public class LoggedInUser {
    public String name;
}

/*
 * Groups agent states by activity id, one AgentState per activity. The string constructor reads a
 * JSON object keyed by activity id and hands each value's JSON text to the AgentState constructor,
 * which does the inner parsing. toJSONObject nests each AgentState's own output under its activity
 * id.
 */
package uk.co.zenretia.reachlib;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentStates {
    public HashMap<String, AgentState> activityStates = new HashMap<String, AgentState>();

    public AgentStates() {
    }

    public AgentStates(String jsonString) {

        try {
            JSONObject StateJSON = new JSONObject(jsonString);
            Iterator<String> statesIterator = StateJSON.keys();
            while (statesIterator.hasNext()) {

                String activityId = statesIterator.next();

                try {
                    // Any value is accepted here; a value that is not a JSON object yields an
                    // empty AgentState that is still stored under its id, because AgentState
                    // swallows its own parse errors.
                    Object agentStateJSON = StateJSON.get(activityId);

                    AgentState agentState = new AgentState(agentStateJSON.toString());

                    activityStates.put(activityId, agentState);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void addAgentState(String activityId, AgentState agentState) {

        this.activityStates.put(activityId, agentState);
    }

    /**
     * Returns null when no states were stored for that id.
     */
    public AgentState getStatesForActivityId(String activityId) {

        return this.activityStates.get(activityId);
    }

    public void clear() {
        this.activityStates.clear();
    }

    public JSONObject toJSONObject() {
        JSONObject agentStateJSONObject = new JSONObject();

        try {
            for (String activityKey : activityStates.keySet()) {
                AgentState agentState = activityStates.get(activityKey);

                agentStateJSONObject.put(activityKey, agentState.toJSONObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return agentStateJSONObject;
    }
}

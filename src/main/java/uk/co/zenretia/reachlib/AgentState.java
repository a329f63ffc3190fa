/*
 * Holds the saved states of one agent, keyed by state id, each as an ActivityState. The string
 * constructor reads a JSON object whose values carry "document" and "timestamp" strings, tags each
 * document as JSON or plain text, and fills the map. toJSONObject writes the map back out, with
 * each entry expanded by ActivityState.
 */
package uk.co.zenretia.reachlib;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentState {
    public HashMap<String, ActivityState> states = new HashMap<String, ActivityState>();

    public AgentState() {
    }

    public AgentState(String jsonString) {

        try {
            JSONObject StateJSON = new JSONObject(jsonString);
            Iterator<String> stateIterator = StateJSON.keys();
            while (stateIterator.hasNext()) {

                String stateId = stateIterator.next();

                // A malformed entry is skipped on its own; if the whole string fails to parse, the
                // map stays empty.
                try {
                    JSONObject agentStateJSON = StateJSON.getJSONObject(stateId);
                    String document = agentStateJSON.getString("document");
                    String timestampString = agentStateJSON.getString("timestamp");
                    DocumentType docType;

                    // A document such as "[1,2]" fails as an object but parses as an array, so it
                    // is tagged JSON; "hello" fails both and is tagged plain text.
                    if(isJSONValid(document)){

                        docType = DocumentType.APPLICATIONJSON;
                    } else {

                        docType = DocumentType.TYPETEXTPLAIN;
                    }


                    ActivityState activityState = new ActivityState(docType, document, timestampString);

                    states.put(stateId, activityState);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void addAgentState(String stateKey, ActivityState activityState) {

        // An existing entry under the same key is replaced.
        this.states.put(stateKey, activityState);
    }

    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    public JSONObject toJSONObject() {
        JSONObject agentStateJSONObject = new JSONObject();

        try {

            // Key order in the output follows HashMap iteration, so it is unspecified.
            for (String stateKey : states.keySet()) {
                ActivityState stateData = states.get(stateKey);

                agentStateJSONObject.put(stateKey, stateData.toJSONObject());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return agentStateJSONObject;
    }

}

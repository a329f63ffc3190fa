/*
 * Holds the named state strings of one activity and round-trips them through JSON under the keys
 * activityId, isDirty and states. The string constructor parses that JSON and toJSONObject writes
 * it back. saveToFile stores the result in a private app file named from the activity id. This is
 * the state_ file format that TinCanCacheService merges and deletes at start-up.
 */
package uk.co.zenretia.mentor.core.xapi;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenretia.reachlib.helpers.Sha1Helper;

public class CachedActivityState {
	public HashMap<String, String> states = new HashMap<String, String>();
	public String activityId;
	public Boolean isDirty = false;
	
	public CachedActivityState() {		
	}
	
	public CachedActivityState(String jsonString){
		this();
		// A parse error is only printed, and fields read before it keep their values, so a missing
		// isDirty leaves activityId set and states empty.
		try {
			JSONObject jsObject = new JSONObject(jsonString);
			activityId = jsObject.getString("activityId");
			isDirty = jsObject.getBoolean("isDirty");
			
			JSONObject statesObject = jsObject.getJSONObject("states");
			Iterator<String> keyIterator = statesObject.keys();
			while(keyIterator.hasNext()) {
				String key = keyIterator.next();
				states.put(key, statesObject.getString(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static String getFilenameForId(String activityId) {
		// The name is "state_" followed by Sha1Helper's hex string of the id, so equal ids always
		// map to the same file.
		return "state_" + Sha1Helper.hexStringFromString(activityId);
	}
	public String getFilename() {
		return getFilenameForId(activityId);
	}

	public JSONObject getStates() {
		JSONObject statesObject = new JSONObject();
		try {
			for (String stateKey : states.keySet()) {
				statesObject.put(stateKey, states.get(stateKey));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return statesObject;
	}
	
	
	
	/**
	 * Save the current state to the file system
	 * @param context
	 */
	public void saveToFile(Context context) {
		String stateFilename = getFilename();
		try {
			// MODE_PRIVATE replaces any earlier contents of the file rather than appending to
			// them.
			FileOutputStream stateStream = context.openFileOutput(stateFilename, Context.MODE_PRIVATE);
			PrintStream statePrintStream = new PrintStream(stateStream);
			statePrintStream.print(this.toJSONObject().toString());

			statePrintStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    private JSONObject toJSONObject()
    {
    	JSONObject mainObject = new JSONObject();
    	JSONObject statesObject = new JSONObject();
    	try {
			for (String stateKey : states.keySet()) {
				statesObject.put(stateKey, states.get(stateKey));
			}
			
			mainObject.put("states", statesObject);
			mainObject.put("activityId", activityId);
			mainObject.put("isDirty", isDirty);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return mainObject;
    }
}

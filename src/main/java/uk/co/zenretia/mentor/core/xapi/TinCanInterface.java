package uk.co.zenretia.mentor.core.xapi;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TinCanInterface - a javascript interface made available to client content used to interact with the TIN CAN cache
 * and displayed via a Webview.
 * 
 *
 */
public class TinCanInterface {
	
	/**
	 * Bridge called from page JavaScript in a WebView; methods run on the WebView's binder thread,
	 * not the UI thread.
	 */
	private final TinCanCacheService tinCanCache;
	private final String agentJSON;
	private Map<String, String> states = new HashMap<String, String>();
	private final String activityId;
	private static final String TAG = "TinCanInterface";
	
	public TinCanInterface(TinCanCacheService tinCanCache, String activityId, String agentJSON) {
		this.tinCanCache = tinCanCache;
		this.activityId = activityId;
		this.agentJSON = agentJSON;
	}
	
	/**
	 * Called through javascript interface - return an object containing state data for content that has been 
	 * previously captured.
	 * @return a JSON formatted string representing the state data for this activity
	 * @throws JSONException
	 */
	@JavascriptInterface
	public String initialize() throws JSONException {
		JSONObject initial = new JSONObject();
		Log.v(TAG, TAG + " initialized");
	
		initial.put("activityId", activityId);
		// The actor (the agent JSON given to the constructor) is sent as a JSON string rather than
		// an object, and states is also sent as a JSON string.
		initial.put("actor", agentJSON);

		initial.put("states", tinCanCache.getActivityStates(activityId).toString());
		
		String initialContentJSON = initial.toString();
		
		Log.v(TAG, "Initial content: " + initialContentJSON);
		
		return initialContentJSON;
	}
	
	/**
	 * Save a set of statements submitted by the content client via the cache
	 * @param statementsJSON
	 */
	@JavascriptInterface
	public void saveStatements(String statementsJSON) {
		JSONArray statementsArray;
		try {
			statementsArray = new JSONArray(statementsJSON);
			ArrayList<String> rawStatements = new ArrayList<String>();
			
			for(int i = 0; i < statementsArray.length(); i++) {
				// Array elements that are not objects are skipped instead of failing the whole
				// batch.
				JSONObject statement = statementsArray.optJSONObject(i);
				if(statement != null) {
					Log.v(TAG, statement.toString());
					rawStatements.add(statement.toString());
				}
			}
			// Statements are handed over together so they can be cached and checked for completion
			// as one call.
			tinCanCache.addStatements(rawStatements);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Save JSON state data submitted by the content client
	 * @param key
	 * @param valJSON
	 */
	@JavascriptInterface
	public void saveState(String key, String valJSON) {
		Log.v(TAG, "Save state: " + key + " = " + valJSON);
		// The local map keeps a copy for this interface; the cache call is what persists the
		// value.
		states.put(key, valJSON);
		tinCanCache.setState(activityId, key, valJSON);
	}


}

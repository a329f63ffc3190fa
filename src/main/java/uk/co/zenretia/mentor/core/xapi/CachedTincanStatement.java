package uk.co.zenretia.mentor.core.xapi;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CachedTincanStatement - a Tin Can statement to be sent to the LRS for storage
 *
 */
public class CachedTincanStatement {
	public Date cached;
	public Date uploaded;
	public String statementJSON;
	
	public CachedTincanStatement() {
		
	}
	
	/**
	 * Initialise using an existing statement JSON object
	 * @param jsObject
	 */
	public CachedTincanStatement(JSONObject jsObject) {
		// Only statementJSON is restored; cached and uploaded dates are not kept in the JSON form.
		try {
			this.statementJSON = jsObject.get("statementJSON").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The dates are left out, so they are lost after a save and reload.
	 */
	public JSONObject toJsonObject() {
		JSONObject object = new JSONObject();
		try {
			object.put("statementJSON", statementJSON);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return object;
	}
}

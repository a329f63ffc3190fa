/*
 * Builds one xAPI statement from a verb and an activity id and stores it in the TinCanCacheService
 * on a background thread. Nothing is stored when no LRS configuration is saved in preferences, a
 * failed write to the cache is ignored, and the result is always null.
 */
package uk.co.zenretia.mentor.core.services;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.mentor.core.utils.MyTimeUtils;
import uk.co.zenretia.mentor.core.xapi.TinCanCacheService;
import uk.co.zenretia.reachlib.LrsConfigResponse;

public class StoreTinCanMessageAsync extends AsyncTask<Void, String, Boolean> {
    /**
     * Standard ADL xAPI verb identifiers that callers pass as the verb argument.
     */
    public static final String ExperiencedVerb = "http://adlnet.gov/expapi/verbs/experienced";
    public static final String CompletedVerb = "http://adlnet.gov/expapi/verbs/completed";

	Context context;
	String verb;
	String activityId;
	
	public StoreTinCanMessageAsync(Context context, String verb, String activityId) {
		this.context = context;
		this.verb = verb;
		this.activityId = activityId;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		// We need the TinCan agent parameter from the LRS configuration
		LrsConfigResponse lrsConfig = MyPreferences.getLrsConfig(context);
		if (lrsConfig != null) {
			TinCanCacheService tinCanCache = TinCanCacheService.getInstance(context.getApplicationContext());

			// Generate the timestamp based on the current datetime
			String date = MyTimeUtils.getGMTTimeString(System.currentTimeMillis());
			
			// The TinCan statement JSON has the form:
			// {"actor":<agent>,
			// "object":{"objectType":"Activity","id":<activityId>},
			// "verb":{"id":<verb>},
			// "timestamp":<date>,
			// "context":{"platform":<platform>}}
			String agentFromLrs = lrsConfig.AgentJSON; //the "actor" part of the statement
			
			// Example: a configured title of "My Mentor" gives the platform app-android-my-mentor.
			String contextValue = "app-android-"
					+ AppConfiguration.get(context.getAssets()).title.toLowerCase().replace(" ", "-");
			// The agent JSON is inserted as-is as an object, while the activity id, verb,
			// timestamp and platform are placed inside quotes.
			String JSON = "{\n" +
				"  \"actor\": " + agentFromLrs + ",\n" +				
				"  \"object\": {\n" +
				"    \"objectType\": \"Activity\",\n" +
				"    \"id\": \"" + activityId + "\"\n" +
				"  },\n" +
				"  \"verb\": {\n" +
				"    \"id\": \"" + verb + "\"\n" +
				"  },\n" +
				"  \"timestamp\": \"" + date + "\",\n" +
				"  \"context\": {\n" +
				"    \"platform\": \"" + contextValue + "\"\n" +
				"}}";
	
			List<String> statementList = new ArrayList<String>();
			statementList.add(JSON);
			
			// The statement is added to the cache first and then written out by cacheData; an
			// IOException from that write is swallowed.
			tinCanCache.addStatements(statementList);
			try {
				tinCanCache.cacheData();
			} catch (IOException e) {
			}
		}
		return null;
	}
}

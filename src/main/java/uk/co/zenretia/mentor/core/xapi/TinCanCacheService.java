/*
 * Keeps xAPI statements and per-activity agent state on the device and uploads them to an LRS.
 * Statements from addStatements stay in memory until cacheData merges them into the statementcache
 * file. States set through setState go to the in-memory agentStates, which saveStates writes to
 * statescache. doSync runs cacheData, then posts cached states (or fetches them when none are
 * cached) and posts cached statements, deleting the statement file after a successful post.
 * Completed statements also update the matching catalogue item's score and completion status
 * through catalogueService.
 */
package uk.co.zenretia.mentor.core.xapi;

import android.content.Context;
import android.util.Log;

import com.google.api.client.util.Charsets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.services.CatalogueService;
import uk.co.zenretia.mentor.core.services.StoreTinCanMessageAsync;
import uk.co.zenretia.reachlib.ActivityState;
import uk.co.zenretia.reachlib.AgentState;
import uk.co.zenretia.reachlib.AgentStates;
import uk.co.zenretia.reachlib.Catalogue.CompletionStatus;
import uk.co.zenretia.reachlib.DocumentType;
import uk.co.zenretia.reachlib.LrsConfigResponse;
import uk.co.zenretia.reachlib.tincan.LRS;

public class TinCanCacheService{
    public static final String TAG = "TCS";

	private static TinCanCacheService instance = null;
	
	private final Context context;
	private ArrayList<CachedTincanStatement> cachedStatements;
	
	private TinCanCacheService(Context context) {
		this.context = context;

		cachedStatements = new ArrayList<CachedTincanStatement>();
		// The states file is loaded into agentStates, then earlier per-activity "state_" files are
		// merged into it and deleted.
		normalizeStateData();	
	}
	
	/**
	 * Returns one shared instance, built with the Context passed on the first call; later contexts
	 * are ignored. The second null check inside the lock stops two threads that both saw null from
	 * each building an instance.
	 */
	public static TinCanCacheService getInstance(Context context)
	{
		if(instance == null)
		{
			synchronized (TinCanCacheService.class) {
	            // Check once again if instance is null
				if (instance == null) {
					instance = new TinCanCacheService(context);
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Carry out normalisation of legacy cached state data
	 */
	private void normalizeStateData() {
		try {
			// Loading comes first because loadLegacyCachedStates adds states through setState into
			// agentStates, and a load after it would replace those merged states.
			agentStates = loadCachedStates();	
			loadLegacyCachedStates();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Add a list of statements to the cache
	 * @param statementsJson a list of statement JSON data
	 */
	public synchronized void addStatements(List<String> statementsJson) {
		Log.d(TAG, "Adding " + statementsJson.size() + " statements to Tin Can cache.");
		for (String statementJson : statementsJson) {
			CachedTincanStatement cachedStatement = new CachedTincanStatement();
			cachedStatement.statementJSON = statementJson;
			cachedStatement.cached = new Date();
			cachedStatements.add(cachedStatement);	
			calculateCompletion(statementJson);
		}
		
		Log.d(TAG, "Added statements to Tin Can cache.");
	}

	public CatalogueService catalogueService;

	private void calculateCompletion(String jsonStatement)
	{
		try {
			JSONObject jsonObject = new JSONObject(jsonStatement);
			// Only statements whose verb id equals StoreTinCanMessageAsync.CompletedVerb go on. A
			// missing verb, object, result or score key makes getJSONObject throw; the outer catch
			// prints the error, so such statements are skipped.
			if(jsonObject.getJSONObject("verb")==null || !jsonObject.getJSONObject("verb").get("id").toString().equals(StoreTinCanMessageAsync.CompletedVerb))
			{
				return;
			}
			if(jsonObject.getJSONObject("object")==null){
				return;
			}

			String activityId = jsonObject.getJSONObject("object").get("id").toString();
			AppCatalogueItem item = null;
			try {
				// Any exception from the lookup, including one from an unset catalogueService,
				// leaves item null, so the statement changes nothing.
				item=catalogueService.getAppCatalogueItemForActivityId(activityId);
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
			if(item!=null) {
				if(jsonObject.getJSONObject("result")==null || jsonObject.getJSONObject("result").getJSONObject("score")==null)
				{
					return;
				}

				JSONObject scoreObject = jsonObject.getJSONObject("result").getJSONObject("score");
				if(scoreObject.has("scaled")) {
					// A scaled score becomes a percentage: scaled 0.75 gives 75.0, which sets
					// PASSED with a passMark of 70 and FAILED with 80. Without a passMark the item
					// is only marked COMPLETED.
					float score = BigDecimal.valueOf(scoreObject.getDouble("scaled")).floatValue() * 100;
					item.item().score = score;
					if(item.item().passMark!=null)
					{
						if(score>=item.item().passMark)
                        {
                            item.item().completion = CompletionStatus.PASSED;
                        }
						else
                        {
                            item.item().completion = CompletionStatus.FAILED;
                        }

					}
					else
					{
						item.item().completion = CompletionStatus.COMPLETED;
					}
				}
				else
				{
					// A score object without scaled still marks the item COMPLETED and leaves its
					// score unchanged.
					item.item().completion = CompletionStatus.COMPLETED;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Set or update an activity state
	 * @param activityId
	 * @param state
	 * @param states
	 */
	private AgentStates agentStates = new AgentStates();
	/**
	 * Stores one named state document for an activity, reusing the activity's AgentState or
	 * creating a new one, and puts it back into agentStates. Nothing reaches disk until saveStates
	 * runs, and any exception is printed and the state dropped.
	 */
	public synchronized void setState(String activityId, String state, String states) {
		Log.d(TAG, "Setting state for activity: " + activityId + " state: " + state);
		try {
			AgentState agentState = agentStates.getStatesForActivityId(activityId);
			if(agentState==null)
			{
				agentState = new AgentState();
			}
			DocumentType stateDocType;
			// Text that parses as a JSON object or array is tagged APPLICATIONJSON; null or any
			// other text is tagged TYPETEXTPLAIN.
			if(states != null && isJSONValid(states)){
				stateDocType = DocumentType.APPLICATIONJSON;
			}
			else{
				stateDocType = DocumentType.TYPETEXTPLAIN;
			}

			// The timestamp is the current time in UTC with milliseconds and a literal trailing Z.
			SimpleDateFormat simepleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			simepleDate.setTimeZone(TimeZone.getTimeZone("UTC"));
			String date = simepleDate.format(new Date());


			ActivityState activityState = new ActivityState(stateDocType, states, date);
			agentState.addAgentState(state, activityState);
			agentStates.addAgentState(activityId, agentState);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public AgentState GetAgentStateForActivityId(String activityId)
	{
		// When agentStates holds no activities it is reloaded from statescache; a missing or
		// unparseable file leaves it an empty set.
		if(agentStates.activityStates.size()==0)
		{
			try {
				agentStates = loadCachedStates();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return agentStates.getStatesForActivityId(activityId);
	}
	
	/**
	 * Get the JSON containing a state definition for an activity Id
	 * @param activityId
	 * @return the JSON states available for the activity
	 */
	public synchronized JSONObject getActivityStates(String activityId) {
		JSONObject object;
		AgentState agentStateForActivity = GetAgentStateForActivityId(activityId);
		if(agentStateForActivity!=null)
		{
			object = agentStateForActivity.toJSONObject();
		}

		else
		{
			// When no current state exists, a legacy state_ file for the id is read instead. No
			// such file, or an IOException while reading it, gives an empty JSON object.
			String cachedFilename = CachedActivityState.getFilenameForId(activityId);
			if(Arrays.asList(context.fileList()).contains(cachedFilename))
			{
				try {
					AgentStates cachedAgentStates = new AgentStates(loadFile(cachedFilename));
					agentStateForActivity = cachedAgentStates.getStatesForActivityId(activityId);
					return agentStateForActivity != null ? agentStateForActivity.toJSONObject() : new JSONObject();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			object = new JSONObject();
		}
		return object;
	}
	
	/**
	 * Save the cached statement and state data to disk
	 * @throws IOException
	 */
	public synchronized void cacheData() throws IOException {
		Log.d(TAG, "Saving Tin Can cache");
		
		// Statements are written before states. An IOException from saveStatements propagates and
		// skips saveStates, while a failure inside saveStates is only printed.
		saveStatements();
		saveStates();
		
		Log.d(TAG, "In memory cache cleared.");
	}
	
	private void saveStates()
	{
		try {
			FileOutputStream stateStream = context.openFileOutput(statesCacheFilename, Context.MODE_PRIVATE);
			PrintStream statePrintStream = new PrintStream(stateStream);
			statePrintStream.print(agentStates.toJSONObject().toString());

			statePrintStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void saveStatements() throws IOException {
		// The existing file is read before openFileOutput truncates it, so statements saved
		// earlier are kept and the new ones follow them.
		JSONArray array = loadCachedStatements();
		
		for (CachedTincanStatement cachedTincanStatement : cachedStatements) {
			array.put(cachedTincanStatement.toJsonObject());
		}

		Log.d(TAG, "Saving " + array.length() + " statements");
		FileOutputStream stream = context.openFileOutput(statementsCacheFilename, Context.MODE_PRIVATE);
		PrintStream printStream = new PrintStream(stream);
		printStream.append(array.toString());
		
		stream.close();
		// Memory is cleared only after the write succeeds, so an exception above leaves the
		// statements in memory for the next save.
		cachedStatements.clear();
	}

	private boolean isSyncing = false;
	/**
	 * Sync cached data with the LRS
	 * @param lrsConfig
	 * @throws IOException
	 * @throws JSONException
	 */
	public synchronized void doSync(LrsConfigResponse lrsConfig) throws IOException, JSONException {
		try {
			// A call made while isSyncing is set returns at once. The flag is cleared after the
			// catch, so a failed sync does not block later ones.
			if(isSyncing)
			{
				Log.i(TAG, "Sync aborted as in progress.");
				return;
			}
			isSyncing = true;

			// cacheData runs first so statements still in memory are on disk before syncStatements
			// reads the file.
			cacheData();
			LRS lrs = new LRS(lrsConfig.Endpoint, lrsConfig.AuthToken);
			syncStates(lrsConfig, lrs);
			syncStatements(lrs);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		isSyncing=false;
	}
	
	/**
	 * Synchronize states with the LRS
	 * @param lrsConfig
	 * @param lrs
	 * @throws IOException
	 */
	private void syncStates(LrsConfigResponse lrsConfig, LRS lrs) throws IOException {
		
		
		// For each activity that has cached state data, upload it
		AgentStates cachedStates = loadCachedStates();
		
		if(cachedStates!=null && cachedStates.activityStates.size()>0)
		{
			// Cached states are posted and the LRS reply replaces agentStates; with nothing
			// cached, the agent's states are fetched instead. Either result is then saved to
			// statescache.
			agentStates = lrs.PostAgentStates(lrsConfig.AgentJSON, cachedStates);
		}
		else
		{
			agentStates = lrs.GetAgentStates(lrsConfig.AgentJSON);

		}
		saveStates();


	}
	/**
	 * Any exception while reading or parsing statescache is printed, and an empty AgentStates is
	 * returned in its place.
	 */
	private AgentStates loadCachedStates() throws IOException {
		Log.d(TAG, "Loading state cache");
		AgentStates cachedAgentStates = new AgentStates();
		try {
			String jsonStates = loadFile(statesCacheFilename);
			 if(jsonStates != ""){
				 cachedAgentStates = new AgentStates(jsonStates);
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cachedAgentStates;
	}

	private void loadLegacyCachedStates() throws IOException {
		Log.d(TAG, "Loading legacy state cache");

		// Every file named state_..., the format CachedActivityState writes, has each of its
		// states replayed through setState and is then deleted. A file whose JSON cannot be parsed
		// is kept for the next start.
		for(String filename : context.fileList()) {
			if(filename.startsWith("state_")) {
				String json = loadFile(filename);
				try {
					JSONObject cachedAgentStates = new JSONObject(json);

					String activityId = cachedAgentStates.getString("activityId");
					if(activityId != null) {
						JSONObject statesJsonObject = new JSONObject(cachedAgentStates.getString("states"));
						Iterator<String> stateKeys = statesJsonObject.keys();
						while(stateKeys.hasNext()) {
							String key = stateKeys.next();
                            String state = statesJsonObject.getString(key);
							setState(activityId, key, state);
						}
						context.deleteFile(filename);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private ArrayList<String> getStateFilenames() {
		ArrayList<String> stateFilenames = new ArrayList<String>();
		for(String filename : context.fileList()) {
			if(filename.startsWith("state_")) {
				stateFilenames.add(filename);
			}
		}
		return stateFilenames;
	}
	
	/**
	 * Synchronize cached statement data with the LRS
	 * @param lrs
	 * @throws IOException
	 * @throws JSONException
	 */
	private void syncStatements(LRS lrs) throws IOException, JSONException {
		JSONArray statementsToUpload = loadCachedStatements();
		ArrayList<String> rawStatementsToUpload = new ArrayList<String>();
		for(int i=0; i<statementsToUpload.length(); i++) {
			rawStatementsToUpload.add(statementsToUpload.getJSONObject(i).getString("statementJSON"));
		}
		
		Log.i(TAG, "Uploading statements to LRS: " + rawStatementsToUpload.size());

		if(!rawStatementsToUpload.isEmpty()) {
			// The cache file is deleted only after PostStatements returns, so an exception from
			// the post leaves it in place for the next sync.
			Collection<String> postStatements = lrs.PostStatements(rawStatementsToUpload);
			Log.i(TAG, "LRS Statements Sent: " + postStatements.toString());		
			
			context.deleteFile(statementsCacheFilename);
		}
		else
		{
			Log.e(TAG, "No LRS Statements");
		}
	}
	
	/**
	 * Clear the locally cached statements
	 */
	public synchronized void clearCache() {
		Log.d(TAG, "Clearing statement cache");
		context.deleteFile(statementsCacheFilename);
		cachedStatements.clear();
		
		Log.d(TAG, "Clearing state cache");
		context.deleteFile(statesCacheFilename);
		agentStates.clear();
	}
	
	public final static String statementsCacheFilename = "statementcache";
	public final static String statesCacheFilename = "statescache";
	
	private JSONArray loadCachedStatements() throws IOException {
		Log.d(TAG, "Loading statement cache");
        JSONArray array = new JSONArray();
		try {
			String jsonStatements = loadFile(statementsCacheFilename);
			if(jsonStatements != "")
			{
				array = new JSONArray(jsonStatements );
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}

	public boolean isJSONValid(String test) {
		try {
			new JSONObject(test);
		} catch(JSONException ex) {
			// the text may be a valid JSON array instead
			try {
				new JSONArray(test);
			} catch(JSONException ex1) {
				return false;
			}
		}
		return true;
	}


	private String loadFile(String filename) throws IOException
	{
		// Reads the whole private file into a buffer sized from its length and decodes it as
		// UTF-8. The loop repeats reads until the buffer is full or the stream ends, because one
		// read may return fewer bytes. A missing file gives an empty string.
		File f = context.getFileStreamPath(filename);
		if(f.exists()) {
			FileInputStream inputStream = context.openFileInput(filename);
			byte[] buffer = new byte[(int)f.length()];
			int length = buffer.length;
			int totalLength = 0;
			int readLength = 0;
			while(totalLength<length && (readLength = inputStream.read(buffer, totalLength, length - totalLength))!=-1)
			{
				
				totalLength+=readLength;
			}
			inputStream.close();
			return new String(buffer, Charsets.UTF_8);
		}
		return "";
	}
}

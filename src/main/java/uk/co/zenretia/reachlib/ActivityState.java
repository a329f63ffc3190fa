/*
 * One stored document with its content type and timestamp, which toJSONObject writes as an object
 * with "documentType", "document" and "timestamp" keys.
 */
package uk.co.zenretia.reachlib;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityState {

    public DocumentType documentType;
    public String document;
    public String timestamp;

    public ActivityState(DocumentType documentType, String document, String timestamp) {
        this.documentType = documentType;
        this.document = document;
        this.timestamp = timestamp;
    }

    public JSONObject toJSONObject() {
        JSONObject activityStateJSONObject = new JSONObject();

        try {
            // org.json's put drops a key whose value is null, so null fields are left out of the
            // output.
            activityStateJSONObject.put("documentType", documentType);
            activityStateJSONObject.put("document", document);
            activityStateJSONObject.put("timestamp", timestamp);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return activityStateJSONObject;
    }

}

/*
 * A small xAPI client for the course player: sends statements and reads and writes activity
 * state at an xAPI endpoint (the app's local course server), with synchronous requests so that
 * the SCORM calls that use it can return their results at once.
 */
function TinCanClient(endpoint, auth, actor) {
    this.endpoint = endpoint.charAt(endpoint.length - 1) === "/" ? endpoint : endpoint + "/";
    this.auth = auth;
    this.actor = actor;
}

TinCanClient.prototype.request = function (method, resource, body, contentType) {
    var xhr = new XMLHttpRequest();
    xhr.open(method, this.endpoint + resource, false);
    xhr.setRequestHeader("X-Experience-API-Version", "1.0.0");
    if (this.auth) xhr.setRequestHeader("Authorization", this.auth);
    if (body !== null) xhr.setRequestHeader("Content-Type", contentType || "application/json");
    try {
        xhr.send(body);
    } catch (e) {
        return {status: 0, text: null};
    }
    return {status: xhr.status, text: xhr.responseText};
};

TinCanClient.prototype.sendStatement = function (verb, activityId, result) {
    var statement = {
        actor: this.actor,
        verb: {id: "http://adlnet.gov/expapi/verbs/" + verb, display: {"en-US": verb}},
        object: {objectType: "Activity", id: activityId},
        timestamp: new Date().toISOString()
    };
    if (result) statement.result = result;
    return this.request("POST", "statements", JSON.stringify(statement)).status === 200;
};

TinCanClient.prototype.stateQuery = function (activityId, stateId) {
    return "activities/state?activityId=" + encodeURIComponent(activityId) +
        "&agent=" + encodeURIComponent(JSON.stringify(this.actor)) +
        "&stateId=" + encodeURIComponent(stateId);
};

TinCanClient.prototype.getState = function (activityId, stateId) {
    var response = this.request("GET", this.stateQuery(activityId, stateId), null);
    return response.status === 200 ? response.text : null;
};

TinCanClient.prototype.setState = function (activityId, stateId, document) {
    return this.request("PUT", this.stateQuery(activityId, stateId), document).status === 204;
};

/*
 * The SCORM 1.2 run-time API (window.API) that the course in the frame looks for. Values are
 * kept in a data model saved as xAPI activity state; the course's status and score are recorded
 * as xAPI statements ("attempted" on start, "completed" with the score when it finishes).
 */
function ScormApi(tinCan, activityId, model) {
    this.tinCan = tinCan;
    this.activityId = activityId;
    this.model = model || {};
    this.initialized = false;
    this.lastError = "0";
    this.recordedStatus = null;
}

ScormApi.STATE_ID = "scorm-data";
ScormApi.ERRORS = {
    "0": "No error", "101": "General exception", "201": "Invalid argument error",
    "301": "Not initialized", "401": "Not implemented error", "403": "Element is read only",
    "404": "Element is write only", "405": "Incorrect data type"
};

ScormApi.prototype.result = function (error, value) {
    this.lastError = error;
    return value;
};

ScormApi.prototype.LMSInitialize = function () {
    var saved = this.tinCan.getState(this.activityId, ScormApi.STATE_ID);
    var fixed = this.model;
    if (saved) {
        try { this.model = JSON.parse(saved); } catch (e) { this.model = {}; }
    }
    for (var key in fixed) this.model[key] = fixed[key];
    this.model["cmi.core.entry"] = saved ? "resume" : "ab-initio";
    this.model["cmi.core.credit"] = "credit";
    this.model["cmi.core.lesson_mode"] = "normal";
    if (!this.model["cmi.core.lesson_status"]) {
        this.model["cmi.core.lesson_status"] = "not attempted";
        this.tinCan.sendStatement("attempted", this.activityId);
    }
    this.initialized = true;
    return this.result("0", "true");
};

ScormApi.prototype.LMSGetValue = function (element) {
    if (!this.initialized) return this.result("301", "");
    var error = ScormDataValidator.canGet(element);
    if (error !== "0") return this.result(error, "");
    var value = this.model[element];
    return this.result("0", value === undefined ? "" : String(value));
};

ScormApi.prototype.LMSSetValue = function (element, value) {
    if (!this.initialized) return this.result("301", "false");
    var error = ScormDataValidator.canSet(element, value);
    if (error !== "0") return this.result(error, "false");
    this.model[element] = String(value);
    return this.result("0", "true");
};

ScormApi.prototype.LMSCommit = function () {
    if (!this.initialized) return this.result("301", "false");
    this.tinCan.setState(this.activityId, ScormApi.STATE_ID, JSON.stringify(this.model));
    this.recordStatus();
    return this.result("0", "true");
};

ScormApi.prototype.LMSFinish = function () {
    if (!this.initialized) return this.result("301", "false");
    if (this.model["cmi.core.lesson_status"] === "not attempted") this.model["cmi.core.lesson_status"] = "incomplete";
    this.LMSCommit();
    this.initialized = false;
    return this.result("0", "true");
};

/* Sends "completed" once the course reports completed, passed or failed. */
ScormApi.prototype.recordStatus = function () {
    var status = this.model["cmi.core.lesson_status"];
    if (["completed", "passed", "failed"].indexOf(status) < 0 || status === this.recordedStatus) return;
    var result = {completion: true};
    var raw = this.model["cmi.core.score.raw"];
    if (raw !== undefined && raw !== "") {
        var min = +(this.model["cmi.core.score.min"] || 0), max = +(this.model["cmi.core.score.max"] || 100);
        result.score = {raw: +raw, min: min, max: max, scaled: max > min ? (raw - min) / (max - min) : 0};
    }
    if (status !== "completed") result.success = status === "passed";
    if (this.tinCan.sendStatement("completed", this.activityId, result)) this.recordedStatus = status;
};

ScormApi.prototype.LMSGetLastError = function () { return this.lastError; };
ScormApi.prototype.LMSGetErrorString = function (code) { return ScormApi.ERRORS[code] || ""; };
ScormApi.prototype.LMSGetDiagnostic = function (code) { return ScormApi.ERRORS[code || this.lastError] || ""; };

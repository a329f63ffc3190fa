/* Filled in by the course player before the page loads: sets up the SCORM API for the course's frame. */
(function () {
    var launchUrl = "urlValue";
    var endpoint = decodeURIComponent(/[?&]endpoint=([^&]*)/.exec(launchUrl)[1]);
    var recordStores = recordStoresValue;
    window.API = new ScormApi(new TinCanClient(endpoint, recordStores.auth, agentValue), "activityValue", modelValue);
})();

/*
 * Checks SCORM 1.2 data model calls: returns the SCORM error code for reading or writing an
 * element ("0" when allowed).
 */
var ScormDataValidator = (function () {
    var ro = "r", wo = "w", rw = "rw";
    var vocabulary = {
        status: ["passed", "completed", "failed", "incomplete", "browsed", "not attempted"],
        exit: ["time-out", "suspend", "logout", ""]
    };
    var elements = {
        "cmi.core._children": [ro], "cmi.core.student_id": [ro], "cmi.core.student_name": [ro],
        "cmi.core.lesson_location": [rw, /^[\s\S]{0,255}$/], "cmi.core.credit": [ro],
        "cmi.core.lesson_status": [rw, vocabulary.status], "cmi.core.entry": [ro],
        "cmi.core.score._children": [ro], "cmi.core.score.raw": [rw, "score"],
        "cmi.core.score.min": [rw, "score"], "cmi.core.score.max": [rw, "score"],
        "cmi.core.total_time": [ro], "cmi.core.lesson_mode": [ro],
        "cmi.core.exit": [wo, vocabulary.exit], "cmi.core.session_time": [wo, /^\d{2,4}:\d{2}:\d{2}(\.\d{1,2})?$/],
        "cmi.suspend_data": [rw, /^[\s\S]{0,4096}$/], "cmi.launch_data": [ro], "cmi.comments": [rw, /^[\s\S]{0,4096}$/],
        "cmi.comments_from_lms": [ro], "cmi.student_data.mastery_score": [ro]
    };

    function isScore(value) {
        return value === "" || (/^-?\d+(\.\d+)?$/.test(value) && +value >= 0 && +value <= 100);
    }

    function check(element, mode, value) {
        var definition = elements[element];
        if (!definition) return /^cmi\.(interactions|objectives)\./.test(element) ? "0" : "401";
        if (definition[0].indexOf(mode) < 0) return mode === "r" ? "404" : "403";
        if (mode === "r") return "0";
        var rule = definition[1];
        if (rule === "score") return isScore(value) ? "0" : "405";
        if (rule instanceof RegExp) return rule.test(value) ? "0" : "405";
        return rule.indexOf(value) >= 0 ? "0" : "405";
    }

    return {
        canGet: function (element) { return check(element, "r"); },
        canSet: function (element, value) { return check(element, "w", String(value)); }
    };
})();

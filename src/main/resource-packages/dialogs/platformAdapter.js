/*
 * Bridge of the dialog pages: the app calls ResourceManager.init(language) when a page has loaded,
 * and a page asks the app for an action with send("<command>") (jwindow.call("call?cmd=...")).
 */
var ResourceManager = {
    language: "en",
    init: function (language) {
        ResourceManager.language = language || "en";
        document.documentElement.lang = ResourceManager.language;
    }
};

function send(command) {
    if (window.jwindow) {
        window.jwindow.call("call?cmd=" + encodeURIComponent(command));
    }
}

/*
 * Plain text view of the article pages (ftvhtmlmain.html, popups.html). The app drives it through
 * TextViewAPI.* calls and hears from it through jwindow.call("call?cmd=<command>&<name>=<value>").
 * On load it sends "init" (the app then calls Init, SetUrlsProvider, Parameters) and "ready" (the app
 * then calls ActionsConfig and InitIssue). InitIssue asks for the issue's contents with "gettoc";
 * the app answers with putTOCPages, putTOCArticles and dataLoadReady, after which the articles are
 * shown and "textviewupdate" tells the app the view is ready.
 */
function send(command, params) {
    var url = "call?cmd=" + encodeURIComponent(command);
    for (var name in (params || {})) {
        url += "&" + encodeURIComponent(name) + "=" + encodeURIComponent(params[name]);
    }
    if (window.jwindow) {
        window.jwindow.call(url);
    }
}

function noop() {
}

var TextViewAPI = {
    settings: {},
    parameters: {},
    actions: {},
    online: { state: "offline" },
    issue: null,
    pages: [],
    articles: [],
    waiting: {},

    Init: function (settings) { TextViewAPI.settings = settings || {}; },
    SetUrlsProvider: function (urls) { TextViewAPI.settings.urls = urls; },
    Parameters: function (parameters) {
        for (var name in (parameters || {})) {
            TextViewAPI.parameters[name] = parameters[name];
        }
    },
    ActionsConfig: function (config) { TextViewAPI.actions = config || {}; },
    SetOnlineState: function (state) { TextViewAPI.online = state || { state: "offline" }; },

    InitIssue: function (issue) {
        TextViewAPI.issue = issue;
        TextViewAPI.articles = [];
        document.title = issue && issue.title ? issue.title : "";
        send("gettoc");
    },
    putTOCPages: function (pages) { TextViewAPI.pages = pages || []; },
    putTOCArticles: function (articles) {
        TextViewAPI.articles = TextViewAPI.articles.concat(articles || []);
    },
    dataLoadReady: function () {
        TextViewAPI.render();
        send("textviewupdate");
    },

    render: function () {
        var content = document.getElementById("content");
        content.innerHTML = "";
        TextViewAPI.articles.forEach(function (article) {
            var section = document.createElement("article");
            section.id = "article-" + article.Id;
            var title = document.createElement("h2");
            title.textContent = article.Title || "";
            section.appendChild(title);
            ["Subtitle", "Byline"].forEach(function (name) {
                if (article[name]) {
                    var line = document.createElement("p");
                    line.className = name.toLowerCase();
                    line.textContent = article[name];
                    section.appendChild(line);
                }
            });
            (article.Blocks || []).forEach(function (block) {
                var paragraph = document.createElement("p");
                paragraph.textContent = block;
                section.appendChild(paragraph);
            });
            section.onclick = function () { send("click", { show: "true" }); };
            content.appendChild(section);
        });
    },

    jumptoArticle: function (id) {
        var element = document.getElementById("article-" + id);
        if (element) {
            element.scrollIntoView();
        }
    },
    jumptoPage: function (number) {
        for (var i = 0; i < TextViewAPI.articles.length; i++) {
            if (TextViewAPI.articles[i].Page == number) {
                TextViewAPI.jumptoArticle(TextViewAPI.articles[i].Id);
                return;
            }
        }
    },
    HighlightString: function (words) { TextViewAPI.highlight = words; },
    getWaitingData: function (token) {
        var data = TextViewAPI.waiting[token];
        delete TextViewAPI.waiting[token];
        return data === undefined ? null : JSON.stringify(data);
    },
    getTooltipElements: function () { return "[]"; },
    getActiveElemetPosition: function () { return null; },

    Back: function () { history.back(); },
    clearHistory: noop,
    ReadingStatStartStop: noop,
    ShowMainMenu: noop,
    ShowIssueMenu: noop,
    ShowFontsMenu: noop,
    HideAllDialogs: noop,
    hideAllPopupMenues: noop,
    showTextView: noop,
    showTopNewsView: noop,
    showBookmarksView: noop,
    showMonitorsView: noop,
    showProfileView: noop,
    showRadioView: noop,
    showFtsView: noop,
    showOpinion: noop,
    addOpinion: noop,
    putHomeFeedData: noop,
    registerExternalAuthentication: noop,
    processExternalAuth: noop,
    authCancelled: noop,
    updateDynamicArtInfo: noop,
    ftsPutStatistics: noop,
    ftsPut: noop,
    ftsFinalize: noop,
    ShowContextMenu: noop,
    enableContextMenuItem: noop,
    ShowCommentInput: noop,
    ShowAdvSearchDialog: noop,
    FullCheckHotZoneDialog: noop
};

window.addEventListener("load", function () {
    send("init");
    setTimeout(function () { send("ready"); }, 0);
});

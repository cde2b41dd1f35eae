/*
 * Plain text view of the article pages (ftvhtmlmain.html, popups.html). The app drives it through
 * TextViewAPI.* calls and hears from it through jwindow.call("call?cmd=<command>&<name>=<value>").
 * On load it sends "init" (the app then calls Init, SetUrlsProvider, Parameters) and "ready" (the app
 * then calls ActionsConfig and InitIssue). InitIssue asks for the issue's contents with "gettoc";
 * the app answers with putTOCPages, putTOCArticles and dataLoadReady, after which the articles are
 * shown and "textviewupdate" tells the app the view is ready.
 */
/* The app reads the values as they stand (no URL decoding), so they are sent as they are. */
function send(command, params) {
    var url = "call?cmd=" + command;
    for (var name in (params || {})) {
        url += "&" + name + "=" + params[name];
    }
    if (window.jwindow) {
        window.jwindow.call(url);
    }
}

function noop() {
}

/* Keeps data for the app, which fetches it with TextViewAPI.getWaitingData(token); returns the token. */
function wait(data) {
    var token = "t" + (++TextViewAPI.tokens);
    TextViewAPI.waiting[token] = data;
    return token;
}

function element(tag, text) {
    var item = document.createElement(tag);
    item.textContent = text;
    return item;
}

/* One line of text for each value the app passed, as "name: value". */
function lines(values) {
    return Object.keys(values || {}).map(function (name) {
        return element("p", name + ": " + values[name]);
    });
}

/* A button of a menu: it runs action, then closes the menu (in the pop-up, the pop-up too). */
function button(label, action) {
    var item = element("button", label);
    item.onclick = function () {
        action();
        TextViewAPI.HideAllDialogs();
        if (TextViewAPI.isPopup) {
            send("modalReset");
        }
    };
    return item;
}

/* A menu button named after the command it sends. */
function command(name, params) {
    return button(name, function () { send(name, params); });
}

/* Shows items in the menu box above the articles; the pop-up page becomes visible with "modalSet". */
function showMenu(items) {
    var menu = document.getElementById("menu");
    menu.innerHTML = "";
    items.concat([button("close", noop)]).forEach(function (item) { menu.appendChild(item); });
    if (TextViewAPI.isPopup) {
        send("modalSet");
    }
}

/* Shows items in place of the articles (search, bookmarks, radio, profile). */
function showView(name, items) {
    TextViewAPI.view = name;
    document.getElementById("content").innerHTML = "";
    append(items);
}

function append(items) {
    var content = document.getElementById("content");
    items.forEach(function (item) { content.appendChild(item); });
}

/* A button with the article's title that opens it in the reader ("pageview"). */
function articleButton(article) {
    return button(article.Title, function () {
        send("pageview", { artid: article.Id, issueid: article.Issue.Id, page: article.Page });
    });
}

/* The pop-up's menu entries: the ActionsConfig flag that enables each, and the command it sends. */
var CONTEXT_MENU = [
    ["copying", "copy"], ["listening", "listen"], ["pageViewing", "pageview"], ["textViewing", "textview"]
];
var SHARE_MENU = [
    ["facebookSharing", "facebook"], ["twitterSharing", "twitter"], ["instapaperSharing", "instapaper"],
    ["evernoteSharing", "evernote"]
];

var TextViewAPI = {
    settings: {},
    parameters: {},
    actions: {},
    online: { state: "offline" },
    issue: null,
    pages: [],
    articles: [],
    waiting: {},
    tokens: 0,
    view: "text",
    menuItems: {},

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
        if (TextViewAPI.view == "text") {
            TextViewAPI.render();
        }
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

    /* Reader menu (tablet text view): the commands that leave the text view. */
    ShowMainMenu: function () {
        showMenu([command("changeMode"), command("showCatalog"), command("goback")]);
    },
    /* Translate: the issue's title and language, as InitIssue gave them. */
    ShowIssueMenu: function () {
        var issue = TextViewAPI.issue || {};
        showMenu(lines({ title: issue.title, language: issue.language }));
    },
    ShowFontsMenu: function () {
        showMenu(["-", "+"].map(function (sign) {
            return button(sign, function () { TextViewAPI.fontSize(sign == "+" ? 1.1 : 1 / 1.1); });
        }));
    },
    fontSize: function (factor) {
        TextViewAPI.textScale = (TextViewAPI.textScale || 1) * factor;
        document.body.style.fontSize = TextViewAPI.textScale + "em";
    },
    HideAllDialogs: function () { document.getElementById("menu").innerHTML = ""; },
    hideAllPopupMenues: function () { TextViewAPI.HideAllDialogs(); },
    showTextView: function () {
        TextViewAPI.view = "text";
        TextViewAPI.render();
    },
    /* The articles the app marked bookmarked (BookmarkId). */
    showBookmarksView: function () {
        showView("bookmarks", TextViewAPI.articles.filter(function (article) {
            return article.BookmarkId;
        }).map(articleButton));
    },
    /* The articles to listen to, each sending "listen" for its id. */
    showRadioView: function () {
        showView("radio", TextViewAPI.articles.map(function (article) {
            return button(article.Title, function () { send("listen", { artid: article.Id }); });
        }));
    },
    /* Profile: what the app passed, and the account screen. */
    showProfileView: function (params) {
        showView("profile", lines(params).concat([command("showAccount")]));
    },

    /* Search: the query is shown and sent as "ftsquery"; the app answers with ftsPutStatistics. */
    showFtsView: function (params) {
        showView("fts", lines(params));
        send("ftsquery", { searchText: params.query });
    },
    /* The counts (totalCount 0: nothing found), then the results are asked for with "getftsresults". */
    ftsPutStatistics: function (statistics) {
        append(lines(statistics));
        send("getftsresults");
    },
    ftsPut: function (article) { append([articleButton(article)]); },
    /* Each result is shown as ftsPut brings it; the end needs nothing more. */
    ftsFinalize: noop,

    /* Long press on an article (pop-up): the article's title and the actions left enabled. */
    ShowContextMenu: function (article, position, pageNumber) {
        TextViewAPI.menuArticle = article;
        TextViewAPI.menuItems = {};
        TextViewAPI.contextMenu();
    },
    enableContextMenuItem: function (name, enabled) {
        TextViewAPI.menuItems[name] = enabled;
        TextViewAPI.contextMenu();
    },
    contextMenu: function () {
        var article = TextViewAPI.menuArticle;
        var supported = TextViewAPI.actions.actionsSupported || {};
        var items = article ? [element("p", article.Title)] : [];
        CONTEXT_MENU.forEach(function (entry) {
            if (supported[entry[0]] && TextViewAPI.menuItems[entry[1]] !== 0 && (article || entry[1] != "copy")) {
                items.push(command(entry[1]));
            }
        });
        if (article && supported.generalSharing && supported.emailSharing) {
            items.push(button("share.email", function () {
                /* The app reads the article back with Article.Loader, which takes each block as { Text }; the title is the subject. */
                var blocks = (article.Blocks || []).map(function (block) { return { Text: block }; });
                send("share.email", { tokens: wait({ article: Object.assign({}, article, { Blocks: blocks }), subject: article.Title }) });
            }));
        }
        SHARE_MENU.forEach(function (entry) {
            if (article && supported.generalSharing && supported[entry[0]]) {
                items.push(command("share." + entry[1]));
            }
        });
        showMenu(items);
    },
    /* Comments (pop-up): the article's title and comment count. */
    ShowCommentInput: function (article) {
        showMenu([element("p", article.Title)].concat(lines({ PostsCount: article.PostsCount })));
    },
    /* Search link of the store (pop-up): the query, editable, sent back with "startSearch". */
    ShowAdvSearchDialog: function (params) {
        var query = document.createElement("input");
        query.value = params.query || "";
        showMenu([query, button("startSearch", function () {
            send("startSearch", { tokens: wait({ query: query.value }) });
        })]);
    },

    /* Features this edition switches off (news feed, monitors, opinions, hot zones). */
    showTopNewsView: noop,
    showMonitorsView: noop,
    showOpinion: noop,
    addOpinion: noop,
    putHomeFeedData: noop,
    FullCheckHotZoneDialog: noop,
    registerExternalAuthentication: noop,
    processExternalAuth: noop,
    authCancelled: noop,
    updateDynamicArtInfo: noop
};

window.addEventListener("load", function () {
    send("init");
    setTimeout(function () { send("ready"); }, 0);
});

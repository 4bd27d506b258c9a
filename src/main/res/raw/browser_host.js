// Run on every store page once it has loaded. Exposes window.BrowserHost to the page: each call
// is passed on to the app's "_BrowserHost_" interface, with object arguments sent as JSON text.
(function () {
    var host = window._BrowserHost_;
    if (!host || window.BrowserHost) {
        return;
    }
    function text(value) {
        if (value === undefined || value === null) {
            return "";
        }
        return typeof value === "string" ? value : JSON.stringify(value);
    }
    function withArgument(name) {
        return function (value) { host[name](text(value)); };
    }
    function withoutArgument(name) {
        return function () { host[name](); };
    }
    window.BrowserHost = {
        bookStatus: withArgument("bookStatus"),
        canDownloadBook: withArgument("canDownloadBook"),
        checkTODO: withArgument("checkTODO"),
        closeAndGoto: withArgument("closeAndGoto"),
        closeStore: withoutArgument("closeStore"),
        dismissKeyboard: withoutArgument("dismissKeyboard"),
        goToLauncher: withoutArgument("goToLauncher"),
        onStoreFullyLoaded: withoutArgument("onStoreFullyLoaded"),
        openBook: withArgument("openBook"),
        openInExternalBrowser: withArgument("openInExternalBrowser"),
        pageReady: withoutArgument("pageReady"),
        reportMetrics: withArgument("reportMetrics"),
        toggleForward: withArgument("toggleForward"),
        toggleMenu: withArgument("toggleMenu")
    };
    var event = document.createEvent("Event");
    event.initEvent("browserhostready", true, true);
    document.dispatchEvent(event);
})();

/*
 * Static helpers for the app's Robolectric tests. They reset the app's static singletons by
 * reflection so each test starts on its own application, and they copy the server data. They pump
 * the main looper in short slices while background threads post results, with deadlines that turn
 * a hang into a test failure. A second group plays a page in a WebView that Robolectric never
 * renders: it fetches the page's HTML itself, reports the load to the client, reads tappable
 * elements out of the markup with regular expressions, and calls the matching JavaScript bridge
 * methods on a separate thread. The rest drive seek bars and library rows by touch and scrolling.
 */
package com.amazon.klite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.webkit.WebView;

import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import unnamed.Preferences;

/** Shared steps of the app's tests: fresh singletons, a data folder for the stand-in server, and waiting. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    /** The app keeps its preference files in static singletons; each test starts on a fresh application. */
    static void resetSingletons() throws ReflectiveOperationException {
        // Both preference singletons are cleared before being remade, since getInstance would
        // otherwise return the previous test's object.
        for (String name : new String[] {"instance", "globalInstance"}) {
            Field field = Preferences.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Made at once for this test's application: work a test left running (a metric logged on a
        // network thread) would otherwise make them with its own, and the next test would read that
        // test's settings.
        Preferences.getInstance(RuntimeEnvironment.getApplication());
        Preferences.getGlobalInstance(RuntimeEnvironment.getApplication());
        // The fallback fonts are unpacked once per process, into the first application's files.
        Field fontsReady = unnamed.FontUtils.class.getDeclaredField("initialized");
        fontsReady.setAccessible(true);
        // Clearing the flag makes the fonts be unpacked again, into this test's files directory.
        fontsReady.set(null, false);
        // JobIntentService keeps each service's job scheduler, of the first application, in a static map.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // The lite reads singletons keep the first application's article database and web view.
        for (Class<?> type : new Class<?>[] {unnamed.ArticleDatabase.class, unnamed.ArticleManager.class,
                unnamed.ArticleArchiver.class, unnamed.UniqueViewsSyncService.class}) {
            // Each of these classes must have a static field named instance; if one is renamed,
            // this throws NoSuchFieldException and every test fails.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Stops the content work a test's app left running (the content manager's map loads and piece
     * downloads), so that it does not go on into the next test's app and server.
     */
    static void stopContentWork() throws Exception {
        Field instance = unnamed.AssetDownloader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object downloader = instance.get(null);
        // Nothing to stop when no downloader was ever made.
        if (downloader == null) {
            return;
        }
        for (String name : new String[] {"executor", "downloadExecutor"}) {
            Field field = unnamed.AssetDownloader.class.getDeclaredField(name);
            field.setAccessible(true);
            java.util.concurrent.ExecutorService executor = (java.util.concurrent.ExecutorService) field.get(downloader);
            // shutdownNow interrupts running tasks and drops queued ones. The wait of up to 20 s
            // per executor lets them end before the next test starts.
            executor.shutdownNow();
            executor.awaitTermination(20, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    /** The first shown text view under the view (or the view itself) that shows the text; null if none. */
    static android.view.View findShown(android.view.View view, String text) {
        // Only shown views match, so text in a hidden or detached view is skipped. contentEquals
        // compares against the CharSequence, including styled text.
        if (view instanceof android.widget.TextView && view.isShown() && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            // Searches depth first in child order, so the first matching descendant wins.
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = findShown(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Signs in through the app's own registerAccount, as LoginActivity does, and waits until the
     * device is registered.
     */
    static void registerAccount(Context context) throws InterruptedException {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        unnamed.MapAccountHelper.registerAccount(host, unnamed.AuthRequest2.WebviewSignin, new unnamed.MapAccountHelper.LoginCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(int sisStatusCode, String err) {
                throw new AssertionError(err);
            }

            @Override
            public void onSuccess(String cor, boolean showUJW) {
            }
        });
        // Runs the callbacks already queued on the main thread, then waits up to 10 s for
        // registration to complete.
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil(() -> unnamed.MapAccountHelper.isRegistered(context), Duration.ofSeconds(10));
    }

    /** A copy of stubs/data, for a test that changes the server's data. */
    static File copyOfData() throws IOException {
        Path from = new File("stubs/data").toPath();
        Path to = Files.createTempDirectory("stub-data");
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk visits a folder before its contents, so each target folder exists before
            // a file is copied into it. The root itself relativizes to an empty path and resolves
            // to the new folder.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The relative path is resolved through toString so that it works across file
                // systems.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        return to.toFile();
    }

    /** Runs the main looper, with its delayed work, while background work reports back, until the condition holds. */
    static void idleUntil(java.util.function.BooleanSupplier condition, Duration within) throws InterruptedException {
        // nanoTime is used for the deadline because it only moves forward.
        long end = System.nanoTime() + within.toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Each round advances the main looper's clock by 50 ms, running delayed posts, then
            // sleeps 10 ms of real time so other threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * Runs the main looper, with its delayed work, while background work reports back, until the
     * activity starts another one; null if it starts none within the time given.
     */
    static Intent nextStartedActivity(Activity activity, Duration within) throws InterruptedException {
        long end = System.nanoTime() + within.toNanos();
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                // Starts made from the application context, rather than from the activity, are
                // recorded on the application's shadow.
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * The actions of the page a WebView shows: the text of each element whose onclick calls a
     * method of a JavaScript bridge ("Bridge.method()", or with arguments: quoted strings or one
     * JSON value), mapped to "Bridge.method" (or "Bridge.method(args)"); on a page whose script runs
     * (PageScripts), each element's onclick script. The page is fetched from its URL with its
     * cookies, as the WebView would; the first fetch of each URL the WebView loads reports the page
     * loaded to the WebView's client. A link ("<a href>") is mapped to "LINK:" and the URL it leads to.
     */
    private static final Map<WebView, String> LOADED = new java.util.WeakHashMap<>();

    /**
     * Returns an empty map for addresses that are neither HTTP(S) nor file URLs, such as
     * about:blank or data URLs.
     */
    static Map<String, String> pageActions(WebView webView) throws IOException {
        Map<String, String> actions = new LinkedHashMap<>();
        String url = shadowOf(webView).getLastLoadedUrl();
        if (url == null || !(url.startsWith("http") || url.startsWith("file:"))) {
            return actions;
        }
        String page;
        java.net.URLConnection connection = new URL(url).openConnection();
        // The cookie lookup uses the page URL, so only cookies set for that address go with the
        // request.
        String cookie = android.webkit.CookieManager.getInstance().getCookie(url);
        if (cookie != null) { // the cookies the app set for the page go with it, as the WebView sends them
            connection.setRequestProperty("Cookie", cookie);
        }
        try (InputStream in = connection.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The load is reported, and the page's meta query answered, only on the first fetch of a
        // URL.
        if (reportLoaded(webView)) {
            // Robolectric's WebView runs no script either; a script the app runs then that asks for a
            // meta tag by its name is answered from the page.
            Matcher meta = Pattern.compile("getAttribute\\('name'\\) === '([^']+)'")
                    .matcher(String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()));
            // The callback gets the string true or false, depending on whether the page has an
            // element with that name attribute; the check is a plain text search of the HTML.
            if (meta.find() && shadowOf(webView).getLastEvaluatedJavascriptCallback() != null) {
                shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(
                        String.valueOf(page.contains("name=\"" + meta.group(1) + "\"")));
            }
        }
        boolean script = running(webView) != null;
        // Group 1 is the tag name, matched again to close the element, and group 2 is the whole
        // onclick. Groups 3 to 5 hold the bridge, method and argument text when onclick starts
        // with a call. Group 6 is the element's text, which must contain no nested tags. For
        // example, <button onclick="Nav.open('x')">Go</button> maps Go to Nav.open('x'), and
        // onclick="Nav.close()" maps to Nav.close.
        Matcher m = Pattern.compile("<(\\w+)[^>]*onclick=\"((\\w+)\\.(\\w+)\\(([^\"]*)\\)[^\"]*|[^\"]*)\"[^>]*>([^<]*)</\\1>").matcher(page);
        while (m.find()) {
            // On a running-script page the whole onclick is kept so it can be evaluated as is;
            // otherwise only elements whose onclick is a bridge call are kept.
            if (script) {
                actions.put(m.group(6).trim(), m.group(2));
            } else if (m.group(3) != null) {
                actions.put(m.group(6).trim(), m.group(3) + "." + m.group(4) + (m.group(5).isEmpty() ? "" : "(" + m.group(5) + ")"));
            }
        }
        // Links: a tap follows the link as the WebView would.
        Matcher link = Pattern.compile("<a [^>]*href=\"([^\"]+)\"[^>]*>([^<]*)</a>").matcher(page);
        while (link.find()) {
            actions.putIfAbsent(link.group(2).trim(), "LINK:" + new URL(new URL(url), link.group(1).replace("&amp;", "&")));
        }
        return actions;
    }

    /**
     * Robolectric's WebView loads nothing: reports the page it was asked to load as loaded to its
     * client, once per page, as the WebView would. Whether it reported now.
     */
    static boolean reportLoaded(WebView webView) {
        String url = shadowOf(webView).getLastLoadedUrl();
        // LOADED.put returns the URL last recorded for this WebView, so the client hears of a page
        // only when the URL changes. The put runs before the client check, so a URL seen while no
        // client is set is recorded but not reported. The weak map lets a discarded WebView drop
        // out.
        if (url != null && url.startsWith("http") && !url.equals(LOADED.put(webView, url))
                && shadowOf(webView).getWebViewClient() != null) {
            shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            return true;
        }
        return false;
    }

    /**
     * Scrolls the page to its end as a finger would: each method of its JavaScript bridges that
     * takes the scroll position (a float, in percent) hears 100, on the page's script thread.
     */
    static void scrollPageToEnd(WebView webView) throws Exception {
        // The shadow keeps the added bridges in a private field, which is read here by reflection.
        Field bridges = org.robolectric.shadows.ShadowWebView.class.getDeclaredField("javascriptInterfaces");
        bridges.setAccessible(true);
        for (Object bridge : ((Map<?, ?>) bridges.get(shadowOf(webView))).values()) {
            for (Method method : bridge.getClass().getMethods()) {
                // Only bridge methods open to the page that take exactly one float are called.
                if (method.isAnnotationPresent(android.webkit.JavascriptInterface.class)
                        && java.util.Arrays.equals(method.getParameterTypes(), new Class<?>[] {float.class})) {
                    method.setAccessible(true);
                    Thread thread = new Thread(() -> {
                        try {
                            method.invoke(bridge, 100f);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }, "javascript");
                    thread.start();
                    // Each call runs on its own thread named javascript, and join waits for it to
                    // end, so the caller sees its effects before going on.
                    thread.join();
                }
            }
        }
    }

    /**
     * Taps the page element with the given text, as the page's script would: follows a link, runs
     * its onclick in the page whose script runs, or else calls its bridge method on a background
     * thread (the WebView's JavaScript thread). False when there is none.
     */
    static boolean tapInPage(WebView webView, String text) throws Exception {
        // The element text must match exactly, trimmed, as pageActions keys it.
        String action = pageActions(webView).get(text);
        if (action == null) {
            return false;
        }
        if (action.startsWith("LINK:")) {
            // The WebView asks its client first, and loads the link itself when the client leaves it.
            String link = action.substring(5);
            android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
            // The client can claim the link by returning true. Otherwise loadUrl sets the last
            // loaded URL, so the next pageActions call fetches the new page.
            if (client == null || !client.shouldOverrideUrlLoading(webView, link)) {
                webView.loadUrl(link);
            }
            return true;
        }
        PageScripts page = running(webView);
        if (page != null) {
            page.evaluateJavascript(action, null);
        } else {
            call(webView, action);
        }
        return true;
    }

    /** The WebView's page whose script runs (with the PageScripts shadow), or null. */
    private static PageScripts running(WebView webView) {
        Object shadow = org.robolectric.shadow.api.Shadow.extract(webView);
        // Only a PageScripts shadow that reports its script as running counts; any other shadow
        // gives null.
        return shadow instanceof PageScripts && ((PageScripts) shadow).running() ? (PageScripts) shadow : null;
    }

    /**
     * Calls "Bridge.method", "Bridge.method('a', 'b')" or "Bridge.method(json)" on the WebView's
     * bridge, as the page's script would: quoted strings as they are, one JSON value as a string
     * (an object as JSON text).
     */
    private static void call(WebView webView, String action) throws Exception {
        // Group 1 is the bridge name, group 2 the method and group 3 the argument text, which is
        // absent when there are no parentheses. DOTALL lets arguments span lines.
        Matcher call = Pattern.compile("(\\w+)\\.(\\w+)(?:\\((.*)\\))?", Pattern.DOTALL).matcher(action);
        call.matches();
        // Entities are decoded with &amp; last, so &amp;quot; becomes the text &quot; rather than
        // a quote.
        String code = call.group(3) == null ? "" : call.group(3).replace("&quot;", "\"").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&#39;", "'").replace("&amp;", "&").trim();
        java.util.List<Object> args = new java.util.ArrayList<>();
        // A list of single-quoted strings becomes that many String arguments: 'a', 'b' gives a and
        // b.
        if (code.matches("'[^']*'(\\s*,\\s*'[^']*')*")) {
            Matcher arg = Pattern.compile("'([^']*)'").matcher(code);
            while (arg.find()) {
                args.add(arg.group(1));
            }
        } else if (!code.isEmpty()) {
            com.google.gson.JsonElement value = com.google.gson.JsonParser.parseString(code);
            // Any other text is parsed as one JSON value. A string or number is passed as its
            // text, so "x" gives x and 42 gives 42, while an object or array is passed as JSON
            // text.
            args.add(value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        String[] parts = {call.group(1), call.group(2)};
        // The store's browser host script (R.raw.browser_host) gives pages BrowserHost for the _BrowserHost_ bridge.
        Object bridge = shadowOf(webView).getJavascriptInterface(parts[0]) != null
                ? shadowOf(webView).getJavascriptInterface(parts[0]) : shadowOf(webView).getJavascriptInterface("_" + parts[0] + "_");
        // The bridge is looked up first by the name as written, then as _Name_; if neither is
        // found, the test fails.
        if (bridge == null) {
            throw new AssertionError("The page calls " + parts[0] + ", which the WebView does not have");
        }
        // Every argument is a String, so the bridge method is found by name and that many String
        // parameters. A method with other parameter types is not found, and getMethod throws.
        Class<?>[] types = new Class<?>[args.size()];
        java.util.Arrays.fill(types, String.class);
        Method method = bridge.getClass().getMethod(parts[1], types);
        if (!method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
            throw new AssertionError(action + " is not open to the page's script");
        }
        method.setAccessible(true);
        Thread thread = new Thread(() -> {
            try {
                method.invoke(bridge, args.toArray());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }, "javascript");
        // As in scrollPageToEnd, the call runs on a separate javascript thread and is awaited.
        thread.start();
        thread.join();
    }

    /** A finger drags the seek bar's thumb to that fraction of its length and lets go. */
    static void drag(android.widget.SeekBar seekBar, float fraction) {
        long now = android.os.SystemClock.uptimeMillis();
        // x is measured inside the padding: with padding 10 and 10 on a width of 220, fraction 0.5
        // gives 10 + 0.5 × 200 = 110. y is the vertical middle.
        float x = seekBar.getPaddingLeft() + fraction * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        float y = seekBar.getHeight() / 2f;
        seekBar.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up land at the same point, the up 50 ms later, so the bar sees a tap at that
        // spot with no move in between.
        seekBar.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The library row showing the title, scrolled into view. */
    static android.view.View libraryRow(MainActivity main, String title) {
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) main.library.getView().findViewById(R.id.recent_books_recycler_view);
        // Runs one round more than there are items. Each round checks only the rows now laid out,
        // then scrolls to the next position, capped at the last item, and lets the looper lay them
        // out.
        for (int position = 0; position <= list.getAdapter().getItemCount(); position++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (findShown(list.getChildAt(i), title) != null) {
                    return list.getChildAt(i);
                }
            }
            list.scrollToPosition(Math.min(position, list.getAdapter().getItemCount() - 1));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        throw new AssertionError("no row shows " + title);
    }

    /** The entries of the options menu of the library row showing the title. */
    static java.util.List<String> bookOptions(MainActivity main, String title) {
        return options(optionsMenu(main, title));
    }

    /** Picks the entry of that row's options menu, as its spinner does when one is chosen; the caller runs the app on. */
    static void pickBookOption(MainActivity main, String title, String option) {
        android.widget.Spinner menu = optionsMenu(main, title);
        int index = options(menu).indexOf(option);
        // Index 0 is refused along with a missing option (-1), so the first entry can never be
        // picked this way.
        if (index <= 0) {
            throw new AssertionError("no option " + option + " for " + title + ": " + options(menu));
        }
        menu.setSelection(index);
    }

    private static android.widget.Spinner optionsMenu(MainActivity main, String title) {
        return (android.widget.Spinner) libraryRow(main, title).findViewById(R.id.collectionItemSpinner);
    }

    private static java.util.List<String> options(android.widget.Spinner menu) {
        java.util.List<String> options = new java.util.ArrayList<>();
        for (int j = 0; j < menu.getAdapter().getCount(); j++) {
            // Each adapter item is a SpinnerOption, and its label is the shown text used for
            // matching.
            options.add(((unnamed.SpinnerOption) menu.getAdapter().getItem(j)).label);
        }
        return options;
    }
}

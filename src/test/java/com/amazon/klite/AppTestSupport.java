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
        for (String name : new String[] {"instance", "globalInstance"}) {
            Field field = Preferences.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The fallback fonts are unpacked once per process, into the first application's files.
        Field fontsReady = unnamed.FontUtils.class.getDeclaredField("initialized");
        fontsReady.setAccessible(true);
        fontsReady.set(null, false);
        // JobIntentService keeps each service's job scheduler, of the first application, in a static map.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** A copy of stubs/data, for a test that changes the server's data. */
    static File copyOfData() throws IOException {
        Path from = new File("stubs/data").toPath();
        Path to = Files.createTempDirectory("stub-data");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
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
        long end = System.nanoTime() + within.toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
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
     * method of a JavaScript bridge ("Bridge.method()", or with quoted string arguments), mapped to
     * "Bridge.method" (or "Bridge.method('a', 'b')"); on a page whose script runs (PageScript), each
     * element's onclick script. The page is fetched from its URL, as the WebView would; the first
     * fetch reports the page loaded to the WebView's client.
     */
    private static final Map<WebView, String> LOADED = new java.util.WeakHashMap<>();

    static Map<String, String> pageActions(WebView webView) throws IOException {
        Map<String, String> actions = new LinkedHashMap<>();
        String url = shadowOf(webView).getLastLoadedUrl();
        if (url == null || !(url.startsWith("http") || url.startsWith("file:"))) {
            return actions;
        }
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (LOADED.put(webView, url) == null && shadowOf(webView).getWebViewClient() != null) {
            // Robolectric's WebView loads nothing: the page has loaded now, as the WebView would report.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        }
        boolean script = running(webView) != null;
        Matcher m = Pattern.compile("<(\\w+)[^>]*onclick=\"((\\w+)\\.(\\w+)\\(([^)]*)\\)[^\"]*|[^\"]*)\"[^>]*>([^<]*)</\\1>").matcher(page);
        while (m.find()) {
            if (script) {
                actions.put(m.group(6).trim(), m.group(2));
            } else if (m.group(3) != null) {
                actions.put(m.group(6).trim(), m.group(3) + "." + m.group(4) + (m.group(5).isEmpty() ? "" : "(" + m.group(5) + ")"));
            }
        }
        return actions;
    }

    /**
     * Taps the page element with the given text, as the page's script would: runs its onclick in
     * the page whose script runs, or else calls its bridge method on a background thread (the
     * WebView's JavaScript thread). False when there is none.
     */
    static boolean tapInPage(WebView webView, String text) throws Exception {
        String action = pageActions(webView).get(text);
        if (action == null) {
            return false;
        }
        PageScript page = running(webView);
        if (page != null) {
            page.evaluateJavascript(action, null);
        } else {
            call(webView, action);
        }
        return true;
    }

    /** The WebView's page whose script runs (with the PageScript shadow), or null. */
    private static PageScript running(WebView webView) {
        Object shadow = org.robolectric.shadow.api.Shadow.extract(webView);
        return shadow instanceof PageScript && ((PageScript) shadow).running() ? (PageScript) shadow : null;
    }

    /** Calls "Bridge.method" or "Bridge.method('a', 'b')" on the WebView's bridge, as the page's script would. */
    private static void call(WebView webView, String action) throws Exception {
        Matcher call = Pattern.compile("(\\w+)\\.(\\w+)(?:\\((.*)\\))?").matcher(action);
        call.matches();
        java.util.List<Object> args = new java.util.ArrayList<>();
        Matcher arg = Pattern.compile("'([^']*)'").matcher(call.group(3) == null ? "" : call.group(3));
        while (arg.find()) {
            args.add(arg.group(1));
        }
        String[] parts = {call.group(1), call.group(2)};
        Object bridge = shadowOf(webView).getJavascriptInterface(parts[0]);
        if (bridge == null) {
            throw new AssertionError("The page calls " + parts[0] + ", which the WebView does not have");
        }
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
        thread.start();
        thread.join();
    }
}

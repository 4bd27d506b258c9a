/*
 * Each shadow instance holds one JavaScript scope for the page it loaded. loadUrl drops the old
 * scope and, for a file URL, posts work to the main looper that builds the new one, so
 * evaluateJavascript and text see a page only after that looper has run. A static weak set records
 * every WebView given a URL, for all to return. Calls from a page's script into the app go through
 * bridge, which turns the Java methods annotated with JavascriptInterface into script functions.
 */
package com.amazon.klite;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import android.webkit.JavascriptInterface;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Robolectric's WebView runs no script. This shadow runs the script of a page it loads from a file
 * (the stand-in renderer page), as the WebView would: the page's scripts, then its body's onload,
 * with the WebView's JavaScript bridges; evaluateJavascript runs in that page. The page's document
 * is the little its script uses: elements by id with their text, and the body's class. A script
 * the app runs in any other page is reported back to the app's callback with a null result (a
 * script asking for a meta tag is answered from the page when it loads,
 * {@link AppTestSupport#pageActions}). It also keeps each WebView that was given a page to load,
 * on screen or not (a page saved for offline reading loads in a WebView that is never shown), so
 * that the launcher can load their pages as the WebView would.
 * Use with {@code @Config(shadows = PageScripts.class)}.
 */
@Implements(WebView.class)
public class PageScripts extends ShadowWebView {
    /**
     * Weak keys let WebViews the app has let go of be collected. A set backed by WeakHashMap is
     * not thread-safe, so every access locks on the set.
     */
    private static final Set<WebView> LOADING = Collections.newSetFromMap(new WeakHashMap<>());

    @RealObject
    private WebView real;

    /** The document of the stand-in page, as far as its script uses it. */
    private static final String DOCUMENT = "var document = { elements: {}, body: { className: '' },"
            + " getElementById: function (id) { return this.elements[id] || (this.elements[id] = { id: id, textContent: '' }); } };"
            + " var window = { getSelection: function () { return { toString: function () { return ''; }, removeAllRanges: function () {} }; } };"
            + " var navigator = { language: 'en-US' };";

    /**
     * Null means no page script is running: before any load, after a non-file URL or an unreadable
     * file, and until the posted load has run.
     */
    private Scriptable scope;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        synchronized (LOADING) {
            LOADING.add(real);
        }
        // Cleared before the URL is checked, so any new load, file or not, ends the previous
        // page's script.
        scope = null;
        if (url == null || !url.startsWith("file:")) {
            return;
        }
        final String page;
        try {
            // URI.create and File need an absolute file URI. Any failure, such as a missing file,
            // returns quietly and leaves scope null.
            page = new String(Files.readAllBytes(new File(URI.create(url)).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return;
        }
        // The page loads after this call returns, on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            // enter binds a context to this thread; the exit in finally pairs with it even when a
            // script throws.
            Context cx = Context.enter();
            try {
                cx.setLanguageVersion(Context.VERSION_ES6);
                scope = cx.initStandardObjects();
                cx.evaluateString(scope, DOCUMENT, "document", 1, null);
                // Only these two bridge names are exposed; any other JavaScript interface the app
                // adds stays out of the page's reach.
                for (String name : new String[] {"kindleLiteBookProvider", "kindleLiteCallbackListener"}) {
                    Object bridge = getJavascriptInterface(name);
                    if (bridge != null) {
                        ScriptableObject.putProperty(scope, name, bridge(bridge, scope));
                    }
                }
                // The lazy match with DOTALL takes each script block on its own, even across
                // lines. The blocks run in page order and share one scope. Tags with attributes,
                // such as a src, do not match and are skipped.
                Matcher script = Pattern.compile("<script>(.*?)</script>", Pattern.DOTALL).matcher(page);
                while (script.find()) {
                    cx.evaluateString(scope, script.group(1), url, 1, null);
                }
                // Only the first body tag's double-quoted onload is run, after all scripts, as the
                // load event would.
                Matcher onload = Pattern.compile("<body[^>]*onload=\"([^\"]*)\"").matcher(page);
                if (onload.find()) {
                    cx.evaluateString(scope, onload.group(1), "onload", 1, null);
                }
            } finally {
                Context.exit();
            }
        });
    }

    @Implementation
    @Override
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (scope == null) {
            // With no page script, a callback is answered with "null" on a later loop turn. A
            // meta-tag query (one containing getAttribute('name')) gets no answer here, because
            // pageActions answers it.
            if (callback != null && !script.contains("getAttribute('name')")) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
            }
            return;
        }
        Context cx = Context.enter();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            Object result = cx.evaluateString(scope, script, "evaluateJavascript", 1, null);
            if (callback != null) {
                // The result is JSON-encoded as the WebView does, so a script returning "a" yields
                // "\"a\"", and undefined yields "null". This path calls back at once, not on a
                // later loop turn.
                callback.onReceiveValue(result instanceof Undefined ? "null"
                        : String.valueOf(NativeJSON.stringify(cx, scope, result, null, null)));
            }
        } finally {
            Context.exit();
        }
    }

    /** The bridge as the page's script sees it: its methods open to JavaScript, as functions. */
    private static Scriptable bridge(Object bridge, Scriptable scope) {
        Scriptable object = new NativeObject();
        object.setParentScope(scope);
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class)) {
                continue;
            }
            method.setAccessible(true);
            ScriptableObject.putProperty(object, method.getName(), new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable callScope, Scriptable thisObj, Object[] args) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        // Arguments the script did not pass become null. An int parameter goes
                        // through toNumber and is truncated (2.7 becomes 2); other parameters get
                        // the string form of the argument, or null for null or undefined.
                        Object arg = i < args.length ? args[i] : null;
                        values[i] = types[i] == int.class ? (int) Context.toNumber(arg)
                                : arg == null || arg instanceof Undefined ? null : Context.toString(arg);
                    }
                    try {
                        Object result = method.invoke(bridge, values);
                        // A Java null comes back to the script as undefined.
                        return result == null ? Undefined.instance : Context.javaToJS(result, callScope);
                    } catch (ReflectiveOperationException e) {
                        // Failures are rethrown unchecked, which aborts the script evaluation that
                        // made the call.
                        throw new IllegalStateException(method + " failed", e);
                    }
                }
            });
        }
        return object;
    }

    /** The WebViews given a page since the process started. */
    static List<WebView> all() {
        synchronized (LOADING) {
            // The copy is made under the lock, so callers can iterate without holding it and
            // without entries vanishing under them.
            return new ArrayList<>(LOADING);
        }
    }

    /** Whether the loaded page's script runs. */
    public boolean running() {
        return scope != null;
    }

    /** The text of the page's element with the given id. */
    public String text(String id) {
        if (scope == null) {
            return null;
        }
        Context cx = Context.enter();
        try {
            // Runs getElementById in the page's own scope, so an id never used creates an empty
            // element and returns an empty string.
            return Context.toString(cx.evaluateString(scope, "document.getElementById('" + id + "').textContent", "text", 1, null));
        } finally {
            Context.exit();
        }
    }
}

/*
 * Drives the app from the command line the way a user would. main gathers the taps from its
 * arguments into a system property and runs walk through JUnit, exiting 0 on success and 1
 * otherwise. walk starts the server on stubs/data, optionally signs in an account from another app
 * and sends a broadcast, then launches the manifest's launcher intent and performs each tap in
 * turn. After every step settle turns the main looper, runs the actions of newly loaded web pages
 * and the queued job work until nothing has changed for a while, follows activities the app starts
 * or returns to, and prints each screen with a screenshot.
 */
package com.amazon.klite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/**
 * The app's start: starts the local stand-in server, launches the manifest's MAIN/LAUNCHER activity in
 * Robolectric, follows each activity the app starts, prints each screen (activity and visible texts) and
 * saves a screenshot in target/screens. Arguments are taps by visible text, done in order.
 * Run with `mvn -q test-compile exec:exec -Dtaps="Text one,Text two"` (BACK: the Back button); -Dlink=URI
 * gives the start intent its data; -Daccount=true starts the device with
 * an account that another app signed in; -Dbroadcast="action;name=value" sends a broadcast before the start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {JobWork.class, PageScripts.class})
public class Launcher {
    // Filled by main, but walk reads the taps back from the launcher.taps property, because
    // Robolectric loads this class again in its own class loader.
    private static final List<String> TAPS = new ArrayList<>();

    public static void main(String[] args) {
        for (String arg : args) {
            for (String tap : arg.split(",")) {
                // Blank pieces are dropped, and so is an argument still in ${...} form, so a run
                // without -Dtaps walks no taps, only the start.
                if (!tap.trim().isEmpty() && !tap.startsWith("${")) {
                    TAPS.add(tap.trim());
                }
            }
        }
        // Robolectric loads the test class again in its own class loader: the taps travel as a property.
        System.setProperty("launcher.taps", String.join("\n", TAPS));
        // Only the link is copied here; walk reads launcher.account and launcher.broadcast
        // directly, so those have to arrive under those names.
        System.setProperty("launcher.link", System.getProperty("link", ""));
        Result result = new JUnitCore().run(Launcher.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // The activity on screen and its controller; settle keeps both up to date as activities start,
    // finish or are recreated.
    private Activity current;
    private ActivityController<? extends Activity> controller;
    /** The screens under the current one, each with the intent it started and whether it waits for a result. */
    private final java.util.Deque<Object[]> callers = new java.util.ArrayDeque<>();
    // Counts the screenshots of the whole run and numbers their files.
    private int screens;
    // The spinner tapped last, so the next tap can look in its drop-down; any other tap clears it.
    private Spinner spinner;

    @Test
    public void walk() throws Exception {
        StubServer server = StubServer.start(new File("stubs/data"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The native graphics look up their Java classes (the java.nio buffers among them) on first
            // use; done from a background thread (the cover downloads) that lookup can fail, so an image
            // is decoded and its pixels copied to a buffer here first.
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            android.graphics.BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())
                    .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
            // The account and the broadcast both come before the launch, so the app starts with
            // them already in place.
            if (Boolean.getBoolean("launcher.account")) {
                accountFromAnotherApp();
            }
            String broadcast = System.getProperty("launcher.broadcast", "");
            if (!broadcast.isEmpty() && !broadcast.startsWith("${")) {
                broadcast(broadcast);
            }
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            String link = System.getProperty("launcher.link", "");
            if (!link.isEmpty() && !link.startsWith("${")) {
                // The link becomes the launch intent's data, as a link opened from outside the app
                // would.
                launch.setData(android.net.Uri.parse(link));
            }
            start(launch);
            // Split on newlines to match how main joined the taps; an empty property yields one
            // empty tap, which is skipped.
            for (String tap : System.getProperty("launcher.taps", "").split("\n")) {
                if (tap.isEmpty()) {
                    continue;
                }
                if (tap.equals("BACK")) { // the system Back button
                    System.out.println("-- back");
                    current.onBackPressed();
                    settle();
                    continue;
                }
                if (tap.equals("SCROLL")) { // a fling to the end of the visible list
                    System.out.println("-- scroll");
                    scroll(current.getWindow().getDecorView());
                    settle();
                    continue;
                }
                if (tap.equals("SCROLL_PAGE")) { // a finger scrolls the shown web page to its end
                    System.out.println("-- scroll the page");
                    AppTestSupport.scrollPageToEnd(shownWebView(current.getWindow().getDecorView()));
                    settle();
                    continue;
                }
                if (tap.equals("SWIPE")) { // a finger swipes the topmost sideways list one page on
                    System.out.println("-- swipe");
                    List<RecyclerView> pagers = new ArrayList<>();
                    pagers(current.getWindow().getDecorView(), pagers);
                    // Requires a shown sideways list: the last one found is the topmost, and
                    // scrolling by its width moves it one page.
                    RecyclerView pager = pagers.get(pagers.size() - 1);
                    pager.smoothScrollBy(pager.getWidth(), 0);
                    settle();
                    continue;
                }
                if (tap.startsWith("SLIDE:")) { // a finger drags the topmost seek bar to that fraction of its length
                    // "SLIDE:0.5", for example, gives substring(6) = "0.5" and drags the seek bar
                    // to its middle.
                    System.out.println("-- slide to " + tap.substring(6));
                    List<SeekBar> bars = new ArrayList<>();
                    shown(current.getWindow().getDecorView(), SeekBar.class, bars);
                    AppTestSupport.drag(bars.get(bars.size() - 1), Float.parseFloat(tap.substring(6)));
                    settle();
                    continue;
                }
                if (tap.startsWith("TYPE:")) { // the keyboard types into the text field, then its action key
                    type(tap.substring(5));
                    settle();
                    continue;
                }
                // Search order: the open spinner's drop-down, then the dialog over the activity,
                // then the activity's own views.
                Dialog dialog = dialog();
                View target = popup() != null ? findTap(popup(), tap) : null;
                if (target == null && dialog != null) {
                    target = findTap(dialog.getWindow().getDecorView(), tap);
                }
                if (target == null) {
                    target = findTap(current.getWindow().getDecorView(), tap);
                }
                // Only when no view shows the text is the activity's WebView asked, and the first
                // WebView in the tree is used, shown or not.
                WebView page = target == null ? webView(current.getWindow().getDecorView()) : null;
                if (page != null && AppTestSupport.tapInPage(page, tap)) {
                    System.out.println("-- tap \"" + tap + "\" in the web page");
                    settle();
                    continue;
                }
                if (target == null) {
                    // Scrolling through lists is the last resort, tried in the dialog when one is
                    // shown, otherwise in the activity.
                    target = scrollTo(dialog != null ? dialog.getWindow().getDecorView() : current.getWindow().getDecorView(), tap);
                }
                if (target == null) {
                    throw new AssertionError("No visible view shows \"" + tap + "\" on " + current.getClass().getSimpleName());
                }
                System.out.println("-- tap \"" + tap + "\"");
                // A text field gets a real touch rather than performClick, so it reacts as it
                // would to a finger.
                if (target instanceof EditText) { // a finger on a text field touches it
                    touch(target);
                } else {
                    click(target);
                }
                spinner = target instanceof Spinner ? (Spinner) target : null;
                settle();
            }
        } finally {
            server.stop();
        }
    }

    /** Signs in through the sign-in SDK before the app starts, as another app on the device would. */
    private static void accountFromAnotherApp() throws Exception {
        // Registers through the sign-in client with WebviewSignin, then waits up to 10 seconds for
        // the client to report an account id; onError throws on whichever thread the callback
        // runs.
        unnamed.MapAuthClient client = new unnamed.MapAuthClient(RuntimeEnvironment.getApplication());
        client.startRegistration(null, unnamed.AuthRequest2.WebviewSignin, new android.os.Bundle(), new unnamed.AuthCallback() {
            @Override
            public void onSuccess(android.os.Bundle result) {
                System.out.println("-- another app signed in " + result.getString("com.amazon.dcp.sso.property.account.acctId"));
            }

            @Override
            public void onError(android.os.Bundle result) {
                throw new AssertionError("Sign-in failed: " + result);
            }
        });
        AppTestSupport.idleUntil(() -> client.getAccountId() != null, Duration.ofSeconds(10));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends the broadcast "action;name=value;..." (a number is an int extra) to the app's receivers before
     * it starts, as the platform would, runs the work it starts and prints the alarms set, notifications posted and the push registration.
     */
    private static void broadcast(String spec) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] parts = spec.split(";");
        // setPackage limits delivery to the app's own receivers.
        Intent intent = new Intent(parts[0]).setPackage(app.getPackageName());
        for (int i = 1; i < parts.length; i++) {
            // Every part after the action must hold "="; "sync;count=3;name=abc" gives an int
            // extra count of 3 and a string extra name. A number is parsed with parseInt, so it
            // must fit in an int.
            String[] extra = parts[i].split("=", 2);
            if (extra[1].matches("-?\\d+")) {
                intent.putExtra(extra[0], Integer.parseInt(extra[1]));
            } else {
                intent.putExtra(extra[0], extra[1]);
            }
        }
        System.out.println("-- broadcast " + intent + " " + intent.getExtras());
        app.sendBroadcast(intent);
        // Twenty rounds of 100 ms of looper time, 100 ms of real sleep and a job drain give
        // receivers and the work they start about four seconds, plus the time the jobs themselves
        // take.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            JobWork.runAll(Duration.ofSeconds(60));
        }
        android.app.AlarmManager alarms = app.getSystemService(android.app.AlarmManager.class);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            System.out.println("   alarm at " + new java.util.Date(alarm.getTriggerAtMs()) + ": "
                    + shadowOf(alarm.operation).getSavedIntent().getExtras());
        }
        android.app.NotificationManager notifications = app.getSystemService(android.app.NotificationManager.class);
        for (android.app.Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("   notification: " + notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)
                    + (notification.contentIntent == null ? "" : " -> " + shadowOf(notification.contentIntent).getSavedIntent().getData()));
        }
        // Reads the registration entry of the push_registration preferences file, printing "none"
        // when it is absent.
        System.out.println("   push registration: " + app.getSharedPreferences("push_registration", 0).getString("registration", "none"));
    }

    private void start(Intent intent) throws Exception {
        // The intent must name its component: the activity class comes from it. The old
        // controller, where there is one, is already on callers.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(cls, intent);
        current = controller.setup().get();
        settle(); // its page, if it loads one, runs there as every page does
    }

    // The last URL whose page actions were run, per WebView; weak keys let discarded WebViews drop
    // out.
    private final java.util.Map<WebView, String> loaded = new java.util.WeakHashMap<>();

    /** Runs the main looper (and its delayed work) until the app is idle, following started activities. */
    private void settle() throws Exception {
        // Ends after 100 rounds in a row without change; each round sleeps 100 ms of real time, so
        // a settle lasts at least ten seconds. Jobs run or a return to an earlier screen start the
        // count again.
        for (int quiet = 0; quiet < 100; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (WebView page : PageScripts.all()) { // each page a WebView was given loads, shown or not
                String url = shadowOf(page).getLastLoadedUrl();
                // put returns the URL seen before, so page actions run only on a first load or
                // when the page has moved to a new URL.
                if (url != null && !url.equals(loaded.put(page, url))) {
                    try {
                        AppTestSupport.pageActions(page);
                    } catch (java.io.IOException e) {
                        // A page that does not load stays so; the screen shows it.
                    }
                }
            }
            Thread.sleep(100);
            if (JobWork.runAll(Duration.ofSeconds(60)) > 0) {
                quiet = 0;
            }
            // controller.get() also picks up a new instance after the activity has been recreated.
            current = controller.get(); // the same screen, or its new instance once recreated
            WebView page = webView(current.getWindow().getDecorView());
            if (page != null) {
                AppTestSupport.reportLoaded(page);
            }
            // Starts made from a context that isn't the activity are recorded on the application,
            // hence the second look.
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // An intent with no component goes to another app; it is printed but not followed, and
            // since it has been taken from the shadow it isn't seen again.
            if (next != null && next.getComponent() == null) { // for another app
                System.out.println("-- the app asks another app to " + next.getAction() + " " + next.getDataString());
            }
            if (next != null && next.getComponent() != null) {
                print();
                // Each entry pairs the caller's controller with the intent and whether a start for
                // result was recorded, so a result can be delivered on return.
                callers.push(new Object[] {controller, next, shadowOf(current).getNextStartedActivityForResult() != null});
                start(next);
                // start settles the new screen itself, so this settle ends here.
                return;
            }
            // Goes back only while the caller is still alive; if the caller is finishing too, the
            // loop keeps counting quiet rounds instead.
            if (current.isFinishing() && !callers.isEmpty() && !((ActivityController<?>) callers.peek()[0]).get().isFinishing()) {
                // A finished screen returns to the one that started it, with its result if one was asked for.
                print();
                Object[] caller = callers.pop();
                int code = shadowOf(current).getResultCode();
                Intent data = shadowOf(current).getResultIntent();
                // The finished activity is taken through pause, stop and destroy before the caller
                // becomes current again.
                controller.pause().stop().destroy();
                controller = (ActivityController<? extends Activity>) caller[0];
                if ((Boolean) caller[2]) {
                    // The caller's onActivityResult receives the original intent with the finished
                    // screen's result code and data.
                    shadowOf(controller.get()).receiveResult((Intent) caller[1], code, data);
                }
                current = controller.get();
                quiet = 0;
                continue;
            }
            quiet++;
        }
        print();
    }

    /** The drop-down list of the spinner last tapped, while it shows. */
    private View popup() throws ReflectiveOperationException {
        if (spinner == null) {
            return null;
        }
        // The drop-down is read from Spinner's private mPopup; only a ListPopupWindow that is
        // showing counts, and its list is what gets searched and printed.
        java.lang.reflect.Field field = Spinner.class.getDeclaredField("mPopup");
        field.setAccessible(true);
        Object popup = field.get(spinner);
        return popup instanceof ListPopupWindow && ((ListPopupWindow) popup).isShowing() ? ((ListPopupWindow) popup).getListView() : null;
    }

    /** Scrolls the first visible list down to its end, as a fling would. */
    private static boolean scroll(View view) {
        // Returns true at the first shown list-like view, even one with nothing to scroll, so
        // later lists are left alone.
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof RecyclerView || view instanceof AbsListView || view instanceof ScrollView) {
            // At most 50 steps of one view height each; an AbsListView moves through scrollListBy,
            // others through scrollBy.
            for (int i = 0; i < 50 && view.canScrollVertically(1); i++) {
                if (view instanceof AbsListView) {
                    ((AbsListView) view).scrollListBy(view.getHeight());
                } else {
                    view.scrollBy(0, view.getHeight());
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (scroll(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Types into the focused text field (or the only visible one) and presses its action key. */
    private void type(String text) {
        // A shown dialog's fields are tried first; if it has none, the activity's are.
        Dialog dialog = dialog(); // a dialog's field takes the keys while the dialog is shown
        android.view.Window window = dialog != null ? dialog.getWindow() : current.getWindow();
        List<EditText> fields = new ArrayList<>();
        shown(window.getDecorView(), EditText.class, fields);
        if (fields.isEmpty()) { // a dialog without one leaves them to the screen under it
            window = current.getWindow();
            shown(window.getDecorView(), EditText.class, fields);
        }
        View focus = window.getCurrentFocus();
        // The focused field wins; without focus, a field is chosen only when exactly one is shown.
        EditText field = focus instanceof EditText ? (EditText) focus : fields.size() == 1 ? fields.get(0) : null;
        if (field == null) {
            throw new AssertionError("No focused text field on " + current.getClass().getSimpleName());
        }
        System.out.println("-- type \"" + text + "\"");
        field.setText(text);
        // The action bits of the field's IME options; a field set to search gets
        // IME_ACTION_SEARCH, and one with no action gets DONE, so its listener always receives a
        // real action.
        int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
    }

    /** The shown views of the type in the tree, in drawing order (the topmost last). */
    private static <T extends View> void shown(View view, Class<T> type, List<T> out) {
        // Once a view matches, its children aren't searched, so a match nested inside another
        // match is never collected.
        if (view.isShown() && type.isInstance(view)) {
            out.add(type.cast(view));
        } else if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /** A touch down and up on the middle of the view. */
    private static void touch(View view) {
        // Both events carry the same time and fall on the view's centre in its own coordinates.
        long now = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The dialog showing over the current activity, if any. */
    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.content.Context owner = dialog == null ? null : dialog.getContext();
        // The dialog's context is unwrapped down to an Activity, so a dialog left from an earlier
        // screen doesn't count as over the current one.
        while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
            owner = ((android.content.ContextWrapper) owner).getBaseContext();
        }
        return dialog != null && dialog.isShowing() && owner == current ? dialog : null;
    }

    private void print() throws Exception {
        // Every screen prints the activity's class and texts and saves a screenshot; a dialog and
        // an open drop-down follow as screens of their own.
        System.out.println("== " + current.getClass().getName() + (current.isFinishing() ? " (finishing)" : ""));
        screen(current.getWindow().getDecorView(), current.getClass().getSimpleName());
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("== dialog " + dialog.getClass().getSimpleName() + " over it");
            screen(dialog.getWindow().getDecorView(), current.getClass().getSimpleName() + "-dialog");
        }
        View popup = popup();
        if (popup != null) {
            System.out.println("== drop-down list over it");
            screen(popup, current.getClass().getSimpleName() + "-popup");
        }
    }

    private void screen(View root, String name) throws Exception {
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        for (String text : texts) {
            System.out.println("   " + text);
        }
        // At least one pixel each way, so createBitmap gets valid dimensions even for a view not
        // yet laid out.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Files are named by the run-wide counter, for example 03-MainActivity-dialog.png.
        File png = new File(dir, String.format("%02d-%s.png", ++screens, name));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + png.getPath());
    }

    private static void texts(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            out.add("[web page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
            // A web page prints its URL, the text of its content element as PageScripts holds it,
            // and the names of its actions; a page that fails to load prints its error instead.
            String content = ((PageScripts) org.robolectric.shadow.api.Shadow.extract(view)).text("content");
            if (content != null && !content.isEmpty()) {
                out.add("   " + content);
            }
            try {
                for (String action : AppTestSupport.pageActions((WebView) view).keySet()) {
                    out.add("   " + action);
                }
            } catch (java.io.IOException e) {
                out.add("   (page not loaded: " + e + ")");
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof EditText && ((EditText) view).getHint() != null) {
            out.add("[" + ((EditText) view).getHint() + "]");
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            out.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Taps the view: the nearest view holding it that takes clicks gets it, or else the list row holding it, as the list's item. */
    private static void click(View target) {
        // A view partly off screen (in a toolbar wider than it) is swiped into view first.
        android.graphics.Rect shown = new android.graphics.Rect();
        // A view not shown or clipped (60 of its 100 pixels shown, say) is asked onto the screen
        // at once, and the looper runs the scroll.
        if (!target.getGlobalVisibleRect(shown) || shown.width() < target.getWidth()) {
            target.requestRectangleOnScreen(new android.graphics.Rect(0, 0, target.getWidth(), target.getHeight()), true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Climbs to the nearest clickable ancestor, but stops at a list's row, since a row takes
        // its taps through the list.
        while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
            target = (View) target.getParent();
        }
        if (!target.isClickable() && target.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            // An unclickable row is clicked as the list's item, with its position and item id, as
            // a finger tap on it would be.
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else {
            target.performClick();
        }
    }

    /** Scrolls the visible list that has an entry showing the text until it shows, as a finger would; the entry's view. */
    private static View scrollTo(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof android.widget.ListView) {
            android.widget.ListView list = (android.widget.ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                // Builds each row from the adapter with no recycled view, so rows not laid out yet
                // can be checked; the matching one is selected and laid out, then found among the
                // list's children.
                if (hasText(list.getAdapter().getView(i, null, list), text)) {
                    list.setSelection(i);
                    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                    shadowOf(Looper.getMainLooper()).idle();
                    return find(list, text);
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = scrollTo(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Matches the full text of a TextView anywhere in the tree; content descriptions and hints are
    // not checked here.
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The WebView on screen drawn last (the topmost). */
    private static WebView shownWebView(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // A WebView counts only if its left edge lies within the window's width, so pages slid off
        // to the side are passed over.
        WebView found = view.isShown() && view instanceof WebView && at[0] >= 0 && at[0] < view.getRootView().getWidth()
                ? (WebView) view : null;
        if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView inner = shownWebView(((ViewGroup) view).getChildAt(i));
                // A later match replaces an earlier one, so the last in drawing order, the
                // topmost, is returned.
                found = inner != null ? inner : found;
            }
        }
        return found;
    }

    /** The shown lists that scroll sideways, in drawing order. */
    private static void pagers(View view, List<RecyclerView> out) {
        // A list already at its right end can't scroll on and so isn't collected.
        if (view.isShown() && view instanceof RecyclerView && view.canScrollHorizontally(1)) {
            out.add((RecyclerView) view);
        } else if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pagers(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static WebView webView(View view) {
        // The first WebView in depth-first order, hidden or shown.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view showing the text; "Row text>Text": the one nearest to the view showing the row text. */
    private static View findTap(View root, String tap) {
        // For "Chapter 2>Download", "Chapter 2" is found first, then "Download" is searched in it
        // and in each ancestor outward, so the match sharing the nearest ancestor wins.
        int split = tap.indexOf('>');
        if (split < 0) {
            return find(root, tap);
        }
        for (View around = find(root, tap.substring(0, split)); around != null;
                around = around.getParent() instanceof View ? (View) around.getParent() : null) {
            View found = find(around, tap.substring(split + 1));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        // An exact match on text, content description or hint; hidden subtrees are skipped and the
        // first match in child order is returned.
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText()))
                || (view.getContentDescription() != null && text.contentEquals(view.getContentDescription()))
                || (view instanceof EditText && ((EditText) view).getHint() != null && text.contentEquals(((EditText) view).getHint()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

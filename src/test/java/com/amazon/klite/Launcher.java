package com.amazon.klite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.server.StubServer;

/**
 * The app's start: starts the local stand-in server, launches the manifest's MAIN/LAUNCHER activity in
 * Robolectric, follows each activity the app starts, prints each screen (activity and visible texts) and
 * saves a screenshot in target/screens. Arguments are taps by visible text, done in order.
 * Run with `mvn -q test-compile exec:exec -Dtaps="Text one,Text two"`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.QueueingJobScheduler.class)
public class Launcher {
    /** Robolectric's job scheduler, keeping the work that JobIntentService enqueues so it can be run. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class QueueingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<JobWorkItem> WORK = Collections.synchronizedList(new ArrayList<>());
        static final List<JobInfo> JOBS = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            JOBS.add(job);
            WORK.add(work);
            return super.enqueue(job, work);
        }
    }

    /** The background thread the enqueued work runs on, one item after another as the platform does. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private static final List<String> TAPS = new ArrayList<>();

    public static void main(String[] args) {
        // Robolectric loads this class again in its own class loader: the taps go over as a property.
        System.setProperty("launcher.taps", String.join(",", args));
        System.setProperty("launcher.link", System.getProperty("link", ""));
        Result result = new JUnitCore().run(Launcher.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Activity current;
    private ActivityController<? extends Activity> controller;
    /** The screens under the current one, each with the intent it started and whether it waits for a result. */
    private final java.util.Deque<Object[]> callers = new java.util.ArrayDeque<>();
    private int screens;

    @Test
    public void walk() throws Exception {
        for (String tap : System.getProperty("launcher.taps", "").split(",")) {
            if (!tap.trim().isEmpty() && !tap.startsWith("${")) {
                TAPS.add(tap.trim());
            }
        }
        StubServer server = StubServer.start(new File("stubs/data"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            String link = System.getProperty("launcher.link", "");
            if (!link.isEmpty() && !link.startsWith("${")) {
                launch.setData(android.net.Uri.parse(link));
            }
            start(launch);
            for (String tap : TAPS) {
                if (tap.equals("BACK")) { // the system Back button
                    System.out.println("-- back");
                    current.onBackPressed();
                    settle();
                    continue;
                }
                Dialog dialog = dialog();
                View target = dialog != null ? find(dialog.getWindow().getDecorView(), tap) : null;
                if (target == null) {
                    target = find(current.getWindow().getDecorView(), tap);
                }
                if (target == null) {
                    throw new AssertionError("No visible view shows \"" + tap + "\" on " + current.getClass().getSimpleName());
                }
                // A touch on a label reaches the first clickable view that holds it, or the list row it is in.
                while (!target.isClickable() && target.getParent() instanceof View
                        && !(target.getParent() instanceof android.widget.AdapterView)) {
                    target = (View) target.getParent();
                }
                System.out.println("-- tap \"" + tap + "\"");
                if (target.getParent() instanceof android.widget.AdapterView && !target.isClickable()) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) target.getParent();
                    int position = list.getPositionForView(target);
                    list.performItemClick(target, position, list.getItemIdAtPosition(position));
                } else {
                    target.performClick();
                }
                settle();
            }
        } finally {
            server.stop();
        }
    }

    private void start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(cls, intent);
        current = controller.setup().get();
        settle();
    }

    /** Runs the main looper (and its delayed work) until the app is idle, following started activities. */
    private void settle() throws Exception {
        for (int quiet = 0; quiet < 60; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runEnqueuedWork();
            Thread.sleep(20);
            current = controller.get(); // the same screen, or its new instance once recreated
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                print();
                callers.push(new Object[] {controller, next, shadowOf(current).getNextStartedActivityForResult() != null});
                start(next);
                return;
            }
            if (current.isFinishing() && !callers.isEmpty() && !((ActivityController<?>) callers.peek()[0]).get().isFinishing()) {
                // A finished screen returns to the one that started it, with its result if one was asked for.
                print();
                Object[] caller = callers.pop();
                int code = shadowOf(current).getResultCode();
                Intent data = shadowOf(current).getResultIntent();
                controller.pause().stop().destroy();
                controller = (ActivityController<? extends Activity>) caller[0];
                if ((Boolean) caller[2]) {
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

    /** Starts each enqueued job's service and hands it its work on the background thread. */
    private void runEnqueuedWork() throws Exception {
        while (!QueueingJobScheduler.WORK.isEmpty()) {
            JobInfo job = QueueingJobScheduler.JOBS.remove(0);
            Intent work = QueueingJobScheduler.WORK.remove(0).getIntent();
            Class<? extends Service> cls = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(cls).create().get();
            Method handle = cls.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            worker.submit(() -> handle.invoke(service, work));
        }
    }

    /** The latest dialog showing over the current activity, if any. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.content.Context context = shown.get(i).getContext();
            while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
                context = ((android.content.ContextWrapper) context).getBaseContext();
            }
            if (shown.get(i).isShowing() && context == current) {
                return shown.get(i);
            }
        }
        return null;
    }

    private void print() throws Exception {
        System.out.println("== " + current.getClass().getName() + (current.isFinishing() ? " (finishing)" : ""));
        screen(current.getWindow().getDecorView(), current.getClass().getSimpleName());
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("== dialog " + dialog.getClass().getSimpleName() + " over it");
            screen(dialog.getWindow().getDecorView(), current.getClass().getSimpleName() + "-dialog");
        }
    }

    private void screen(View root, String name) throws Exception {
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        for (String text : texts) {
            System.out.println("   " + text);
        }
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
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
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            out.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText()))
                || (view.getContentDescription() != null && text.contentEquals(view.getContentDescription()))) {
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

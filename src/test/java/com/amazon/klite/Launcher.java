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
 * Run with `mvn -q test-compile exec:exec -Dtaps="Text one,Text two"`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = JobWork.class)
public class Launcher {
    private static final List<String> TAPS = new ArrayList<>();

    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader, with its own statics: the taps go by a property.
        System.setProperty("launcher.taps", String.join(",", args));
        Result result = new JUnitCore().run(Launcher.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Activity current;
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
            start(launch);
            for (String tap : TAPS) {
                Dialog dialog = dialog();
                View target = dialog != null ? find(dialog.getWindow().getDecorView(), tap) : null;
                if (target == null) {
                    target = find(current.getWindow().getDecorView(), tap);
                }
                if (target == null) {
                    throw new AssertionError("No visible view shows \"" + tap + "\" on " + current.getClass().getSimpleName());
                }
                System.out.println("-- tap \"" + tap + "\"");
                // A touch lands on the nearest clickable view holding the text.
                while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                target.performClick();
                settle();
            }
        } finally {
            server.stop();
        }
    }

    private void start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        current = controller.setup().get();
        settle();
    }

    /** Runs the main looper (and its delayed work) until the app is idle, following started activities. */
    private void settle() throws Exception {
        for (int quiet = 0; quiet < 20; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            if (JobWork.runAll(Duration.ofSeconds(60)) > 0) {
                quiet = 0;
            }
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                print();
                start(next);
                return;
            }
            quiet++;
        }
        print();
    }

    /** The dialog showing over the current activity, if any. */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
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

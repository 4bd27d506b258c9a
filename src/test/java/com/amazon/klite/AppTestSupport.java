package com.amazon.klite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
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
}

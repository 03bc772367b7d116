package com.syrino.wss;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syrino.wss.ui.main.BackgroundThread;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** The phone's side of the tests and of the Launcher: storage, permissions, and the app's worker threads. */
public final class Host {
    /**
     * Shared by all tests in the run. close() destroys its activities and empties it.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();
    private static final List<Throwable> crashes = new ArrayList<>();

    static {
        // On the phone an exception that escapes a worker thread ends the app; here settle fails.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // Worker threads add here while the test thread reads, so both lock the list.
                synchronized (crashes) {
                    crashes.add(e);
                }
            }
        });
    }

    private Host() {
    }

    /** Points Environment.getExternalStorageDirectory() at root and grants the storage permissions. */
    public static void storage(File root) {
        // Call before Host.file, which resolves paths against this directory.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Writes a file of a few bytes under the storage folder, making its folders. */
    public static File file(String path) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is the path itself, so a copy can be checked against its source.
            out.write(path.getBytes());
        }
        return file;
    }

    /** Starts an activity as the phone does and lets its loading finish. */
    public static <T extends FragmentActivity> ActivityController<T> start(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Kept so close() can destroy it.
        started.add(controller);
        settle(controller.get());
        return controller;
    }

    /** Ends what the test started: activities left alive would take a later test's night mode. */
    public static void close() {
        for (ActivityController<?> controller : started) {
            // A test may already have destroyed it, and this avoids destroying it twice.
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
        started.clear();
    }

    /** Lets the work of the activity's and its fragments' worker threads finish and reach the UI. */
    public static void settle(FragmentActivity activity) throws Exception {
        // A result posted to the main thread may hand new work to a worker. Three rounds follow
        // such a chain three hand-offs deep.
        for (int round = 0; round < 3; round++) {
            idle();
            drain(workers(activity));
            // Listed again each round, since a recreate or a newly shown tab may add fragments.
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                drain(workers(fragment));
            }
        }
        // Delivers what the last drain's tasks posted to the main thread.
        idle();
        checkNoCrash();
    }

    /** Fails if a worker thread of the app has crashed since the last check. */
    public static void checkNoCrash() {
        synchronized (crashes) {
            if (!crashes.isEmpty()) {
                Throwable crash = crashes.get(0);
                // Only the first crash is reported. The rest are dropped so the next check starts
                // clean.
                crashes.clear();
                throw new AssertionError("the app crashed on a worker thread", crash);
            }
        }
    }

    public static void idle() {
        // Runs the main thread's tasks, including those delayed by up to 500 ms on the fake clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Waits until each worker has run what was handed to it before this call. */
    public static void drain(List<ExecutorService> workers) throws Exception {
        for (ExecutorService worker : workers) {
            // Each worker has one thread taking tasks in order, so this empty task ends only after
            // all earlier ones.
            worker.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
        }
    }

    /** The worker threads (BackgroundThread fields) of an activity or fragment. */
    public static List<ExecutorService> workers(Object owner) throws Exception {
        List<ExecutorService> workers = new ArrayList<>();
        // Finds only fields declared on the owner's own class, not inherited ones.
        for (Field field : owner.getClass().getDeclaredFields()) {
            if (field.getType() == BackgroundThread.class) {
                field.setAccessible(true);
                workers.add(((BackgroundThread) field.get(owner)).executorService);
            }
        }
        return workers;
    }
}

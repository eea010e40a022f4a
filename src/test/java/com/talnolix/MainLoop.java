package com.talnolix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * The reader's answers reach the service through the main looper, as in an app: blocking calls
 * run on a worker while the test's main thread delivers them.
 */
public final class MainLoop {

    private MainLoop() {
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // A wait fails after twenty seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the answers posted to the main looper. A blocking call gets its answer only
            // this way.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Waits until the service's own threads (detection, unplug, the stop of an inventory) have
     * ended, so that none of them plays into the next test's link.
     */
    public static void awaitServiceThreads() throws InterruptedException {
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof DetectThread || t instanceof WaitThread || t instanceof StopReadThread));
    }

    public static <T> T call(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        await(task::isDone);
        // The call's exception comes back wrapped in an ExecutionException.
        return task.get();
    }
}

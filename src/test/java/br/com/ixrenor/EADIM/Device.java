package br.com.ixrenor.EADIM;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.vimeo.networking.VimeoClient;

import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import stub.server.StubServer;

import java.security.Security;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The device's part for the tests and the start command: launches the app as the launcher does,
 * runs the main looper, starts the activities that the app asks for and hands their results back.
 */
public final class Device {

    private Device() {
    }

    /**
     * Launches MainActivity from the launcher intent and lets it settle. Before that it does the
     * host's part: the stand-in server runs with its seed state, FirebaseApp is initialized as the
     * device's FirebaseInitProvider would, and BouncyCastle's BKS is gone so that the Vimeo client
     * uses plain TLS to the stand-in instead of pinning Vimeo's certificate.
     */
    public static MainActivity launch() {
        // Must come before the reset and the new activity, so callbacks of an earlier test's calls
        // never run against this app.
        dropEarlierCalls();
        StubServer.start();
        // The reset restores the seed state, so a test edits server state after launch, never
        // before.
        StubServer.reset();
        Security.removeProvider("BC");
        // FirebaseApp keeps one default app per process and a second initializeApp throws, so it
        // is created only when none exists.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("br.com.ixrenor.EADIM", MainActivity.class.getName());
        // setup() runs create, start and resume; idle() then runs what those posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        return main;
    }

    /** Runs the main looper, including delayed tasks and animations, for a short while. */
    public static void idle() {
        // This is looper time, not wall time: tasks delayed beyond 500 ms stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper until the condition holds; the app's network calls finish off it. */
    public static void idleUntil(BooleanSupplier condition) {
        // A 20-second wall-clock limit turns a condition that never holds into a failure instead
        // of a hang.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            // Looper time moves 100 ms per round so posted results run; the short sleep gives
            // background threads time to post them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits, as a user would, until the app's network calls have ended and their results have run. */
    public static void settle() {
        // Both are needed: a call that has ended may still have its result waiting on the looper.
        idleUntil(() -> !callsRunning() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static boolean callsRunning() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A queued task counts as running, since it has not started yet.
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || vimeoCallsRunning();
    }

    /** The Vimeo client's calls (thumbnails, video links) run on its OkHttp client's own threads. */
    private static boolean vimeoCallsRunning() {
        try {
            // The cast relies on Retrofit's call factory being an OkHttpClient.
            return ((OkHttpClient) VimeoClient.getInstance().getRetrofit().callFactory()).dispatcher().runningCallsCount() > 0;
        } catch (AssertionError notInitialized) {
            return false;
        }
    }

    /**
     * Holds the app's next calls in AsyncTask's queue, as a slow network would, until the returned
     * latch is counted down.
     */
    public static CountDownLatch holdCalls() {
        CountDownLatch network = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so every task sent to it waits behind this one.
        // Until the latch is counted down, callsRunning stays true: settle fails at its limit and
        // the next launch waits up to 30 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                network.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return network;
    }

    /** Starts the activity that `from` asked for, as the device would, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        ShadowActivity shadow = shadowOf(from);
        Intent intent = shadow.peekNextStartedActivity();
        assertNotNull("no activity was started", intent);
        // Peeked first so the assert can report a null intent; taking it off lets the next
        // startNext see the following one.
        shadow.getNextStartedActivity();
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + " instead of " + type.getName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /** Hands a finished activity's result back to the activity that started it for a result. */
    public static void returnResult(Activity finished, Activity to) {
        ShadowActivity shadow = shadowOf(finished);
        // The finished activity's own intent is the request that receiveResult matches against the
        // activities started for a result.
        shadowOf(to).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /**
     * Lets the app's network calls still running from an earlier test in this JVM end, and drops
     * their results from the main looper: they belong to an app that is gone, and would otherwise
     * run against this test's app (e.g. an old CursoFragment asking for a home page not built yet).
     */
    static void dropEarlierCalls() {
        // After 30 seconds it goes on anyway; the looper queue is still cleared below.
        long end = System.currentTimeMillis() + 30000;
        while (callsRunning() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
    }
}

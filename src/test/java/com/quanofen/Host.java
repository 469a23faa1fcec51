package com.quanofen;

import android.os.Looper;

import com.quanofen.stubs.ApiServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The host's part shared by the tests: the server stand-in, and time for answers that come from other threads. */
public final class Host {

    /** Starts the server stand-in once for the whole run and points the app at it; returns its base URL. */
    public static synchronized String server() throws Exception {
        if (System.getProperty("quanofen.api.url") == null)
            System.setProperty("quanofen.api.url", ApiServer.start(0).baseUrl());
        return System.getProperty("quanofen.api.url");
    }

    /** Runs the main looper, in steps of app time and real time, until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean())
            throw new AssertionError("the app did not get there in time");
    }
}

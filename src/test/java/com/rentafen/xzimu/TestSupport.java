package com.rentafen.xzimu;

import static org.junit.Assert.fail;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.audio.ApiClient;
import app.audio.LoginManager;
import app.audio.LoginResponseHandler;
import app.audio.PrefsStore;
import backend.StubBackend;

/** Shared by the tests: the stub backend as the app's setting, and the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts a fresh backend, points the app at it and forgets the session of an earlier test. */
    public static StubBackend startBackend() throws Exception {
        StubBackend backend = StubBackend.start(0);
        System.setProperty("xzimu.api.base", backend.baseUrl());
        LoginManager.instance = null;
        new PrefsStore(RuntimeEnvironment.getApplication());
        return backend;
    }

    /** Runs the main looper (and its clock, 100 ms a step) until the condition holds, for 10 s at most. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not reached in 10 s");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until no call of the app's is on its way and its replies have run: none can overwrite what comes next. */
    public static void settle() {
        idleUntil(() -> ApiClient.client.dispatcher().runningCallsCount() == 0);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs the device in as a new anonymous user, through the app's own registration call. */
    public static LoginManager login() {
        LoginManager loginManager = LoginManager.getInstance();
        ApiClient.postRequest(RuntimeEnvironment.getApplication(), "/user/randomRegister", null, new LoginResponseHandler(loginManager));
        idleUntil(loginManager::isLoggedIn);
        return loginManager;
    }
}

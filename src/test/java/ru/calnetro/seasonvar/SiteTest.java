package ru.calnetro.seasonvar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.SiteServer;

/**
 * Points the app at the site replacement from stubs/, started anew for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
    SiteServer site;
    Application app;

    @Before
    public void startSite() throws IOException {
        site = new SiteServer(0);
        System.setProperty("site.url", "http://127.0.0.1:" + site.port() + "/");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /** Runs the main looper while AsyncTasks work on their own threads, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    String mark(String seasonId) {
        return site.marks.containsKey("anna") ? site.marks.get("anna").get(seasonId) : null;
    }

    void signIn() throws IOException {
        new Session(app).setCookies(new SeasonVar(app).login("anna", "secret"));
    }
}

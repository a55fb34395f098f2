package com.belsalin.hbydt;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.belsalin.hbydt.application.YdtApplication;
import com.belsalin.hbydt.manager.account.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Shared steps of the screen tests: a fresh cloud store and a fresh Account for each test. */
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freshState() throws Exception {
        System.setProperty("ydt.store.dir", tmp.newFolder("cloud").getPath());
        Field f = Account.class.getDeclaredField("smInstance");
        f.setAccessible(true);
        f.set(null, null);
        // the application was made before this step: it takes the fresh Account too
        Field app = YdtApplication.class.getDeclaredField("mAccount");
        app.setAccessible(true);
        app.set(RuntimeEnvironment.getApplication(), Account.getInstance());
    }

    @After
    public void clearStore() {
        System.clearProperty("ydt.store.dir");
    }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = Shadows.shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Starts the screen an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        return c.get();
    }
}

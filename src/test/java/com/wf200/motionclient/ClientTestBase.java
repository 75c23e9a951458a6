/*
 * Shared setup for the client's Robolectric tests. open() builds and resumes MainActivity, and
 * startServer launches MotionServer as a separate JVM, then waits for it to report readiness.
 * waitFor drives the paused main looper, so messages from the app's worker threads are handled
 * while a test polls. tearDown exits the activity and stops any server, so the next test starts
 * with the port free.
 */
package com.wf200.motionclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Opens MainActivity as the launcher does, runs stubs/MotionServer.java, and cleans both up. */
@RunWith(RobolectricTestRunner.class)
public abstract class ClientTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Process server;

    MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    void startServer(String... args) throws Exception {
        File log = new File("target/motion-server.log");
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "stubs/MotionServer.java", "admin", "123456"));
        command.addAll(Arrays.asList(args));
        command.add("src/test/resources/red.h263");
        command.add("src/test/resources/blue.h263");
        // Redirecting to the file discards what an earlier server wrote, so a stale "listening"
        // line cannot end the wait below; 20 s allows for compiling the source.
        server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        waitFor(() -> log.exists() && read(log).contains("listening"), 20000);
    }

    void stopServer() throws Exception {
        server.destroy();
        // Waiting for the process to end releases its port before a following startServer binds it
        // again.
        server.waitFor();
        server = null;
    }

    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    /** Lets the main looper run the other threads' messages until cond holds. */
    static void waitFor(BooleanSupplier cond, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Work that the app's threads post to the main looper runs only when the test idles
            // it. With millis 10000 and 50 ms sleeps, this polls about 200 times before failing.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    String message() {
        return ((TextView) activity.findViewById(R.id.idc_msgbox)).getText().toString();
    }

    String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    Button button(int id) {
        return (Button) activity.findViewById(id);
    }

    void waitForMessage(int ids) throws Exception {
        String text = activity.getString(ids);
        waitFor(() -> message().equals(text), 10000);
    }

    void typeLogin(String account, String password) {
        ((EditText) activity.findViewById(R.id.txtAccounts)).setText(account);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        button(R.id.btnLogin).performClick();
    }

    void login() throws Exception {
        open();
        typeLogin("admin", "123456");
        waitFor(() -> activity.findViewById(R.id.LyLogin).getVisibility() == View.INVISIBLE, 10000);
    }

    @After
    public void tearDown() throws Exception {
        if (activity != null && !activity.m_bExit) activity.OnExit();
        if (server != null) stopServer();
    }
}

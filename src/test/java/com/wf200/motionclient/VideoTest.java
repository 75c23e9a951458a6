/*
 * Video tests: after login, Capture asks the server for video, and frames from the red and blue
 * lens files are decoded into m_Preview.m_BmpVideo. shows() samples that bitmap to tell which lens
 * is on screen. The other tests cover the lens change, Stop, a camera password taken from the
 * settings, and the render thread of a recreated surface. They also cover the camera's notices,
 * which each test waits for in the message box.
 */
package com.wf200.motionclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class VideoTest extends ClientTestBase {
    static final int RED = Color.rgb(255, 0, 0);
    static final int BLUE = Color.rgb(0, 0, 255);

    /** Decoded colours come close to the source colours, not equal. */
    boolean shows(int color) {
        Bitmap bmp = activity.m_Preview.m_BmpVideo;
        if (bmp == null) return false;
        // 88,72 is the centre of the 176 by 144 frame checked in startShowsTheFirstLens.
        int pixel = bmp.getPixel(88, 72);
        // Each channel must be within 40: a decoded (230, 12, 20) against red (255, 0, 0) differs
        // by 25, 12 and 20, so it counts as red.
        return Math.abs(Color.red(pixel) - Color.red(color)) < 40
                && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }

    void start() throws Exception {
        button(R.id.btnCapture).performClick();
        waitFor(() -> shows(RED), 10000);
    }

    @Test
    public void startShowsTheFirstLens() throws Exception {
        startServer();
        login();
        List<String> shown = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.idc_msgbox)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        start();
        waitForMessage(R.string.IDS_STRING218);
        assertEquals("正在请求视频,第1次...", shown.get(0));
        assertTrue(shown.contains(activity.getString(R.string.IDS_STRING215)));
        assertTrue(shown.indexOf(activity.getString(R.string.IDS_STRING237)) > shown.indexOf(activity.getString(R.string.IDS_STRING215)));
        assertFalse(button(R.id.btnCapture).isEnabled());
        assertTrue(button(R.id.btnStop).isEnabled());
        Spinner lens = (Spinner) activity.findViewById(R.id.idc_selectlens);
        assertEquals(2, lens.getCount());
        assertEquals("镜头1", lens.getItemAtPosition(0));
        assertEquals("镜头2", lens.getItemAtPosition(1));
        assertEquals(176, activity.m_Preview.m_BmpVideo.getWidth());
        assertEquals(144, activity.m_Preview.m_BmpVideo.getHeight());
        assertTrue(activity.m_Preview.m_bRefresh);
    }

    @Test
    public void choosingTheSecondLensShowsItsFrames() throws Exception {
        startServer();
        login();
        start();
        ((Spinner) activity.findViewById(R.id.idc_selectlens)).setSelection(1);
        waitFor(() -> shows(BLUE), 10000);
        // The lens change is complete once timerChangeLens is cleared; the native side must then
        // report lens 1.
        waitFor(() -> activity.timerChangeLens == null, 5000);
        assertEquals(1, MainActivity.theApp.m_ndk.GetCurLensID());
    }

    @Test
    public void stopEndsTheVideo() throws Exception {
        startServer();
        login();
        start();
        button(R.id.btnStop).performClick();
        // The pause lets frames sent before Stop arrive before the flag is cleared.
        Thread.sleep(1000);
        waitForMessage(R.string.IDS_STRING219);
        assertTrue(button(R.id.btnCapture).isEnabled());
        assertFalse(button(R.id.btnStop).isEnabled());
        activity.m_Preview.m_bRefresh = false;
        // A second later the flag must still be false, showing that nothing set it again after
        // Stop.
        Thread.sleep(1000);
        waitForMessage(R.string.IDS_STRING219);
        assertFalse(activity.m_Preview.m_bRefresh);
    }

    @Test
    public void callsWithTheCameraPasswordInTheSettings() throws Exception {
        startServer("-camera", "222222");
        RuntimeEnvironment.getApplication().getSharedPreferences("wfMotion", Context.MODE_PRIVATE)
                .edit().putString("RemotePassword", "222222").commit();
        login();
        start();
    }

    @Test
    public void aRecreatedSurfaceKeepsOneRenderThread() throws Exception {
        open();
        SurfaceHolder holder = activity.m_Preview.getHolder();
        activity.m_Preview.surfaceCreated(holder);
        activity.m_Preview.surfaceDestroyed(holder);
        activity.m_Preview.surfaceCreated(holder);
        // Gives the threads started by surfaceCreated time to start or end before the count; more
        // than one thread inside CameraPreview.run fails the test.
        Thread.sleep(300);
        long renderers = Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack).anyMatch(frame ->
                        frame.getClassName().equals(CameraPreview.class.getName()) && frame.getMethodName().equals("run")))
                .count();
        assertEquals(1, renderers);
    }

    void restart() throws Exception {
        button(R.id.btnStop).performClick();
        button(R.id.btnCapture).performClick();
    }

    @Test
    public void cameraNotices() throws Exception {
        // A camera whose password differs from the one the app calls with.
        startServer("-camera", "999999");
        login();
        button(R.id.btnCapture).performClick();
        waitForMessage(R.string.IDS_STRING230);
        stopServer();

        // The service time runs out; Stop stays enabled.
        startServer("-time", "3");
        restart();
        waitForMessage(R.string.IDS_STRING218);
        waitForMessage(R.string.IDS_STRING1117);
        assertFalse(button(R.id.btnCapture).isEnabled());
        assertTrue(button(R.id.btnStop).isEnabled());

        // The camera goes offline while streaming.
        restart();
        waitForMessage(R.string.IDS_STRING218);
        // Ending the server process while frames flow must bring IDS_STRING222.
        stopServer();
        waitForMessage(R.string.IDS_STRING222);
    }
}

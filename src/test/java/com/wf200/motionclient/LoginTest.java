/*
 * Login tests against a running MotionServer. They cover an accepted login that switches the
 * screen to the video controls and is remembered, and a refused one that hands the form back. They
 * also cover a reply that arrives after the timeout, and screen rotation after login.
 */
package com.wf200.motionclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends ClientTestBase {
    @Test
    public void goodLoginIsRememberedAtNextOpening() throws Exception {
        startServer();
        open();
        ((CheckBox) activity.findViewById(R.id.checkBox1)).setChecked(true);
        typeLogin("admin", "123456");
        waitFor(() -> message().equals("正在连接服务器,第1次..."), 2000);
        waitForMessage(R.string.ids_loginok);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.LyLogin).getVisibility());
        assertTrue(button(R.id.btnCapture).isEnabled());
        assertTrue(button(R.id.btnSetting).isEnabled());
        assertFalse(button(R.id.btnStop).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.idc_selectlens).getVisibility());
        button(R.id.btnSetting).performClick();
        assertEquals("", message());

        // The next opening, in a new process: TheApp starts again.
        activity.OnExit();
        ((TheApp) activity.getApplication()).onCreate();
        open();
        assertEquals("admin", text(R.id.txtAccounts));
        assertEquals("123456", text(R.id.txtPassword));
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox1)).isChecked());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        startServer();
        open();
        typeLogin("admin", "654321");
        // Waiting for the disabled button first shows that the attempt began, so the re-enabled
        // form below comes from the refusal, not from the state before the click.
        waitFor(() -> !button(R.id.btnLogin).isEnabled(), 2000);
        waitForMessage(R.string.IDS_STRING227);
        assertTrue(button(R.id.btnLogin).isEnabled());
        assertTrue(activity.findViewById(R.id.txtAccounts).isEnabled());
        assertTrue(activity.findViewById(R.id.txtPassword).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LyLogin).getVisibility());
    }

    @Test
    public void lateLoginReplySendsNoNewLogin() throws Exception {
        startServer();
        open();
        typeLogin("admin", "123456");
        // The reply is checked as if it came after the 8 s timeout.
        activity.m_dwLastConnectTick -= 9000;
        waitForMessage(R.string.ids_loginok);
        Thread.sleep(500);
        // Runs whatever the app's threads posted during the sleep, so a late resend would reach
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.ids_loginok), message());
        assertEquals(0, activity.m_iTryConnectNumber);
    }

    /** Turns the device; landscape hides both bars and goes full screen. */
    void turn(String qualifier, boolean landscape) {
        RuntimeEnvironment.setQualifiers(qualifier);
        // Delivers the new qualifiers to the running activity as a rotation would.
        controller.configurationChange();
        int bars = landscape ? View.GONE : View.VISIBLE;
        assertEquals(bars, activity.findViewById(R.id.lyTitle).getVisibility());
        assertEquals(bars, activity.findViewById(R.id.lyTop).getVisibility());
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(landscape, (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(landscape ? 1 : 0, activity.m_Preview.m_iOrientation);
    }

    @Test
    public void landscapeGoesFullScreenAfterLogin() throws Exception {
        startServer();
        login();
        turn("+land", true);
        // Turning back checks that portrait restores both bars and clears the full-screen flag.
        turn("+port", false);
    }
}

/*
 * Robolectric tests of the app's first screen and of its two ways out. They check what a fresh
 * launch shows and that stored preferences fill the login form. They also check that both the Exit
 * button and two Back presses leave the activity marked exited, with its reader executor ended and
 * its UDP socket closed.
 */
package com.wf200.motionclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.CheckBox;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AppStartTest extends ClientTestBase {
    @Test
    public void opensLoginScreenWithoutSavedPassword() {
        open();
        assertTrue(activity.getApplication() instanceof TheApp);
        assertEquals("准备就绪,请输入远程服务帐号和密码后点击登录.", message());
        assertFalse(button(R.id.btnCapture).isEnabled());
        assertFalse(button(R.id.btnStop).isEnabled());
        assertFalse(button(R.id.btnSetting).isEnabled());
        assertEquals("", text(R.id.txtAccounts));
        assertEquals("", text(R.id.txtPassword));
        assertFalse(((CheckBox) activity.findViewById(R.id.checkBox1)).isChecked());
    }

    @Test
    public void opensWithSavedPassword() {
        // These are written and committed before open(), so the values are in place when the
        // activity reads them during setup. The file name and keys must be the ones MainActivity
        // reads, or the asserts below fail.
        RuntimeEnvironment.getApplication().getSharedPreferences("wfMotion", Context.MODE_PRIVATE).edit()
                .putString("Account", "admin").putString("Passowrd", "123456")
                .putBoolean("SavePassword", true).commit();
        open();
        assertEquals("admin", text(R.id.txtAccounts));
        assertEquals("123456", text(R.id.txtPassword));
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox1)).isChecked());
    }

    void assertExited(ExecutorService reader) throws Exception {
        assertTrue(activity.m_bExit);
        assertNull(((TheApp) activity.getApplication()).m_readThread);
        // Fails unless the reader executor has finished within 2 s of the exit.
        assertTrue(reader.awaitTermination(2, TimeUnit.SECONDS));
        // The socket is closed: its port can be bound again.
        Field port = MainActivity.class.getDeclaredField("m_iPort");
        port.setAccessible(true);
        // Binding the same port throws if the client's socket is still open; closing it at once
        // frees the port for later tests.
        new DatagramSocket((int) port.get(activity)).close();
    }

    @Test
    public void exitButtonEndsTheReader() throws Exception {
        open();
        // Kept before the click so the check waits on the executor that was running.
        ExecutorService reader = activity.transThread;
        button(R.id.btnExit).performClick();
        assertExited(reader);
    }

    @Test
    public void backTwiceExits() throws Exception {
        open();
        ExecutorService reader = activity.transThread;
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.m_bExit);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertExited(reader);
    }
}

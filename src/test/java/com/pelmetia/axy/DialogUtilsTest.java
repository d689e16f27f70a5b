/*
 * Robolectric tests for DialogUtils: formatting of the "|"-separated description, the update
 * dialog's cancel and download buttons, and the progress dialog's back key. Each test installs a
 * SecurityManager so that System.exit is recorded and thrown as a SecurityException, and the test
 * JVM keeps running. Download tests serve bytes from a local HttpServer and then check the saved
 * file, the progress dialog, toasts and the install intent. Waits poll and idle the main looper so
 * work posted back from the download gets to run.
 */
package com.pelmetia.axy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {
    /**
     * A single back key press, sent straight to dialogs to trigger their key handling.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    /** System.exit 只记下并抛出，测试进程不退出 */
    private final CountDownLatch exited = new CountDownLatch(1);
    private Activity activity;
    private HttpServer server;

    @Before
    public void setUp() {
        // The empty checkPermission allows every other permission, so only exit calls are
        // intercepted; the thrown exception is what assertThrows catches in the forced cases.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exited.countDown();
                throw new SecurityException("exit " + status);
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The manager is removed and the server stopped after each test, so the exit hook and the
        // bound port do not leak into the next test.
        System.setSecurityManager(null);
        if (server != null) {
            server.stop(0);
        }
    }

    /** 本机起一个服务器，返回下载地址 */
    private String serve(final byte[] apk) throws Exception {
        // Port 0 lets the OS pick a free port, which is read back for the returned address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The declared length equals the payload size, which is the value the progress dialog
            // later uses as its maximum.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        // The context "/" matches every path, so the file name in the address is never checked.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/updata.apk";
    }

    private static void waitClosed(Dialog dialog) throws InterruptedException {
        // Polls at most 1000 times with 10 ms sleeps, about 10 seconds, and idles the main looper
        // on each pass so callbacks posted from the download can close the dialog.
        for (int i = 0; i < 1000 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
    }

    private static File apkFile() {
        return new File(Environment.getExternalStorageDirectory(), "axy_update/updata.apk");
    }

    @Test
    public void formatDesPutsEachPartOnItsOwnLine() {
        // Each part is followed by a newline, the last one included.
        assertEquals("修复问题\n优化体验\n", DialogUtils.formatDes("修复问题|优化体验"));
    }

    @Test
    public void versionUpdataShowsDescriptionCancelClosesForcedEndsApp() {
        Dialog dlg = DialogUtils.versionUpdata(activity, new Updata(0, "一|二", "http://127.0.0.1/"));
        assertTrue(dlg.isShowing());
        // The dialog cannot be dismissed by back or outside touch, only through its buttons.
        assertFalse(shadowOf(dlg).isCancelable());
        assertEquals("一\n二\n", ((TextView) dlg.findViewById(R.id.dlgTV)).getText().toString());
        dlg.findViewById(R.id.cancelBtn).performClick();
        assertFalse(dlg.isShowing());

        Dialog forced = DialogUtils.versionUpdata(activity, new Updata(1, "一", "http://127.0.0.1/"));
        Button cancel = forced.findViewById(R.id.cancelBtn);
        assertEquals("退出程序", cancel.getText().toString());
        // For a forced update the cancel button calls System.exit, which surfaces here as the
        // SecurityException, and the dialog is already closed by then.
        assertThrows(SecurityException.class, cancel::performClick);
        assertFalse(forced.isShowing());
    }

    @Test
    public void upDateBtnDownloadsAndStartsInstall() throws Exception {
        // 300 KB of random bytes, large enough to be treated as a real package, unlike the 1 KB
        // case below.
        byte[] apk = new byte[300 * 1024];
        new Random().nextBytes(apk);
        Dialog dlg = DialogUtils.versionUpdata(activity, new Updata(0, "新版", serve(apk)));
        dlg.findViewById(R.id.upDateBtn).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The exit call marks the end of the download and install step; idling afterwards runs
        // whatever the background work posted to the main thread.
        assertTrue(exited.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));
        assertEquals(apk.length, progress.getMax());
        assertFalse(progress.isShowing());
        assertFalse(dlg.isShowing());
        Intent it = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("application/vnd.android.package-archive", it.getType());
        // The apk is shared through the app's FileProvider, and reading that URI back must return
        // the exact downloaded bytes.
        assertEquals("com.pelmetia.axy.fileprovider", it.getData().getAuthority());
        byte[] shared = new byte[apk.length];
        new DataInputStream(activity.getContentResolver().openInputStream(it.getData())).readFully(shared);
        assertArrayEquals(apk, shared);
    }

    @Test
    public void smallPackageSavesNothingThenAsksToRetry() throws Exception {
        DialogUtils.ok = true;
        // A 1 KB package is too small to keep, so nothing is saved under axy_update.
        Dialog dlg = DialogUtils.versionUpdata(activity, new Updata(0, "新版", serve(new byte[1024])));
        Button upDate = dlg.findViewById(R.id.upDateBtn);
        upDate.performClick();
        waitClosed(ShadowDialog.getLatestDialog());
        assertFalse(apkFile().exists());

        // The second click only shows the retry toast and relabels the button, which shows the
        // earlier small download was remembered.
        upDate.performClick();
        assertEquals("服务器正在努力生成包中,请稍后重试!", ShadowToast.getTextOfLatestToast());
        assertEquals("稍后重试", upDate.getText().toString());
        waitClosed(ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadErrorClosesProgressAndSaysSo() throws Exception {
        // axy_update 被同名文件占着，apk 写不进去
        assertTrue(new File(Environment.getExternalStorageDirectory(), "axy_update").createNewFile());
        // The payload is full size, so the failure comes only from the blocked directory.
        Dialog dlg = DialogUtils.versionUpdata(activity, new Updata(0, "新版", serve(new byte[300 * 1024])));
        dlg.findViewById(R.id.upDateBtn).performClick();
        waitClosed(ShadowDialog.getLatestDialog());
        assertEquals("下载失败,请稍后重试!", ShadowToast.getTextOfLatestToast());
        // The update dialog stays open after a failed download, so the user can try again.
        assertTrue(dlg.isShowing());
    }

    @Test
    public void progressBackClosesAndForcedEndsApp() {
        // Back on a non-forced progress dialog just closes it, while the forced one calls
        // System.exit as well.
        Dialog optional = DialogUtils.update(activity, false);
        optional.show();
        optional.dispatchKeyEvent(BACK);
        assertFalse(optional.isShowing());

        Dialog forced = DialogUtils.update(activity, true);
        forced.show();
        assertThrows(SecurityException.class, () -> forced.dispatchKeyEvent(BACK));
        assertFalse(forced.isShowing());
    }
}

/*
 * Checks the crash handler that RootActivity.registerException installs. An uncaught exception on
 * a worker thread must post a bug report with a PNG screenshot to a local ChatServer, remove the
 * screenshot from the crash folder in external storage, and show an ERROR dialog. A failed upload
 * must still remove the screenshot and show the dialog, plus a toast.
 */
package com.GallaVo.WoogiChat.Crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import com.GallaVo.WoogiChat.RootActivity;

import chat.ChatServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyCrashHandlerTest {
    private RootActivity activity;
    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        // Mounted external storage is needed for the crash folder that the screenshot is written
        // to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.setupActivity(RootActivity.class);
        server = new ChatServer(0);
    }

    @After
    public void tearDown() {
        // The handler stays set across the whole JVM after a test, so it is removed here.
        Thread.setDefaultUncaughtExceptionHandler(null);
        server.stop();
    }

    private void crashOnThread() throws InterruptedException {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom on a thread");
            }
        });
        thread.start();
        // join returns only after the thread has died, and the uncaught handler runs on that
        // thread before it dies.
        thread.join();
    }

    // Runs the main looper until the upload's result is delivered (AsyncTask posts it there).
    private File[] screenshotsAfterUpload() throws InterruptedException {
        File dir = new File(Environment.getExternalStorageDirectory(), "crash");
        // Waits at most 100 rounds of 100 ms, idling the main looper each round, until the crash
        // folder is empty.
        for (int i = 0; i < 100 && dir.list().length > 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return dir.listFiles();
    }

    @Test
    public void uncaughtExceptionIsReportedWithScreenshot() throws Exception {
        activity.registerException("http://127.0.0.1:" + server.port() + "/bug");
        crashOnThread();

        Map<String, String> report = server.received.poll(10, TimeUnit.SECONDS);
        JSONObject bug = new JSONObject(report.get("bug"));
        assertEquals("boom on a thread", bug.getString("reason"));
        assertTrue(bug.getString("device").startsWith("Device:"));
        assertTrue(report.get("fileField").startsWith("\u0089PNG"));
        assertEquals(0, screenshotsAfterUpload().length);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("ERROR", shadowOf(dialog).getTitle());
    }

    @Test
    public void failedUploadStillShowsDialog() throws Exception {
        int closedPort = server.port();
        // Stopping the server but keeping its port makes the upload hit a closed port and fail.
        server.stop();
        activity.registerException("http://127.0.0.1:" + closedPort + "/bug");
        crashOnThread();

        assertEquals(0, screenshotsAfterUpload().length);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("上传文件出错", ShadowToast.getTextOfLatestToast());
    }
}

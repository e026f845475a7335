/*
 * Tests RootActivity's Unity-facing calls one by one under Robolectric. Each call's answer is read
 * from messages logged under the Unity tag. Android effects are read from shadows of the
 * application, vibrator, alarm manager, keyboard, dialogs and toasts.
 */
package com.GallaVo.WoogiChat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import chat.ChatServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {
    private ActivityController<RootActivity> controller;
    private RootActivity activity;

    static List<String> unity() {
        // Entries read as the Unity object, method and message joined by spaces, which is the form
        // the assertions match.
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Before
    public void setUp() {
        // Cleared because a static field outlives the activity of an earlier test.
        RootActivity.mNotificationManager = null;
        // The data query parameter of the VIEW intent is the launch data that
        // launchDataReachesUnity checks.
        controller = Robolectric.buildActivity(RootActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("woogichat://open?data=abc"))).setup();
        activity = controller.get();
    }

    private SharedPreferences userInfo() {
        return activity.getSharedPreferences("UserInfomation", Context.MODE_PRIVATE);
    }

    @Test
    public void launchDataReachesUnity() {
        activity.GetUserLaunchData();
        assertEquals("GallaVo/Plugins ReceivedUserLaunchData abc", unity().get(unity().size() - 1));
    }

    @Test
    public void tokenGoesToOtherAppAndBack() {
        activity.OpenOtherApp("com.example.missing", "tok0");
        // A package that is not installed starts nothing.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        activity.OpenOtherApp(activity.getPackageName(), new String(""));
        // An empty token starts the app without a uToken extra.
        assertFalse(shadowOf(activity.getApplication()).getNextStartedActivity().hasExtra("uToken"));

        activity.OpenOtherApp(activity.getPackageName(), "tok1");
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("tok1", started.getStringExtra("uToken"));

        // Handing the started intent back as a new intent makes RootActivity forward its token to
        // Unity.
        controller.newIntent(started);
        assertTrue(unity().contains("GallaVo/Plugins ReceivedGotoSubTitleData tok1"));
    }

    @Test
    public void screenOffMovesTaskToBack() {
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // check.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void deviceQueriesAnswerUnity() {
        // Robolectric has no ANDROID_ID, so a known one is set for the device-id answer.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        activity.GetScreenRotate();
        activity.GetAppVersion("com.GallaVo.WoogiChat");
        activity.GetDeviceUniqueId();
        activity.GetMemoryUsage();
        List<String> got = unity();
        assertTrue(got.contains("GallaVo/Plugins ReceivedScreenRotate 0"));
        assertTrue(got.contains("GallaVo/Plugins ReceivedAppVersionNumber 1"));
        assertTrue(got.contains("GallaVo/Plugins ReceivedDeviceId a1b2c3d4e5f60718"));
        assertTrue(got.get(got.size() - 1).matches("GallaVo/Plugins ReceivedMemoryUsage \\d+"));
        // getDeviceInfo is static and ends with the version string 1.0, while the number sent
        // through ReceivedAppVersionNumber is 1.
        assertTrue(RootActivity.getDeviceInfo().endsWith("AppVersion:1.0"));
    }

    @Test
    public void unknownPackageHasNoVersion() {
        activity.GetAppVersion("com.example.missing");
        // An unknown package yields an empty message rather than no message at all.
        assertEquals("GallaVo/Plugins ReceivedAppVersionNumber ", unity().get(unity().size() - 1));
    }

    @Test
    public void hideSoftInputTogglesKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        activity.HideSoftInputKeyboard();
        // The keyboard starts hidden, so finding it shown proves the call toggles rather than only
        // hides.
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void restartSetsAlarmFinishesAndKills() {
        activity.RestartApp(1000);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The 500 ms margin under the 1000 ms delay leaves room for time spent before the check.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 500);
        Intent launch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RootActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // ShadowProcess records the kill of this process's pid, which the assert reads back.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void installApkOpensFileProviderUri() {
        File apk = new File(Environment.getExternalStorageDirectory(), "update.apk");
        activity.InstallApk(apk.getPath());
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // A file under external storage maps to the fileprovider URI with the external root and
        // the file's name.
        assertEquals("content://com.GallaVo.WoogiChat.fileprovider/external/update.apk", started.getData().toString());
        assertEquals("application/vnd.android.package-archive", started.getType());
    }

    @Test
    public void dialogsToastsAndLogs() {
        activity.ShowAlert("Title", "Alert text");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        activity.ShowToast("Toast text");
        assertEquals("Toast text", ShadowToast.getTextOfLatestToast());
        RootActivity.unityBugAlert("Bug text");
        // unityBugAlert is static and gives its dialog the title UNITY ERROR.
        assertEquals("UNITY ERROR", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        RootActivity.ShowLogInUnity("log text");
        assertTrue(unity().contains("GallaVo/Plugins ShowLogFromAndroid log text"));
    }

    @Test
    public void vibratesOnceAndInPatterns() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        activity.VibrateOnce(300);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        // The pattern string is split on commas into milliseconds; true repeats from index 0, and
        // false gives a repeat of -1, meaning no repeat.
        activity.VibrateLong("0,100,200", true);
        assertArrayEquals(new long[] {0, 100, 200}, shadowOf(vibrator).getPattern());
        assertEquals(0, shadowOf(vibrator).getRepeat());
        activity.VibrateLong("50,60", false);
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }

    @Test
    public void writesAndReadsExternalFiles() {
        activity.WriteFileToSdCard("WoogiChat/saves", "a.txt", "hello file");
        activity.ReadFileFromSdCard("WoogiChat/saves", "a.txt");
        assertEquals("GallaVo/Plugins ReceivedReadFileFromSdCard hello file", unity().get(unity().size() - 1));

        activity.ReadFileFromSdCard("WoogiChat/saves", "missing.txt");
        // A missing file answers with an empty message.
        assertEquals("GallaVo/Plugins ReceivedReadFileFromSdCard ", unity().get(unity().size() - 1));
    }

    @Test
    public void backgroundReportIsPosted() throws Exception {
        ChatServer server = new ChatServer(0);
        try {
            activity.EnterBackground("http://127.0.0.1:" + server.port() + "/report", "v7");
            Map<String, String> report = server.received.poll(10, TimeUnit.SECONDS);
            // The second EnterBackground argument arrives in the woogi form field.
            assertEquals("v7", report.get("woogi"));
        } finally {
            // The server is stopped in finally, so a failed assert does not leave it running.
            server.stop();
        }
    }

    @Test
    public void runningStateFollowsLifecycle() {
        // Each default is the opposite of the expected value, so an unwritten key fails the check.
        assertTrue(userInfo().getBoolean("isRunning", false));
        controller.pause().stop();
        assertFalse(userInfo().getBoolean("isRunning", true));
        controller.resume();
        assertTrue(userInfo().getBoolean("isRunning", false));
        controller.pause().stop().destroy();
        assertFalse(userInfo().getBoolean("isRunning", true));
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Destroying the activity ends with a com.GallaVo.closed broadcast.
        assertEquals("com.GallaVo.closed", broadcasts.get(broadcasts.size() - 1).getAction());
    }
}

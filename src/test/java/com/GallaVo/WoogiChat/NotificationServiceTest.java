/*
 * Drives NotificationService end to end against a local ChatServer. Messages are queued for a user
 * and RootActivity starts the service. The tests check that a notification appears only while the
 * activity is in the background, that tapping it hands the chat data to Unity exactly once, and
 * that stopping the service is requested.
 */
package com.GallaVo.WoogiChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.GallaVo.WoogiChat.tools.HttpRequest;

import chat.ChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private ChatServer server;
    private String url;
    private ActivityController<RootActivity> controller;
    private RootActivity activity;
    private NotificationManager notifications;
    private ServiceController<NotificationService> service;

    @Before
    public void setUp() throws Exception {
        // A static field keeps its value across tests in one JVM, so it is cleared first.
        RootActivity.mNotificationManager = null;
        server = new ChatServer(0);
        url = "http://127.0.0.1:" + server.port() + "/chat";
        controller = Robolectric.buildActivity(RootActivity.class).setup();
        activity = controller.get();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    private void queue(String user, String message) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("to", user);
        params.put("msg", message);
        HttpRequest.sendPost(url, params);
    }

    // Android's part: the service that RootActivity asked for is created and started.
    private void startRequestedService() {
        Intent requested = shadowOf(activity.getApplication()).getNextStartedService();
        // startCommand(0, 1) is the first start, which schedules the poll timer; tearDown destroys
        // the service to cancel that timer.
        service = Robolectric.buildService(NotificationService.class, requested).create().startCommand(0, 1);
    }

    @Test
    public void chatMessageIsNotifiedAndReachesUnityOnce() throws Exception {
        queue("u1", "hello u1");
        activity.StartNotificationService(url, "u1", "1", "k", "Chat");
        // Stopping the activity clears isRunning, so the service's next poll may notify.
        controller.pause().stop();
        startRequestedService();
        // Polls run on the service's timer thread, so the test waits up to 10 s (100 × 100 ms) for
        // a notification.
        for (int i = 0; i < 100 && shadowOf(notifications).size() == 0; i++) {
            Thread.sleep(100);
        }
        // The title equals the fifth StartNotificationService argument, which the service reads
        // back as app_name.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Chat", shadowOf(notification).getContentTitle());
        assertEquals("hello u1", shadowOf(notification).getContentText());

        // Delivering the tapped intent, then one carrying a uToken, then asking twice must yield
        // the chat data only once and clear the notification.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        controller.newIntent(new Intent().putExtra("uToken", "tok"));
        activity.GetNotificationData();
        activity.GetNotificationData();
        assertEquals(1, Collections.frequency(RootActivityTest.unity(), "GallaVo/Plugins ReceivedNofityData hello u1"));
        assertEquals(0, shadowOf(notifications).size());

        activity.StopNotificationService();
        assertEquals(NotificationService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void nothingIsShownInFrontOrForAnEmptyAnswer() throws Exception {
        queue("u2", "while in front");
        activity.StartNotificationService(url, "u2", "1", "k", "Chat");
        startRequestedService();
        // The 1.5 s wait lets the immediate first poll run while isRunning is true; the 5 s wait
        // after stopping covers the next poll at the 5000 ms period.
        Thread.sleep(1500);
        controller.pause().stop();
        Thread.sleep(5000);
        assertEquals(0, shadowOf(notifications).size());
        // The queue for u2 is now empty, which shows that the poll made while in front took the
        // message without notifying.
        assertEquals("", HttpRequest.sendPost(url, Collections.singletonMap("user_id", "u2")));
    }
}

/*
 * Runs as a started Android service that polls a chat server every five seconds on a Timer thread.
 * When the answer is non-empty and the app is not marked as running, it posts a notification
 * carrying the answer. The server address and the posted fields come from the UserInfomation
 * preferences, and missing keys are sent as empty strings. Tapping the notification opens
 * RootActivity with the answer in the ChatData extra.
 */
package com.GallaVo.WoogiChat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.GallaVo.WoogiChat.tools.HttpRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 通知栏服务：定时向聊天服务器查询用户的聊天数据，应用不在前台时显示通知
 */
public class NotificationService extends Service {
	private static String TAG = "NotificationService";
	private static final long POLL_INTERVAL = 5000;
	private static final int NOTIFY_ID = 1;
	private Timer mTimer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeated start commands reuse the one timer instead of adding a second poller.
		if (mTimer == null) {
			Log.i(TAG, "start polling");
			mTimer = new Timer();
			// A delay of 0 and a period of 5000 ms make the first poll run at once, and every poll
			// runs off the main thread where the blocking HTTP call can wait.
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					pollChatData();
				}
			}, 0, POLL_INTERVAL);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "stop polling");
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroy();
	}

	private void pollChatData() {
		SharedPreferences user = getSharedPreferences("UserInfomation", Context.MODE_PRIVATE);
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", user.getString("user_id", ""));
		params.put("app_version", user.getString("app_version", ""));
		params.put("app_key", user.getString("app_key", ""));
		params.put("app_name", user.getString("app_name", ""));
		String data = HttpRequest.sendPost(user.getString("server_ip", ""), params);
		// sendPost returns an empty string both on failure and for an empty answer, so either case
		// skips the notification; isRunning defaults to false, so a flag that was never written
		// still lets it show.
		if (!data.equals("") && !user.getBoolean("isRunning", false)) {
			showNotification(user.getString("app_name", ""), data);
		}
	}

	private void showNotification(String title, String data) {
		Log.i(TAG, "showNotification: " + data);
		Intent intent = new Intent(this, RootActivity.class);
		intent.putExtra("ChatData", data);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.sym_action_chat)
				.setContentTitle(title)
				.setContentText(data)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 makes each new notification replace the previous one instead of stacking.
		manager.notify(NOTIFY_ID, notification);
	}
}

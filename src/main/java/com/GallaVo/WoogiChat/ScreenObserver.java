/*
 * Forwards the system's screen-on and screen-off broadcasts to a listener, through a receiver that
 * requestScreenStateUpdate registers on the given context.
 */
package com.GallaVo.WoogiChat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

/**
 * 监听屏幕开关状态
 */
public class ScreenObserver {
	private static String TAG = "ScreenObserver";
	private Context mContext;
	private ScreenStateListener mScreenStateListener;

	public interface ScreenStateListener {
		void onScreenOn();
		void onScreenOff();
	}

	public ScreenObserver(Context context) {
		mContext = context;
	}

	public void requestScreenStateUpdate(ScreenStateListener listener) {
		mScreenStateListener = listener;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// The receiver reads mScreenStateListener when each broadcast arrives, so it reaches
		// whichever listener was set last.
		mContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(TAG, "onReceive: " + intent.getAction());
				if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
					mScreenStateListener.onScreenOn();
				} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
					mScreenStateListener.onScreenOff();
				}
			}
		}, filter);

		// 报告当前屏幕状态
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// Broadcasts report only changes, so the current state is reported once right away, with
		// isInteractive counting as on.
		if (pm.isInteractive()) {
			mScreenStateListener.onScreenOn();
		} else {
			mScreenStateListener.onScreenOff();
		}
	}
}

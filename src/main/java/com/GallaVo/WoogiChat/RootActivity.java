/*
 * Bridges a Unity game to Android: Unity script calls the public methods of this player activity,
 * and most of them answer by sending a string through UnityPlayer.UnitySendMessage to the
 * "GallaVo/Plugins" object, naming a receiving method such as "ReceivedUserLaunchData". Launch
 * data comes either from the "data" query parameter of the start intent's URI or from the "uToken"
 * extra of a later intent, and it is kept in the static LAUNCH_DATA. The "UserInfomation"
 * preferences file is shared state: StartNotificationService stores user and server details there,
 * the lifecycle callbacks record an "isRunning" flag, and chat data from a notification intent
 * waits there until GetNotificationData hands it to Unity. processExtraData builds the service
 * intent and the notification manager, and it runs before the service is started or notifications
 * are cleared. Other helpers open or install apps, restart or close the process, read and write
 * files on external storage, vibrate, and show dialogs or toasts.
 */
package com.GallaVo.WoogiChat;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.GallaVo.WoogiChat.Crash.MyCrashHandler;
import com.GallaVo.WoogiChat.camera.CameraActivity;
import com.GallaVo.WoogiChat.tools.HttpRequest;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RootActivity extends UnityPlayerActivity {
    private String SERVER_IP = "http://chat.example/api/0.1/actor/cgi1.php";

    /**
     * Static, so the value outlives this instance. It can become null, because getQueryParameter
     * and getStringExtra return null when the key is absent. GetUserLaunchData sends null to Unity
     * as an empty string.
     */
    private static String LAUNCH_DATA = "";

	private static String TAG = "ScreenObserverActivity";
	private ScreenObserver mScreenObserver;
	/**
	 * Created once by processExtraData and reused, so starting and stopping target the same
	 * service component.
	 */
	private Intent sIntent;
    /**
     * Filled lazily by getActivity and kept for every later call.
     */
    private Activity _unityActivity;

    /**
     * Static and set only once by processExtraData, so all instances share one manager.
     */
    public static NotificationManager mNotificationManager;
    public static String NOTIFY_DATA = "";

    //扫描界面参数
	public static final String EXTRA_BOOLEAN_LANDSCAPE = "force_landscape";
	/**
	 * Extra keys under which both launchScannerImpl overloads store the scanner options in the
	 * CameraActivity intent.
	 */
	public static final String EXTRA_BOOLEAN_UI = "show_ui";
	public static final String EXTRA_STRING_TXT = "default_text";
	public static final String EXTRA_INT_SYMBOLS = "symbols_mask";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "savedInstanceState Init");

		super.onCreate(savedInstanceState);
        // The start intent is read through UnityPlayer.currentActivity after the Unity player has
        // been set up by super.onCreate.
        Intent intent = UnityPlayer.currentActivity.getIntent();
        if(intent != null) {
			GetLaunchData(intent);
		}

		// Prepares the service intent and the notification manager, so later Unity calls can start
		// the service and clear notifications.
		processExtraData(); //初始化NotificationService

		startScreenServer();
	}

    /**
     * Only an intent that carries a URI changes LAUNCH_DATA; otherwise the static value from
     * before is kept. For example, a URI ending in "?data=abc" sets LAUNCH_DATA to "abc" and
     * pushes it to Unity at once through GetUserLaunchData.
     */
    private void GetLaunchData(Intent intent){
        Log.i(TAG, "GetLaunchData !");
        Uri uri = intent.getData();
        if (uri != null) {
            LAUNCH_DATA = uri.getQueryParameter("data");
            Log.i(TAG, "intent data:" + LAUNCH_DATA);
            GetUserLaunchData();
        }
        Log.i(TAG, "GetLaunchData + LAUNCH_DATA-------------->" + LAUNCH_DATA );
    }

	@Override
	protected void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent Init");

        super.onNewIntent(intent);
        // Landscape is requested again each time a new intent reaches the running activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        if (intent!=null)
        {
        	// Overwrites LAUNCH_DATA with the "uToken" extra, the key that OpenOtherApp uses. This
        	// value goes to Unity's ReceivedGotoSubTitleData rather than ReceivedUserLaunchData. A
        	// missing extra leaves null, which is not forwarded here.
        	LAUNCH_DATA = intent.getStringExtra("uToken");
        	Log.i(TAG, "onNewIntent params1:" + LAUNCH_DATA);

            if(LAUNCH_DATA != null)
                UnityPlayer.UnitySendMessage("GallaVo/Plugins", "ReceivedGotoSubTitleData", LAUNCH_DATA);
        }

		processExtraData();

		// 获取通知中的聊天数据并保存
		String msg = intent.getStringExtra("ChatData");
		if (!TextUtils.isEmpty(msg)) {
			SaveChatData(msg);
		}
	}

	/**
	 * Routes screen on and off events from ScreenObserver to the two handlers below.
	 */
	private void startScreenServer() {
		mScreenObserver = new ScreenObserver(this);
		mScreenObserver.requestScreenStateUpdate(new ScreenObserver.ScreenStateListener() {

			@Override
			public void onScreenOn() {
				doSomethingOnScreenOn();
			}
			@Override
			public void onScreenOff() {
				doSomethingOnScreenOff();
			}
		});
	}

	/**
	 * screen是on状态
	 */
	private void doSomethingOnScreenOn() {
		Log.i(TAG, "Screen is on");
	}

	/**
	 * screen是off状态，应用在前台时将任务移到后台
	 */
	private void doSomethingOnScreenOff() {
		Log.i(TAG, "Screen is off");
		// Only when the app is not in the background does a screen-off event send the whole task
		// back. With true, moveTaskToBack works whatever this activity's place in the task.
		if (!isBackground(getApplicationContext())) {
			Log.i(TAG, "moveTaskToBack!!");
			moveTaskToBack(true);
		}
	}

	/**
	 * Finds this app's own process by package name among the running processes. It returns true
	 * only if that process is found with an importance other than IMPORTANCE_FOREGROUND; for
	 * example, IMPORTANCE_VISIBLE gives true. If the process is foreground or not found, the
	 * result is false.
	 */
	public static boolean isBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		for (RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(context.getPackageName())) {
				if (appProcess.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					Log.i(TAG, "处于后台" + appProcess.processName);
					return true;
				} else {
					Log.i(TAG, "处于前台" + appProcess.processName);
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Each object is built only while it is still null, so repeated calls from onCreate,
	 * onNewIntent and StartNotificationService reuse the same intent and manager. The service
	 * itself is not started here.
	 */
	private void processExtraData() {
		//新建立一个通知栏要持续执行的服务
		if (sIntent == null) 
			sIntent = new Intent(getApplicationContext(), NotificationService.class);    
		
		//初始化消息通知管理者
		if (mNotificationManager == null) 
			mNotificationManager = (NotificationManager)getSystemService(
				Context.NOTIFICATION_SERVICE);

		// Checked a second time so that a missing system service shows up in the log.
		if (mNotificationManager == null) 
			Log.i(TAG, "processExtraData mNotificationManager Failed!");
	}

	//Unity调用函数, 从SDK获取Launch数据
	public void GetUserLaunchData() {
        // UnitySendMessage receives a string, so a null LAUNCH_DATA is sent as "". GetLaunchData
        // also calls this method to push newly arrived data.
        if(LAUNCH_DATA == null)
            UnityPlayer.UnitySendMessage("GallaVo/Plugins","ReceivedUserLaunchData", "");
        else
            UnityPlayer.UnitySendMessage("GallaVo/Plugins","ReceivedUserLaunchData", LAUNCH_DATA);

		Log.i(TAG, "Send User token to Unity!" + LAUNCH_DATA);
	}

	//Unity调用函数, 切换软键盘
	public void HideSoftInputKeyboard() {
        Log.i(TAG, "hIDE HideSoftInputKeyboard!");

		// Posted to the UI thread, where input method calls are made. toggleSoftInput flips the
		// keyboard, showing it when hidden and hiding it when shown.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
	            InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            if(imm!=null){
	            	Log.i(TAG, "hIDE HideSoftInputKeyboard OK!");
	                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	            }
			}
		});
	}
	//Unity调用函数,获取手机旋转
	public void GetScreenRotate() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);  
        int rotation = wm.getDefaultDisplay().getRotation();  
        // Maps the display rotation constant to degrees sent as text, "0", "90", "180" or "270";
        // any other value is sent as "-1".
        switch (rotation) {  
            case Surface.ROTATION_0:  
                Log.d(TAG, "Rotation_0");
                UnityPlayer.UnitySendMessage("GallaVo/Plugins", "ReceivedScreenRotate", "0");
                break;    
            case Surface.ROTATION_90:  
                Log.d(TAG, "ROTATION_90");
                UnityPlayer.UnitySendMessage("GallaVo/Plugins", "ReceivedScreenRotate", "90");
                break;   
            case Surface.ROTATION_180:  
                Log.d(TAG, "ROTATION_180");
                UnityPlayer.UnitySendMessage("GallaVo/Plugins", "ReceivedScreenRotate", "180");
                break; 
            case Surface.ROTATION_270:  
                Log.d(TAG, "ROTATION_270");
                UnityPlayer.UnitySendMessage("GallaVo/Plugins", "ReceivedScreenRotate", "270");
                break;    
            default:
                Log.d(TAG, "ROTATION_default");
                UnityPlayer.UnitySendMessage("GallaVo/Plugins", "ReceivedScreenRotate", "-1");
                break;  
        } 
	}
	
	/**打开其他app**/
    public void OpenOtherApp(String packageName,String param) {
        Log.i(TAG, "OpenOtherApp" + packageName +" | "+ param);
    	// getLaunchIntentForPackage gives null when the package is not installed or has no
    	// launchable activity. The method then returns without telling Unity.
    	Intent appIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
    	if(appIntent == null)
    		return;
    	if(!TextUtils.isEmpty(param)){
			// Uses the same "uToken" key that onNewIntent reads, and only a non-empty param is
			// attached.
			appIntent.putExtra("uToken",param);
    	}
    	getApplicationContext().startActivity(appIntent);
    	
    	Log.i(TAG, "OpenOtherApp OK!");
    }
    
    
    //Unity调用函数,重启应用
    public void RestartApp(int millis){
		 Log.d("Unity", "========restart "+millis);  
	     // The alarm is set before the process is killed; AlarmManager keeps it, so the launcher
	     // intent fires about millis ms later, for example 500 gives half a second. RTC is
	     // wall-clock time and does not wake a sleeping device.
	     Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());  
	     PendingIntent restartIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);  
	     AlarmManager mgr = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);  
	     mgr.set(AlarmManager.RTC, System.currentTimeMillis() + millis, restartIntent);  
	     getActivity().finish();  
	     android.os.Process.killProcess(android.os.Process.myPid());  
    }
    
    //Unity调用函数,关闭应用
    public void CloseApp(){
		 Log.d("Unity", "========Close app");
	     // Finishes the Unity activity first, then kills this process.
	     getActivity().finish();
	     android.os.Process.killProcess(android.os.Process.myPid());
	     System.exit(0);
    }
    
    /**
     * Reads the static UnityPlayer.currentActivity through reflection; for a static field the
     * object passed to get is ignored. The first result is cached, so later changes of
     * currentActivity are not seen. If any of the three exceptions occurs it is printed, and null
     * is returned.
     */
    private Activity getActivity(){  
        if(_unityActivity == null){  
            try {  
                Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");  
                Field f = c.getDeclaredField("currentActivity");  
                _unityActivity = (Activity) f.get(c);  
            } catch (ClassNotFoundException e) {  
                e.printStackTrace();  
            } catch (IllegalAccessException e) {  
                e.printStackTrace();  
            } catch (NoSuchFieldException e) {  
                e.printStackTrace();  
            }  
        }  
        return _unityActivity;  
    }


	//Unity调用函数,获取应用版本号
	public void GetAppVersion(String packageName){
        Log.i(TAG, "GetAppVersion" + packageName);
		
    	List<PackageInfo> packageInfoList = getPackageManager().getInstalledPackages(0);    
        
        int size = packageInfoList.size();    
        for(int i = 0; i < size; i++) 
        {  
            PackageInfo info = packageInfoList.get(i);  
	    if(packageName.equals(info.packageName))
	    {
		    UnityPlayer.UnitySendMessage("GallaVo/Plugins", "ReceivedAppVersionNumber", String.valueOf(info.versionCode));
            Log.i(TAG, "GetAppVersion found the app version: "+ packageName +" | "+ info.versionName+" | "+info.versionCode);
		    return;
	    }
        }   
         
		UnityPlayer.UnitySendMessage("GallaVo/Plugins", "ReceivedAppVersionNumber", "");
	}

	/**
	 * Sets the file readable by everyone, then removes write access for everyone and grants it
	 * back to the owner only. The order matters: with the two setWritable calls swapped, the owner
	 * would lose write access.
	 */
	public static void setPermission(String filePath) {  
		File file = new File(filePath);  
		try {  
			file.setReadable(true, false);  
			file.setWritable(false, false);  
			file.setWritable(true, true);  
		} catch (SecurityException e) {  
			e.printStackTrace();  
		}  
	}
    //Unity调用函数,用户点击后，开始更新重启
    public void InstallApk(String apkPath){
        Log.i(TAG, "Android apk path:" + apkPath);
		//安卓7.0及以上需要通过FileProvider获取content uri
		setPermission(apkPath);
        File apkFile = new File(apkPath);
        Log.i(TAG, "Android get file getPath:" + apkFile.getPath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the intent is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            Uri apkUri = FileProvider.getUriForFile(getApplicationContext(),
                    "com.GallaVo.WoogiChat"+".fileprovider", apkFile);
            Log.i(TAG, "Android 7 getPath:" + apkUri.getPath());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        }
        else {
            Uri apkUri = Uri.fromFile(apkFile);
            Log.i(TAG, "Android get apkUri Path:" + apkUri.getPath());
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        }
		getApplicationContext().startActivity(intent);
    }

	//Unity调用函数,清除notification
	public void ClearAllNotification() {
		// The manager exists only after processExtraData has run, hence the null check.
		if (mNotificationManager != null) {
			mNotificationManager.cancelAll();
		}
	}
	//检查服务是否开启
	private boolean isServiceRunning(final String className) {
		final ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		final List<RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
		for(RunningServiceInfo runningServiceInfo: services) {
			String clzzName = runningServiceInfo.service.getClassName();
	        if (className.equals(clzzName))
	        	return true;
		}
		return false;    
	}
	//Unity调用函数, 初始化服务器ID
	public void StartNotificationService(String sip, String uid, String av, String ak, String an) {

		//服务器地址和用户ID都不为空时才保存用户信息
		if (!sip.equals("") && !uid.equals("")) {

			if (isServiceRunning("com.GallaVo.WoogiChat")) {
				return;
			}
		
			Log.i(TAG, "StartNotificationService: "+ sip + "|" + uid + "|" + av + "|" + ak + "|" + an);
			// Server address and user ID are always stored together. The three optional values are
			// written only when non-empty, so an empty argument keeps an earlier stored value.
			// commit writes synchronously, before the service is started below.
			SharedPreferences.Editor preference = 
					getSharedPreferences("UserInfomation",Context.MODE_PRIVATE).edit();
			preference.putString("user_id", uid);
			preference.putString("server_ip", sip);
			if (!av.equals("")) 
				preference.putString("app_version", av);
			if (!ak.equals("")) 
				preference.putString("app_key", ak);
			if (!an.equals("")) 
				preference.putString("app_name", an);
			preference.commit();
		}
		
		//开启通知栏服务
    	processExtraData();
    	
		// Reached even when saving was skipped because sip or uid was empty.
		if(sIntent!=null) {
			startService(sIntent);
	    }
    }
    //Unity调用函数, 停止NotificationService服务
    public void StopNotificationService() {
		Log.i(TAG, "Stop Notification Service!");

    	// Uses the same intent that StartNotificationService started.
    	stopService(sIntent);
    }

    /**调用扫描二维码，条形码界面**/
    public void launchScannerImpl(boolean showUi, String defaultText, int symbolsMask, boolean forceLandscape) {
        // Packs the four scanner options under the EXTRA_ keys. The static overload below does the
        // same for a caller that supplies its own activity.
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra(EXTRA_BOOLEAN_UI, showUi);
        intent.putExtra(EXTRA_STRING_TXT, defaultText);
        intent.putExtra(EXTRA_INT_SYMBOLS, symbolsMask);
        intent.putExtra(EXTRA_BOOLEAN_LANDSCAPE, forceLandscape);
        this.startActivity(intent);
    }

    public static void launchScannerImpl(Activity activity, boolean showUi, String defaultText, int symbolsMask, boolean forceLandscape) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra(EXTRA_BOOLEAN_UI, showUi);
        intent.putExtra(EXTRA_STRING_TXT, defaultText);
        intent.putExtra(EXTRA_INT_SYMBOLS, symbolsMask);
        intent.putExtra(EXTRA_BOOLEAN_LANDSCAPE, forceLandscape);
        activity.startActivity(intent);
    }

	public void registerException(String host) {
		MyCrashHandler crashHandler = MyCrashHandler.instance();
		// 注册crashHandler
		crashHandler.init(this,host);
	}

	/**
	 * Gives text such as "Device:<model> OS Version:<release> AppVersion:<versionName>".
	 */
	public static String getDeviceInfo(){
		return "Device:"+ Build.MODEL +" OS Version:"+ Build.VERSION.RELEASE+" AppVersion:"+getAppVersionName(UnityPlayer.currentActivity);
	}

	/**
	 * Returns "" when the version name is null or empty, or when the lookup throws. The package
	 * name comes from UnityPlayer.currentActivity, not from the context passed in.
	 */
	private static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			versionName = packageInfo.versionName;
			if (TextUtils.isEmpty(versionName)) {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Prints the message to standard output, then shows a dialog on the UI thread; its OK button
	 * only dismisses it.
	 */
	public static void unityBugAlert(final String msg) {
		System.out.println("unityBugAlert");
		System.out.println("msg:"+msg);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						UnityPlayer.currentActivity);
				dialog.setTitle("UNITY ERROR");
				dialog.setMessage(msg);
				dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
	}
	public static void ShowLogInUnity(final String msg) {
		UnityPlayer.UnitySendMessage("GallaVo/Plugins", "ShowLogFromAndroid", msg);
	}
	/**
	 * Stored chat data is sent once and then overwritten with "", so a repeat call delivers
	 * nothing. Notifications are cleared in both cases.
	 */
	public void GetNotificationData() {
		SharedPreferences user = getSharedPreferences("UserInfomation",Context.MODE_PRIVATE);
		String chat_data = user.getString("chat_data", "");
		if (!TextUtils.isEmpty(chat_data)) {
			UnityPlayer.UnitySendMessage("GallaVo/Plugins","ReceivedNofityData", chat_data);

			SaveChatData("");
		}
		//获取Data之后，清除通知栏
		ClearAllNotification();
	}
	public void GetDeviceUniqueId() {
		String id =deviceUniqueId();
		UnityPlayer.UnitySendMessage("GallaVo/Plugins","ReceivedDeviceId", id);
	}
	public void GetMemoryUsage() {
		// Debug.getNativeHeapSize is the total native heap size in bytes, free space included,
		// sent as decimal text.
		String memory = String.valueOf(Debug.getNativeHeapSize());
		UnityPlayer.UnitySendMessage("GallaVo/Plugins","ReceivedMemoryUsage", memory);
	}

	/**
	 * Posts v under the form key "woogi" to url through HttpRequest.sendPost.
	 */
	public void EnterBackground(String url,String v) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("woogi", v);
		HttpRequest.sendPost(url,params);
	}
	/**
	 * The result has colons removed and is lower-cased; for example, "AC:DE:48:00:11:22" becomes
	 * "acde48001122". When neither a MAC address nor ANDROID_ID is available, the result is "".
	 */
	public String deviceUniqueId() {
		String wifiAdd = "";
		
		WifiManager wm = (WifiManager) this.getSystemService(WIFI_SERVICE); 
		if(wm !=null) 
			wifiAdd = wm.getConnectionInfo().getMacAddress(); 
		else 
			wifiAdd = ""; 
		// Android 6 and later answer the same placeholder MAC on every device; use the device's ANDROID_ID there
		if ("02:00:00:00:00:00".equals(wifiAdd))
			wifiAdd = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        
		// 取不到MAC地址时返回空字符串
		String deviceuid = "";
		if (wifiAdd != null)
			deviceuid = wifiAdd.replace(":", "").toLowerCase();
		
		return deviceuid;
	}
	/**
	 * Builds <external storage>/<path>/<fileName> and creates the folders and the file when
	 * absent. Any exception is printed and swallowed, and Unity gets no reply.
	 */
	public void WriteFileToSdCard(String path, String fileName, String str) {
		try {

			String file = Environment.getExternalStorageDirectory()
					.getAbsolutePath();

			String folder = file + "/" + path;
			String filePath = folder + "/" + fileName;

			Log.i(TAG, "WriteFileSdcardFile:" + filePath + ",\t data:"
					+ str);

			File dirs = new File(folder);
			if (!dirs.exists()) {
				try {
					dirs.mkdirs();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			File f = new File(filePath);
			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Opening without append truncates the file, so str replaces any earlier content;
			// getBytes uses the platform default charset.
			FileOutputStream foss = new FileOutputStream(f);
			try {
				// 读写并存之
				foss.write(str.getBytes());
			} finally {
				// 关闭资源
				foss.close();
			}
			Log.i(TAG, "WriteFileSdcardFile:" + f.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * 从SD卡读取数据并发送给Unity
	 */
	public void ReadFileFromSdCard(String path, String fileName) {

		// Sizes the buffer from available() and decodes the bytes as UTF-8. On any exception the
		// same Unity method receives "", the same reply an empty file gives.
		String file = Environment.getExternalStorageDirectory().getAbsolutePath();
		file = file + "/" + path + "/" + fileName;
		String data;
		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				int length = fis.available();
				byte[] buffer = new byte[length];
				fis.read(buffer);

				data = new String(buffer, "UTF-8");
			} finally {
				// 关闭资源
				fis.close();
			}

		} catch (Exception e) {
			UnityPlayer.UnitySendMessage("GallaVo/Plugins","ReceivedReadFileFromSdCard", "");
			e.printStackTrace();
			return;
		}
		Log.i(TAG, "ReadFileSdcardFile:" + data);

		UnityPlayer.UnitySendMessage("GallaVo/Plugins","ReceivedReadFileFromSdCard", data);
		Log.i(TAG, "ReadFileSdcardFile:" + data);

	}

	/**
	 * Unity calls arrive off the UI thread, so the dialog is posted there.
	 */
	public void ShowAlert(final String title , final String content){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	@Override
	public void run() {
		MakeDialog(title, content);
	}
	});
	}

	/**
	 * The dialog cannot be cancelled by back or an outside touch; the OK button with a null
	 * listener just closes it.
	 */
	public void MakeDialog(String title, String warning) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(warning).setCancelable(false)
				.setPositiveButton("OK", null);
		builder.show();
	}


	public void ShowToast(final String content){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Uses the application context, so the toast does not depend on this activity's
				// window.
				Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * "isRunning" is true from onResume until onStop or onDestroy. commit writes it synchronously.
	 */
	private void SaveRunningState(Boolean isRunning) {
		SharedPreferences.Editor preference =
				getSharedPreferences("UserInfomation",Context.MODE_PRIVATE).edit();
		preference.putBoolean("isRunning", isRunning);
		preference.commit();
	}
	/**
	 * An empty string marks that no data is waiting; GetNotificationData treats it that way.
	 */
	private void SaveChatData(String data) {
		SharedPreferences.Editor preference =
			getSharedPreferences("UserInfomation",Context.MODE_PRIVATE).edit();
		preference.putString("chat_data", data);
		preference.commit();
	}


	public void VibrateOnce(int time){
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// time is a duration in milliseconds.
		vibrator.vibrate(time);
	}

	/**
	 * longtime is a comma-separated list of millisecond durations: "0,200,100,300" waits 0,
	 * vibrates 200, pauses 100, then vibrates 300. Entries must be plain integers, since " 200"
	 * makes parseLong throw. Repeat index 0 loops the pattern from its start until cancelled, and
	 * -1 plays it once.
	 */
	public void VibrateLong(String longtime,Boolean isrepeat){
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		String[] temp = longtime.split(",");
		long[] val = new long[temp.length];
		for(int i = 0; i < temp.length; i++) {
			val[i] = Long.parseLong(temp[i]);
		}
		if(isrepeat){
			vibrator.vibrate(val,0);
		}
		else{
			vibrator.vibrate(val,-1);
		}
	}

	@Override
	public void onStop()
	{
		Log.i(TAG, "onStop----------------------------------");
		// The flag is saved before the superclass stops the activity.
		SaveRunningState(false);
		super.onStop();
	}

	@Override
	public void onResume()
	{
		Log.i(TAG, "onResume----------------------------------");

		SaveRunningState(true);
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy----------------------------------");
		SaveRunningState(false);
		// Announces the "com.GallaVo.closed" action to any registered receiver before the
		// superclass tears the activity down.
		sendBroadcast(new Intent("com.GallaVo.closed"));
		super.onDestroy();
	}

}

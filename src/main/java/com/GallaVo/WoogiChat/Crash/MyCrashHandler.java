/*
 * Reports crashes for the app: once init has installed it as the default uncaught-exception
 * handler, each crash becomes a JSON report holding device info, stack frames, message and a
 * timestamp. It also takes a screenshot of the activity given to init and writes it as a PNG. When
 * a host is set and the image was written, UpBug posts both to that host in one multipart request
 * through postFile, then deletes the image. A modal dialog then appears, and its OK button ends
 * the process. init must run before a crash, because mContext is needed for the screenshot, the
 * file paths and the dialog.
 */
package com.GallaVo.WoogiChat.Crash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.GallaVo.WoogiChat.RootActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {

	// Replaced by a fresh object on every call to instance(), so it only ever refers to the most
	// recently created handler.
	private static MyCrashHandler crashHandler;

	private Context mContext;
	private Throwable ThrEx;
	// Static and overwritten on each crash; UpBug keeps its own copy of the path, taken from its
	// parameters.
	private static String picPath;
	// Static, so the value set by the last init call applies to every instance.
	private static String Host = "";

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		ThrEx = throwable;

		// The same timestamp goes into the report and also becomes the PNG file name in savePic,
		// so the name contains a space and colons.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = f.format(new Date());
		JSONObject json = new JSONObject();
		try {
			json.put("device", RootActivity.getDeviceInfo());
			String csymbols = "";
			// Frames are joined with no separator between them, so the report holds one continuous
			// string.
			for (int i = 0; i < ThrEx.getStackTrace().length; i++)
				csymbols += ThrEx.getStackTrace()[i].toString();
			json.put("callStackSymbols", csymbols);
			json.put("name", ThrEx.fillInStackTrace());
			json.put("reason", ThrEx.getLocalizedMessage());

			json.put("time", time);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		// The cast requires init to have been given an Activity; a plain Context fails here,
		// before any upload or dialog.
		picPath = savePic(takeScreenShot((Activity) mContext), mContext, "crash", time);

		// With an empty Host (the default until init runs), nothing is uploaded and the screenshot
		// stays on disk. Without a screenshot (savePic failed) nothing is uploaded either.
		if (!"".equals(Host) && picPath != null) {
			new UpBug().execute(picPath, Host, json.toString());
		}
		System.out.println("picPath" + picPath);

		// The dialog is posted to Unity's current activity, but it is built with mContext, so both
		// must still have a live window.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(mContext).setTitle("ERROR").setCancelable(false).setMessage("opps, something goes wrong...")
						.setNeutralButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Killing the process by its own pid normally ends it at once;
								// System.exit is a second way out if that call returns.
								android.os.Process.killProcess(android.os.Process.myPid());
								System.exit(1);
							}
						}).create().show();
			}
		});
		// A crash on the main thread ended its loop, which runs the dialog; loop again until OK ends the process.
		if (thread == Looper.getMainLooper().getThread()) {
			Looper.loop();
		}
	}

	// Calling this again replaces the context and the host for all handlers, because Host is
	// static.
	public void init(Context context, String host) {
		mContext = context;
		Host = host;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	// Expects exactly three parameters, in this order: the image path, the upload URL and the
	// report JSON.
	class UpBug extends AsyncTask<String, Integer, String> {

		String picPath;
		String webURL;
		String data;
		String bugMsg;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {

			picPath = params[0];
			webURL = params[1];
			bugMsg = params[2];
			data = null;
			try {
				// Sends one file under the form field "fileField" and the JSON text as the "bug"
				// field.
				data = postFile(new String[] { picPath }, new String[] { "fileField" }, webURL, new String[] { bugMsg }, new String[] { "bug" });
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return data;
		}

		@Override
		protected void onPostExecute(String data) {
			// The screenshot is deleted whether or not the upload succeeded, so a failed report
			// keeps no image.
			File file = new File(picPath);
			if (file.exists()) {
				file.delete();
			}
			// A null result means postFile threw an exception or caught one of its own.
			if (data == null) {
				Toast.makeText(mContext, "上传文件出错", Toast.LENGTH_SHORT).show();
			}

			System.out.println("onPostExecute: " + data);
		}

	}

	// The arrays run in parallel: formname needs at least as many entries as fileurl, and dataName
	// as many as datas. Returns the response body decoded as UTF-8, or null if anything inside the
	// try fails.
	public String postFile(String[] fileurl, String[] formname, String requestURL, String[] datas, String[] dataName) throws ClientProtocolException, IOException, JSONException {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpPost httpPost = new HttpPost(requestURL);
		String text = null;

		try {
			File[] fs = new File[fileurl.length];
			for (int i = 0; i < fs.length; i++) {
				fs[i] = new File(fileurl[i]);
			}
			MultipartEntity reqEntity = new MultipartEntity();

			FileBody[] bins = new FileBody[fileurl.length];
			for (int i = 0; i < bins.length; i++) {
				bins[i] = new FileBody(fs[i]);
			}

			for (int i = 0; i < bins.length; i++) {
				reqEntity.addPart(formname[i], bins[i]);
			}
			if (datas != null && datas.length > 0) {
				for (int i = 0; i < datas.length; i++) {
					StringBody sbody = new StringBody(datas[i]);
					reqEntity.addPart(dataName[i], sbody);
				}
			}

			httpPost.setEntity(reqEntity);
			System.out.println("executing request " + httpPost.getRequestLine());
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();

			// 如果希望取到数据，需要将respons以utf-8的編码形式转换一下。
			text = EntityUtils.toString(resEntity, "utf-8");

			httpclient.getConnectionManager().shutdown();
			return text;
		} catch (Exception ex) {
			httpclient.getConnectionManager().shutdown();
		}
		return text;
	}

	private MyCrashHandler() {
	}

	// Not a cached singleton: each call builds a new handler, and only the one passed through init
	// is installed.
	public static MyCrashHandler instance() {

		crashHandler = new MyCrashHandler();
		return crashHandler;
	}

	// 获取当前屏幕的截图
	public static Bitmap takeScreenShot(Activity activity) {
		// The decor view's drawing cache holds the whole window, status bar included.
		View view = activity.getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap b1 = view.getDrawingCache();

		// 获取状态栏高度
		Rect frame = new Rect();
		view.getWindowVisibleDisplayFrame(frame);
		// The top of the visible frame is used as the height of the status bar.
		int stautsHeight = frame.top;
		System.out.println("stautsHeight: " + stautsHeight);

		// 获取屏幕长和高
		Point outPoint = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(outPoint);

		// 去掉状态栏
		Bitmap b = Bitmap.createBitmap(b1, 0, stautsHeight, outPoint.x, outPoint.y - stautsHeight);
		// Cropped from row stautsHeight down to the screen height; for example, a 1920-row screen
		// with a top of 72 yields 1848 rows starting at row 72.
		return b;
	}

	// Writes into the folder strFileName, placed in internal storage when external storage is not
	// mounted and in external storage otherwise. mkdir creates only that single level. Returns the
	// file path, or null if opening or writing the file fails; PNG is lossless, so the quality
	// value 90 has no effect.
	public static String savePic(Bitmap pBitmap, Context mContext, String strFileName, String jpegName) {
		String path = null;
		FileOutputStream fos = null;

		if (!hasSdcard()) {
			// A Toast needs a Looper, which a crashing worker thread does not have.
			if (Looper.myLooper() != null)
				Toast.makeText(mContext, "No SD Card!", Toast.LENGTH_SHORT).show();

			File fileDir = new File(mContext.getFilesDir().toString() + "/" + strFileName);
			if (!fileDir.exists()) {
				fileDir.mkdir();
			}

			path = fileDir.toString() + "/" + jpegName + ".png";
		} else {
			File fileDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + strFileName);
			if (!fileDir.exists()) {
				fileDir.mkdir();
			}
			path = fileDir.toString() + "/" + jpegName + ".png";
		}

		try {
			fos = new FileOutputStream(path);
			pBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.flush();
			fos.close();
			System.out.println("pBitmap succeed!");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return path;
	}

	// 判断外存，SDCARD 或storage卡是否 存在
	public static boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		// Only the fully mounted state counts; read-only and other states fall back to internal
		// storage.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

}

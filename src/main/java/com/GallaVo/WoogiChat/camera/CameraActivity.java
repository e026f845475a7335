/*
 * Scans a barcode from the live camera preview. onCreate builds the surface and sets the decoder's
 * format hints, surfaceCreated opens the camera and asks for every preview frame, and
 * onPreviewFrame tries each frame with zxing until one decodes. The first decoded text goes to the
 * Unity object GallaVo/Plugins through ReceivedScanResult, then the camera is released and the
 * activity finishes; surfaceDestroyed also releases it.
 */
package com.GallaVo.WoogiChat.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.GallaVo.WoogiChat.RootActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 扫描二维码，条形码界面：相机预览帧交给zxing解码，结果发给Unity后关闭
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static String TAG = "CameraActivity";
	private Camera mCamera;
	private Camera.Size mPreviewSize;
	private MultiFormatReader mReader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent.getBooleanExtra(RootActivity.EXTRA_BOOLEAN_LANDSCAPE, false)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		FrameLayout layout = new FrameLayout(this);
		SurfaceView preview = new SurfaceView(this);
		layout.addView(preview);
		if (intent.getBooleanExtra(RootActivity.EXTRA_BOOLEAN_UI, false)) {
			TextView text = new TextView(this);
			text.setText(intent.getStringExtra(RootActivity.EXTRA_STRING_TXT));
			layout.addView(text);
		}
		setContentView(layout);
		preview.getHolder().addCallback(this);

		// 第n位表示BarcodeFormat.values()[n]，0表示所有格式
		int symbolsMask = intent.getIntExtra(RootActivity.EXTRA_INT_SYMBOLS, 0);
		// With a mask of 0 no hints are set and the reader tries all formats; otherwise a mask of
		// 0b101, for example, keeps only the formats with ordinals 0 and 2.
		if (symbolsMask != 0) {
			List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
			for (BarcodeFormat format : BarcodeFormat.values()) {
				if ((symbolsMask & (1 << format.ordinal())) != 0)
					formats.add(format);
			}
			Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
			hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
			mReader.setHints(hints);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
			// The preview size is kept because each frame's byte array carries no dimensions of
			// its own.
			mPreviewSize = mCamera.getParameters().getPreviewSize();
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "open camera failed", e);
			releaseCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Only the luminance plane is read, which is the first width*height bytes of the frame,
		// over the whole frame with no crop and no mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewSize.width, mPreviewSize.height,
				0, 0, mPreviewSize.width, mPreviewSize.height, false);
		try {
			// decodeWithState reuses the hints set in onCreate, and the reset in finally clears
			// the reader's state between frames.
			Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			Log.i(TAG, "scan result: " + result.getText());
			UnityPlayer.UnitySendMessage("GallaVo/Plugins", "ReceivedScanResult", result.getText());
			// Releasing before finish clears the preview callback, so no later frame is decoded
			// and sent again.
			releaseCamera();
			finish();
		} catch (NotFoundException e) {
			// 本帧没有可识别的码，等待下一帧
		} finally {
			mReader.reset();
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// The callback is cleared first so that no frame arrives during or after release;
			// setting mCamera to null makes a second call, such as from surfaceDestroyed after a
			// scan, do nothing.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}

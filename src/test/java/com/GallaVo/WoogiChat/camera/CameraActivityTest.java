/*
 * Checks CameraActivity's scan flow with a synthetic preview frame. A QR code of the given text is
 * painted into a 640x480 frame and pushed through the camera's preview callback. The test then
 * checks that the text reaches Unity and the scanner finishes, or, when the mask leaves QR out,
 * that nothing is sent and the scanner stays open.
 */
package com.GallaVo.WoogiChat.camera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.GallaVo.WoogiChat.RootActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    // Android's part: the started CameraActivity is created and its preview surface appears; then the
    // camera (Robolectric's shadow, 640x480 NV21) delivers one frame holding a QR code of the text.
    private CameraActivity scan(Intent started, String text) throws Exception {
        CameraActivity scanner = Robolectric.buildActivity(CameraActivity.class, started).setup().get();
        // The content view's first child is the FrameLayout built in onCreate, and the SurfaceView
        // is that layout's first child.
        ViewGroup layout = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) layout.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // The fake holder creates no surface by itself, so surfaceCreated is called here to
            // open the camera.
            callback.surfaceCreated(holder);
        }

        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // An NV21 frame holds 640*480 = 307200 luminance bytes plus half that again in chroma,
        // 460800 in all, and every byte starts white.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                // The offsets 120 and 40 centre the 400x400 code, as (640-400)/2 and (480-400)/2;
                // set modules are painted black.
                frame[(y + 40) * 640 + x + 120] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        // mCamera is private, so it is read by reflection.
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        shadowOf(camera).invokePreviewCallback(frame);
        return scanner;
    }

    @Test
    public void qrCodeReachesUnityAndScannerCloses() throws Exception {
        RootActivity root = Robolectric.setupActivity(RootActivity.class);
        // The third argument, 0, is the symbol mask, so every format is tried.
        root.launchScannerImpl(true, "Scan a code", 0, false);
        CameraActivity scanner = scan(shadowOf(root).getNextStartedActivity(), "hello-scan");
        assertTrue(ShadowLog.getLogsForTag("Unity").stream()
                .anyMatch(log -> log.msg.equals("GallaVo/Plugins ReceivedScanResult hello-scan")));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void maskWithoutQrSendsNothing() throws Exception {
        RootActivity root = Robolectric.setupActivity(RootActivity.class);
        // A mask holding only the EAN_13 bit keeps QR out of the hints, so the painted code is not
        // decoded.
        RootActivity.launchScannerImpl(root, false, "", 1 << BarcodeFormat.EAN_13.ordinal(), true);
        CameraActivity scanner = scan(shadowOf(root).getNextStartedActivity(), "hello-scan");
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().noneMatch(log -> log.msg.contains("ReceivedScanResult")));
        assertFalse(scanner.isFinishing());
    }
}

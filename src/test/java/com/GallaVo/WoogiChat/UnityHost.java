package com.GallaVo.WoogiChat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The start, not a test: Android (Robolectric) starts RootActivity, with the launch URI of -Duri when
 * given, and Unity makes each call of the -Dcalls file, one a line: the method's name and its arguments,
 * split by '|' (${external} stands for external storage, an Activity argument is RootActivity). After
 * each call it does Android's part for what the app asked: a started activity is created (one for
 * RootActivity is delivered as a new intent), a started service created and started, a stopped one
 * destroyed. It prints each intent handed to Android; Unity's messages print under the log tag Unity.
 *   mvn -q test -Dtest=UnityHost -Dcalls=example/calls.txt -Duri='woogichat://open?data=abc'
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String uri = System.getProperty("uri");
        Intent launch = new Intent(Intent.ACTION_MAIN, uri == null ? null : Uri.parse(uri));
        // A device has a random ANDROID_ID from its first boot; Robolectric has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class, launch).setup();
        ShadowApplication android = shadowOf(root.get().getApplication());
        Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            call(root.get(), line.replace("${external}", Environment.getExternalStorageDirectory().getPath()).split("\\|", -1));
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = android.getNextStartedActivity()) != null; ) {
                System.out.println("started activity: " + intent + " data " + intent.getData() + " extras " + intent.getExtras());
                Class<?> own = ownClass(intent);
                if (own == RootActivity.class) {
                    root.newIntent(intent);
                } else if (own != null) {
                    Robolectric.buildActivity(own.asSubclass(Activity.class), intent).setup();
                }
            }
            for (Intent intent; (intent = android.getNextStartedService()) != null; ) {
                System.out.println("started service: " + intent);
                // A service that runs already gets the new start, as on Android; only a stopped one is created again.
                Class<?> own = ownClass(intent);
                ServiceController<? extends Service> service = services.get(own);
                if (service == null) {
                    service = Robolectric.buildService(own.asSubclass(Service.class), intent).create();
                    services.put(own, service);
                }
                service.startCommand(0, 1);
            }
            for (Intent intent; (intent = android.getNextStoppedService()) != null; ) {
                System.out.println("stopped service: " + intent);
                services.remove(ownClass(intent)).destroy();
            }
        }
    }

    private static Class<?> ownClass(Intent intent) throws ClassNotFoundException {
        boolean own = intent.getComponent() != null && intent.getComponent().getPackageName().equals("com.GallaVo.WoogiChat");
        return own ? Class.forName(intent.getComponent().getClassName()) : null;
    }

    private static void call(RootActivity activity, String[] call) throws Exception {
        for (Method method : RootActivity.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(call[0]) && types.length == call.length - 1) {
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String arg = call[i + 1];
                    args[i] = types[i] == int.class ? Integer.valueOf(arg)
                            : types[i] == boolean.class || types[i] == Boolean.class ? Boolean.valueOf(arg)
                            : types[i] == Activity.class ? activity : arg;
                }
                Object result = method.invoke(activity, args);
                if (result != null) {
                    System.out.println("returned: " + result);
                }
                return;
            }
        }
        throw new NoSuchMethodException(Arrays.toString(call));
    }
}

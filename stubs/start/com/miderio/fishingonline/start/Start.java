// The start: runs MainActivity under Robolectric and plays the game's and the device's part. Each
// argument is a game call, "Class.method arg...", run on the game's own thread as Unity runs it,
// or a device event: pause, resume, back, rotate, wait MS, tap ID, surface, grant, deny, ok, cancel,
// quit.
// Each call is printed with its result, and each message to the game as it is sent.
package com.miderio.fishingonline.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;

import com.miderio.fishingonline.CG;
import com.miderio.fishingonline.IPluginCallback;
import com.miderio.fishingonline.MainActivity;
import com.miderio.fishingonline.R;
import com.miderio.fishingonline.VideoCallback;

import ly.avid.rate.RateSDK;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;

public class Start {
    private static final List<String> EVENTS = Arrays.asList(
            "pause", "resume", "back", "rotate", "wait", "tap", "surface", "grant", "deny", "ok", "cancel", "quit");
    private static final String[] PACKAGES = {
            "com.miderio.fishingonline.", "com.android.trivialdrivesample.util.", "ly.avid.rate."};

    public static void main(String[] args) throws Exception {
        ConfigServer server = ConfigServer.start(ConfigServer.DEFAULT_CONFIG);
        System.setProperty("rate.config.url", server.url());
        System.setProperty("start.args", String.join(" ", args));
        org.junit.runner.Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        private ActivityController<MainActivity> controller;
        private MainActivity main;
        private Handler game;
        private final List<Activity> activities = new ArrayList<Activity>();
        /** Requests for a result, the last on top: {activity, request code}. */
        private final List<Object[]> pending = new ArrayList<Object[]>();
        private final Set<Object> seen = new HashSet<Object>();
        private final Set<String> deniedOnce = new HashSet<String>();
        /** Android's permission request that waits for an answer. */
        private Intent permissionRequest;

        @Test
        public void run() throws Exception {
            controller = Device.launch();
            Device.installMailApp();
            main = controller.get();
            activities.add(main);
            HandlerThread unityMain = new HandlerThread("UnityMain");
            unityMain.start();
            game = new Handler(unityMain.getLooper());
            System.out.println("started " + main.getClass().getSimpleName());
            List<String> tokens = new ArrayList<String>();
            for (String token : System.getProperty("start.args", "").trim().split("\\s+")) {
                if (!token.isEmpty()) {
                    tokens.add(token);
                }
            }
            for (int i = 0; i < tokens.size(); i++) {
                String token = tokens.get(i);
                if (token.equals("quit")) {
                    controller.pause().stop().destroy();
                    System.out.println("quit");
                    break;
                } else if (EVENTS.contains(token)) {
                    String arg = token.equals("wait") || token.equals("tap") ? tokens.get(++i) : null;
                    event(token, arg);
                } else {
                    int end = i + 1;
                    while (end < tokens.size() && !EVENTS.contains(tokens.get(end)) && !isCall(tokens.get(end))) {
                        end++;
                    }
                    call(token, tokens.subList(i + 1, end));
                    i = end - 1;
                }
                settle();
            }
            unityMain.quitSafely();
        }

        private static boolean isCall(String token) {
            return token.matches("[A-Z]\\w*\\.\\w+") && find(token.substring(0, token.indexOf('.'))) != null;
        }

        private static Class<?> find(String simpleName) {
            for (String pkg : PACKAGES) {
                try {
                    return Class.forName(pkg + simpleName);
                } catch (ClassNotFoundException e) {
                    // try the next package
                }
            }
            return null;
        }

        private void call(String name, List<String> args) throws Exception {
            int dot = name.indexOf('.');
            Class<?> cls = find(name.substring(0, dot));
            Method method = null;
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(name.substring(dot + 1)) && given(m) == args.size()
                        && (method == null || m.getParameterCount() > method.getParameterCount())) {
                    method = m;
                }
            }
            if (method == null) {
                System.out.println(name + ": no such call with " + args.size() + " arguments");
                return;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int p = 0, a = 0; p < types.length; p++) {
                values[p] = injected(types[p]) ? inject(types[p]) : convert(types[p], args.get(a++));
            }
            Object target = null;
            if (!java.lang.reflect.Modifier.isStatic(method.getModifiers())) {
                target = Activity.class.isAssignableFrom(cls) ? main : getter(cls).invoke(null);
            }
            final Method m = method;
            final Object t = target;
            FutureTask<Object> task = new FutureTask<Object>(() -> m.invoke(t, values));
            // Android's callbacks (onPause, onResume...) come on the main thread; the game's calls on its own.
            if (m.getName().matches("on[A-Z].*")) {
                task.run();
            } else {
                game.post(task);
            }
            String shown = name + " " + String.join(" ", args);
            try {
                Object result = task.get();
                System.out.println(shown.trim() + " -> " + (m.getReturnType() == void.class ? "done" : result));
            } catch (java.util.concurrent.ExecutionException e) {
                Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
                System.out.println(shown.trim() + " threw " + cause);
            }
        }

        private static Method getter(Class<?> cls) throws NoSuchMethodException {
            try {
                return cls.getMethod("get_instance");
            } catch (NoSuchMethodException e) {
                return cls.getMethod("getInstance");
            }
        }

        private static int given(Method m) {
            int n = 0;
            for (Class<?> type : m.getParameterTypes()) {
                n += injected(type) ? 0 : 1;
            }
            return n;
        }

        private static boolean injected(Class<?> type) {
            return Context.class.isAssignableFrom(type) || type == VideoCallback.class
                    || type == IPluginCallback.class || type == RateSDK.Show_callback.class;
        }

        private Object inject(Class<?> type) {
            if (type == VideoCallback.class) {
                return new VideoCallback() {
                    private int progress = 0;

                    public int GetProgress() {
                        progress = Math.min(100, progress + 25);
                        System.out.println("VideoCallback.GetProgress -> " + progress);
                        return progress;
                    }

                    public String GetSpeed() {
                        System.out.println("VideoCallback.GetSpeed -> 512KB");
                        return "512KB";
                    }

                    public void PlayEnd() {
                        System.out.println("VideoCallback.PlayEnd");
                        CG.CG_End();
                    }
                };
            }
            if (type == IPluginCallback.class) {
                return (IPluginCallback) () -> System.out.println("IPluginCallback.DestroyGameCall");
            }
            if (type == RateSDK.Show_callback.class) {
                return (RateSDK.Show_callback) (error, result) ->
                        System.out.println("RateSDK.Show_callback error=" + error + " result=" + result);
            }
            return main;
        }

        private static Object convert(Class<?> type, String arg) {
            if (type == int.class) {
                return Integer.parseInt(arg);
            } else if (type == long.class) {
                return Long.parseLong(arg);
            } else if (type == boolean.class) {
                return Boolean.parseBoolean(arg);
            } else if (type == float.class) {
                return Float.parseFloat(arg);
            } else if (type == Intent.class) {
                return new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
            }
            return arg;
        }

        private void event(String event, String arg) throws Exception {
            System.out.println("[" + event + (arg == null ? "" : " " + arg) + "]");
            if (event.equals("pause")) {
                controller.pause();
            } else if (event.equals("resume")) {
                controller.resume();
            } else if (event.equals("back")) {
                KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                // Only onKeyDown is called on the activity, while Android sends a down and an up
                // through the window, and the up is what reaches onBackPressed.
                System.out.println("onKeyDown(BACK) -> " + main.onKeyDown(KeyEvent.KEYCODE_BACK, key));
            } else if (event.equals("rotate")) {
                boolean land = main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
                controller.configurationChange();
            } else if (event.equals("wait")) {
                long ms = Long.parseLong(arg);
                // Time passes in steps of 100 ms of real sleep plus looper time, so wait 250 runs
                // three steps and moves the clock 300 ms, more than asked.
                for (long slept = 0; slept < ms; slept += 100) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
            } else if (event.equals("tap")) {
                int id = main.getResources().getIdentifier(arg, "id", main.getPackageName());
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The tap goes to the latest dialog while it shows, else to the main activity, and
                // never to another started activity.
                View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : main.findViewById(id);
                System.out.println(view == null ? "no view " + arg : "tap " + arg + " -> " + view.performClick());
            } else if (event.equals("surface")) {
                TextureView view = main.findViewById(R.id.cg_trueview);
                if (view == null) {
                    System.out.println("no video view");
                } else {
                    // A fixed 320 by 180 surface is handed straight to the listener, while on a
                    // device its size comes from the view's layout.
                    view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
                }
            } else if (event.equals("grant") || event.equals("deny")) {
                // Every permission in the request gets the same answer, while Android's dialog
                // asks about each one.
                answerPermissions(event.equals("grant"));
            } else {
                answerResult(event.equals("ok"));
            }
        }

        private void answerPermissions(boolean grant) {
            Intent request = permissionRequest;
            permissionRequest = null;
            if (request == null) {
                System.out.println("no permission request is pending");
                return;
            }
            String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                if (grant) {
                    shadowOf(main.getApplication()).grantPermissions(names[i]);
                } else {
                    // A first denial may be asked again; a second one is for good.
                    shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], deniedOnce.add(names[i]));
                }
            }
            // Android's own dispatch: it clears the activity's pending request, then calls onRequestPermissionsResult.
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        }

        private void answerResult(boolean ok) throws Exception {
            if (pending.isEmpty()) {
                System.out.println("no activity waits for a result");
                return;
            }
            Object[] request = pending.remove(pending.size() - 1);
            Activity activity = (Activity) request[0];
            boolean store = (Boolean) request[2];
            // Only a store purchase gets result data here, and other answers carry none.
            Intent data = store ? Device.store.purchaseResult() : null;
            shadowOf(activity).callOnActivityResult((Integer) request[1],
                    ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        }

        /** Runs what the main thread has due, and plays the device's part for started activities. */
        private void settle() {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentSenderRequest sender = null;
            for (Activity activity : activities) {
                ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
                if (request != null && seen.add(request)) {
                    sender = request;
                    pending.add(new Object[] {activity, request.requestCode, true});
                    System.out.println("started for a result: the store's purchase screen");
                }
            }
            // Robolectric lists every start, of any activity, for a result (code -1 without one);
            // the activity on top made it.
            ShadowActivity.IntentForResult forResult;
            while ((forResult = shadowOf(main).getNextStartedActivityForResult()) != null) {
                Intent started = forResult.intent;
                if (started.getComponent() != null
                        && started.getComponent().getPackageName().equals(main.getPackageName())) {
                    launch(started);
                } else if (forResult.requestCode < 0) {
                    System.out.println("started: " + started.toUri(0));
                } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                    permissionRequest = started;
                } else if (!(sender != null && forResult.requestCode == sender.requestCode)) {
                    pending.add(new Object[] {activities.get(activities.size() - 1), forResult.requestCode, false});
                    System.out.println("started for a result: " + started.toUri(0));
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            while (shadowOf(main).getNextStartedActivity() != null) {
                continue;
            }
            activities.removeIf(activity -> activity != main && activity.isFinishing());
        }

        @SuppressWarnings("unchecked")
        private void launch(Intent intent) {
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                System.out.println("started " + cls.getSimpleName());
                // An activity of the app is built and run through create, start and resume at
                // once, rather than started by the system.
                activities.add(Robolectric.buildActivity(cls, intent).setup().get());
            } catch (ClassNotFoundException e) {
                System.out.println("no activity " + intent.getComponent());
            }
        }
    }
}

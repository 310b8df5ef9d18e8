package run;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import com.valvotia.android.apps.music.appwidget.MediaAppWidgetProvider;
import com.valvotia.android.apps.music.media.MediaPlaybackService;
import com.valvotia.android.apps.music.media.MediaPlaybackService2;

import jp.welmerex.ValvoTia.R;

import stubs.lyrics.LyricsServer;
import stubs.mediastore.MediaStoreStandIn;
import stubs.receiver.ManifestReceivers;
import stubs.service.ServiceHost;

/**
 * The start command: runs the app under Robolectric as a phone's launcher would. The manifest's
 * Application is created, then the LAUNCHER activity (or the intent given) is started; each
 * activity it starts is resolved through the manifest and started in turn. Every screen is drawn
 * to target/screens/NN-Name.png and its visible text printed; at the end, so is the app's widget,
 * which the home screen holds from the start.
 *
 * Options (one launch; "--then" starts another launch in the same run, on the same app data):
 *   --component CLASS  --action ACTION  --type MIME  --data URI  --extra KEY=VALUE (true/false
 *   give a boolean, anything else a string). A launch with none of them is the LAUNCHER.
 *   --click ID taps the view of that id name on the screen the launch reached, as a user would,
 *   and follows what that starts (repeatable, in order).
 *   --grant PERMISSION / --deny PERMISSION: granted before the launch / revoked, and denied by the
 *   user when the app asks for it; any other permission asked for is allowed.
 * For the whole run: --media DIR, the folder the MediaStore is filled from (default stubs/media).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    private static final String ARGS = "launcher.args";
    private static final int MAX_SCREENS = 20;
    /** How long the app must stay without posted work before a screen counts as settled. */
    private static final long QUIET_MILLIS = 300;
    /** A screen whose app keeps working longer is captured as it is then. */
    private static final long MAX_SETTLE_MILLIS = 20_000;

    private int screen;
    private File media = MediaStoreStandIn.DEFAULT_FOLDER;
    private ServiceHost<MediaPlaybackService> playback;
    private ShadowAppWidgetManager homeScreen;
    private int widgetId;
    /** The permissions the user denies in the current launch, and the last request answered. */
    private List<String> deny = List.of();
    private ShadowActivity.PermissionsRequest answered;

    public static void main(String[] args) {
        System.setProperty(ARGS, String.join("\n", args));
        final Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The options of one launch. */
    static final class Options {
        String component;
        String action;
        String type;
        String data;
        final List<String> extras = new ArrayList<>();
        final List<String> clicks = new ArrayList<>();
        final List<String> grant = new ArrayList<>();
        final List<String> deny = new ArrayList<>();

        boolean isLauncher() {
            return component == null && action == null && type == null && data == null && extras.isEmpty();
        }
    }

    private List<Options> parse(String joined) {
        final List<Options> launches = new ArrayList<>();
        Options current = new Options();
        launches.add(current);
        final List<String> args = joined.isEmpty() ? List.of() : Arrays.asList(joined.split("\n"));
        for (int i = 0; i < args.size(); i++) {
            final String arg = args.get(i);
            if (arg.equals("--then")) {
                current = new Options();
                launches.add(current);
                continue;
            }
            if (i + 1 >= args.size()) {
                throw new IllegalArgumentException("Missing value after " + arg);
            }
            final String value = args.get(++i);
            switch (arg) {
                case "--component": current.component = value; break;
                case "--action": current.action = value; break;
                case "--type": current.type = value; break;
                case "--data": current.data = value; break;
                case "--extra": current.extras.add(value); break;
                case "--click": current.clicks.add(value); break;
                case "--grant": current.grant.add(value); break;
                case "--deny": current.deny.add(value); break;
                case "--media": media = new File(value); break;
                default: throw new IllegalArgumentException("Unknown option " + arg);
            }
        }
        return launches;
    }

    @Test
    public void run() throws Exception {
        final List<Options> launches = parse(System.getProperty(ARGS, ""));
        installHost();
        for (Options options : launches) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(options.grant.toArray(new String[0]));
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(options.deny.toArray(new String[0]));
            deny = options.deny;
            Activity activity = follow(createIntent(options));
            for (String click : options.clicks) {
                activity = click(activity, click);
            }
        }
        captureWidget();
    }

    /**
     * The host's part, installed before the app runs: the MediaStore stand-in filled from the media
     * folder, with each file's duration told to the audio device, and the lyrics web API stand-in
     * on a free loopback port (stubs/lyrics); the storage permission, as granted by the user at an
     * earlier start; the playback service, run by the service host (stubs/service); the manifest's
     * receivers, made once the app is up (stubs/receiver); the app's widget on the home screen;
     * Google Play services, installed on the device.
     */
    private void installHost() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        MediaStoreStandIn.install(app, media);
        LyricsServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        playback = ServiceHost.install(app, MediaPlaybackService.class);
        ManifestReceivers.renew(app);
        homeScreen = shadowOf(AppWidgetManager.getInstance(app));
        widgetId = homeScreen.createWidget(MediaAppWidgetProvider.class, R.layout.appwidget);
        final PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    /**
     * Runs what the app left to do, as Android would: the posted work of the main looper (service
     * connections, broadcasts, the results of the app's loads on the coroutine worker threads) and the intents started
     * for the playback service, until none has come for a quiet moment.
     */
    private void settle() throws InterruptedException {
        final long giveUp = System.currentTimeMillis() + MAX_SETTLE_MILLIS;
        long quietSince = System.currentTimeMillis();
        do {
            final boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() | playback.deliverStarted() > 0
                    | isWorking("DefaultDispatcher-worker") | isWorking("glide-");
            shadowOf(Looper.getMainLooper()).idle();
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(10);
            }
        } while (System.currentTimeMillis() - quietSince < QUIET_MILLIS && System.currentTimeMillis() < giveUp);
    }

    /** Whether one of the threads whose name starts with prefix is running. */
    private static boolean isWorking(String prefix) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith(prefix) && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    private Intent createIntent(Options options) {
        final Application app = RuntimeEnvironment.getApplication();
        if (options.isLauncher()) {
            return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        }
        final Intent intent = new Intent(options.action);
        if (options.component != null) {
            intent.setClassName(app, options.component);
        }
        final Uri data = options.data == null ? null : Uri.parse(options.data);
        if (options.type != null) {
            intent.setDataAndType(data, options.type);
        } else {
            intent.setData(data);
        }
        for (String extra : options.extras) {
            final int eq = extra.indexOf('=');
            final String key = extra.substring(0, eq);
            final String value = extra.substring(eq + 1);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        return intent;
    }

    /**
     * Starts intent's activity, then each activity started from there, as Android would; returns the
     * last one started (null if none).
     */
    private Activity follow(Intent intent) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Activity last = null;
        while (intent != null && screen < MAX_SCREENS) {
            System.out.println("start " + intent);
            final ComponentName component = resolve(intent);
            if (component == null) {
                System.out.println("  no activity of the app resolves it");
                return last;
            }
            final Class<?> activityClass;
            try {
                activityClass = Class.forName(component.getClassName(), false, getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                System.out.println("  resolves to " + component.getClassName() + ", which is not in this build yet");
                return last;
            }
            last = Robolectric.buildActivity(activityClass.asSubclass(Activity.class),
                    new Intent(intent).setComponent(component)).setup().get();
            settle();
            answerPermissionRequest(last);
            capture(last);
            intent = shadowOf(app).getNextStartedActivity();
        }
        return last;
    }

    /** Taps the view of that id name on the screen, then follows what the tap starts. */
    private Activity click(Activity activity, String idName) throws Exception {
        final int id = activity == null ? 0 : activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        final View view = id == 0 ? null : activity.findViewById(id);
        if (view == null || !view.isShown()) {
            System.out.println("click " + idName + ": no such view shown on the screen");
            return activity;
        }
        System.out.println("click " + idName);
        view.performClick();
        settle();
        answerPermissionRequest(activity);
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started == null) {
            capture(activity);
            return activity;
        }
        final Activity next = follow(started);
        return next != null ? next : activity;
    }

    /** Answers the activity's new permission request as the user would: denied when named in deny. */
    private void answerPermissionRequest(Activity activity) throws InterruptedException {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        final Application app = RuntimeEnvironment.getApplication();
        // The system's permission dialog, answered here.
        final Intent dialog = shadowOf(app).peekNextStartedActivity();
        if (dialog != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.getAction())) {
            shadowOf(app).getNextStartedActivity();
        }
        final int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            final String permission = request.requestedPermissions[i];
            if (deny.contains(permission)) {
                results[i] = PackageManager.PERMISSION_DENIED;
                // Android offers the rationale once a permission has been denied.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
            } else {
                shadowOf(app).grantPermissions(permission);
            }
            System.out.println("  permission " + permission + (deny.contains(permission) ? " denied" : " granted"));
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** An explicit component is kept; an implicit intent goes through the manifest's filters. */
    private static ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    private void capture(Activity activity) throws Exception {
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        draw(activity.getWindow().getDecorView(), metrics.heightPixels, activity.getClass().getSimpleName(),
                activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            System.out.println("  dialog:");
            printText(dialog.getWindow().getDecorView());
        }
    }

    /** The home screen's widget of the app, as it shows at the end of the run. */
    private void captureWidget() throws Exception {
        final MediaPlaybackService2 player = MediaPlaybackService2.MediaPlaybackStub.asInterface(playback.service().onBind(null));
        draw(homeScreen.getViewFor(widgetId), 0, "HomeScreenWidget",
                "home-screen widget (" + (player.isPlaying() ? "playing" : "not playing") + ")");
    }

    /** Draws the view at the screen's width, and at height (0: its own), then prints its text. */
    private void draw(View root, int height, String name, String title) throws Exception {
        screen++;
        final int width = root.getResources().getDisplayMetrics().widthPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), height == 0
                ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                : View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, root.getMeasuredHeight());
        final Bitmap bitmap = Bitmap.createBitmap(width, root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File file = new File("target/screens", String.format("%02d-%s.png", screen, name));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + screen + ": " + title + " -> " + file.getPath());
        printText(root);
    }

    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  | " + text);
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
